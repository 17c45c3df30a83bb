/*
 * Holds a team's id and name, with accessors, equals and toString generated by Lombok @Data.
 */
package com.calvelia.activities.api.dto;

import lombok.Data;

@Data
public class TeamDto {
    private Long id;
    private String name;
}
