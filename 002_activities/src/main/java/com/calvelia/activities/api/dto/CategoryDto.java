/*
 * Lombok-backed data holder for a category's id, name, weight and two boolean flags.
 */
package com.calvelia.activities.api.dto;

import lombok.Data;

@Data
public class CategoryDto {
    private Long id;
    private String name;
    private Integer weight;
    private Boolean trackAll;
    private Boolean shared;
}
