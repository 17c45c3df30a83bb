/*
 * Lombok-backed data holder carrying lock ids, schedule strings, a type code and two delay values.
 */
package com.calvelia.activities.api.dto;

import java.util.List;

import lombok.Data;

@Data
public class AutoLockDto {
    private List<Integer> locks;
    private List<String> schedules;
    private Character type;
    private Integer slowDelay;
    private Integer verySlowDelay;
}
