/*
 * Adds a timestamp, type code and free-form payload map to HostInfoDto; Lombok's toString includes
 * the parent's fields.
 */
package com.calvelia.activities.api.dto;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
public class EventDto extends HostInfoDto {
    private Date timestamp;
    private Character type;
    /**
     * With callSuper false and this exclusion, equals and hashCode depend only on timestamp and
     * type.
     */
    @EqualsAndHashCode.Exclude
    private Map<String, Object> payload;
}
