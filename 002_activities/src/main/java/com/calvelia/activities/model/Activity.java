package com.calvelia.activities.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

/**
 * What the user worked on from startTime to endTime: an application, its window title and, in a browser, the site.
 */
@Data
@NoArgsConstructor
public class Activity implements Serializable {
    private Date startTime;
    private Date endTime;
    private String identifier;
    private String title;
    private String url;
    private String classifier;
    private Long focusId;
    private Long subFocusId;
    private Long sentTimestamp;
    private Long sentUploadTimestamp;
    private int tries;

    public Activity(Date startTime, String identifier, String title) {
        this.startTime = startTime;
        this.endTime = startTime;
        this.identifier = identifier;
        this.title = title;
    }
}
