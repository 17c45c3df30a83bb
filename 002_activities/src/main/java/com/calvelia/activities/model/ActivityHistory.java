/*
 * Serializable Lombok data bean pairing an Activity with start and end dates, a message, url,
 * classifier, focus and sub-focus ids and a tries count.
 */
package com.calvelia.activities.model;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class ActivityHistory implements Serializable {
    private Activity activity;

    private Long apiId;

    private Date startTime;

    private Date endTime;

    private String message;

    private String url;

    private String classifier;

    private Long focusId;

    private Long subFocusId;

    private int tries;


}
