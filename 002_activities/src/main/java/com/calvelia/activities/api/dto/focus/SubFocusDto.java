package com.calvelia.activities.api.dto.focus;

import lombok.Data;

/**
 * DTO for a sub focus of the api.
 */
@Data
public class SubFocusDto {

    private long id;
    private String name;
    private String description;
    private String tagName;
    /**
     * -1 unless set explicitly; the other fields default to null or 0.
     */
    private int maxTime = -1;
}
