/*
 * Lombok-backed data holder pairing a schedule string with a message string.
 */
package com.calvelia.activities.api.dto;

import lombok.Data;

@Data
public class AutoLockRequestDto {
    private String schedule;
    private String message;
}
