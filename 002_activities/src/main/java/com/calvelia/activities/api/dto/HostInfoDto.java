package com.calvelia.activities.api.dto;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * Equals and hashCode cover only fields declared here, not inherited HostConfigDto fields.
 */
@Data
public class HostInfoDto extends HostConfigDto {
    private String hostIdentifier;
    private String installIdentifier;

    private String alias; // as set by user

    private String hostName; // as given by host
    private String localUser; // name of local user.
    private String localIp;

    private Character os;
    private String osPlatform;
    private String osVersion;

    private String jvmPlatform;
    private String jvmVersion;

    private String clientVersion;

    /**
     * Lombok getter suppressed; the accessor below reads null as false.
     */
    @Getter(AccessLevel.NONE)
    private Boolean identifierByUser; // if true, identifier was set by user

    private Date lastSeen;

    public boolean isIdentifierByUser(){
        return identifierByUser != null && identifierByUser;
    }
}
