/*
 * Lombok data bean for a named focus with its grouper, description and list of sub-focuses.
 */
package com.calvelia.activities.model;

import lombok.Data;

import java.util.List;

@Data
public class Focus {
    private Long id;
    private String grouper;
    private String name;
    private String description;
    private List<SubFocus> subFocuses;
}
