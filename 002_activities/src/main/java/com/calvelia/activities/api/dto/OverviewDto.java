/*
 * Carries distracting, neutral, productive and total amounts with their percentages and workload
 * values, and Lombok @Data generates the accessors.
 */
package com.calvelia.activities.api.dto;

import lombok.Data;

@Data
public class OverviewDto {

    private double distracting;
    private double neutral;
    private double productive;
    private double total;

    /**
     * Boxed, so it may be null, while the double fields default to zero.
     */
    private Long expectedWorkload;

    private double distractingPercent;
    private double neutralPercent;
    private double productivePercent;
    private Integer workloadPercent;
    private Integer effectiveWorkloadPercent;

}
