/*
 * Holds a host's configuration as a Lombok data object whose boxed fields may each be null. A
 * handful of boolean helpers read selected flags, treating null the same as false.
 */
package com.calvelia.activities.api.dto;

import java.util.Map;

import lombok.Data;

@Data
public class HostConfigDto {

    private String configHash;

    private Boolean incognito;
    private Boolean toMonitor;
    private Boolean simpleActivities;

    private Boolean notifications;
    private Boolean inactiveWarning;

    private Boolean pause;
    private Boolean anticipate;
    private Integer inactiveTimeout;
    private Integer absenceTimeout;

    private Map<String, String> customAbsences;
    private Map<String, Integer> inactiveExclusions;
    private Map<String, String> domainClassifiers;
    private Map<String, String> detailedIdentifiers;
    private Boolean confirmWorkdayOnWeekend;
    private Integer confirmWorkAfterMinutesOfDay;
    private Integer notifyAfterUninterruptedMinutes;

    private Boolean forced;

    private Boolean autoLock;
    private Integer autoLockRequestMax;
    private Integer startOfDayInMinutes;

    private Boolean focus;
    private Boolean blocker;
    private Boolean autoPause;


    /**
     * Returns true only when forced is non-null and true, so an absent value reads as false. For a
     * Boolean wrapper field Lombok generates getForced rather than isForced, so this method
     * doesn't clash with the generated accessor.
     */
    public boolean isForced() {
        return this.forced != null && this.forced.booleanValue();
    }

    public boolean isAutoLockEnabled() {
        return this.autoLock != null && this.autoLock.booleanValue();
    }

    public boolean isFocusEnabled() {
        return this.focus != null && this.focus.booleanValue();
    }

    public boolean isBlockerEnabled() {
        return this.blocker != null && this.blocker.booleanValue();
    }

    public boolean isAutoPauseEnabled() {
        return this.autoPause != null && this.autoPause.booleanValue();
    }

    /**
     * Follows the same null-as-false rule. Flags without such a helper, like pause or
     * notifications, come only through generated getters that may return null.
     */
    public boolean isSimpleActivitiesEnabled() {
        return this.simpleActivities != null && this.simpleActivities.booleanValue();
    }
}
