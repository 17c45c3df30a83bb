/*
 * Lombok data holder for a single identifier string, with empty and one-argument constructors.
 */
package com.calvelia.activities.api.dto.blocker;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ToBlockDto {
    private String identifier;
}
