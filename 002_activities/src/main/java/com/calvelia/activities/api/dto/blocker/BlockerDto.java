/*
 * Blocker data carrier. Lombok generates accessors, equals, hashCode, toString, and both an empty
 * and an all-fields constructor.
 */
package com.calvelia.activities.api.dto.blocker;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BlockerDto {
    private String customMessage;
    private Integer autoCloseTimeout;
    private Integer repeatTimeout;
    private List<ToBlockDto> toBlock;
}
