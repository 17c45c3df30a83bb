package com.calvelia.activities.api.dto.focus;

import java.util.List;

import lombok.Data;

/**
 * DTO for a focus of the api.
 */
@Data
public class FocusDto {
    /**
     * Primitive long, so id is 0 when never set.
     */
    private long id;
    private String grouper;
    private String name;
    private String description;
    private List<SubFocusDto> subFocuses;
}
