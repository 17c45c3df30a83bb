package com.calvelia.activities.service.database.impl.prevayler;

import com.calvelia.activities.api.dto.EventDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An event kept in the journal until the server has it; equal to another when timestamp and type are.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class PrevaylerEventDto extends EventDto {
    private int tries;
}
