/*
 * Groups enums for taxi service drivers: two four-value status sets, work-shift state and gender.
 */
package com.renlelix.taxximodriverv2.enums;

public class DriverEnum {

    public enum TaxiserviceDriverStatusEnum {
        DISABLED,
        ENABLED,
        BLOCKED,
        ARCHIVED
    }

    /**
     * Same shape as the enum above, but its second value is ACTIVE rather than ENABLED.
     */
    public enum TaxiserviceDriverActiveEnum {
        DISABLED,
        ACTIVE,
        BLOCKED,
        ARCHIVED
    }

    public enum TaxiserviceDriverWorkStatusEnum {
        OFFLINE,
        ONLINE,
        ON_BREAK,
        BLOCKED,
        ARCHIVED
    }

    public enum Gender {
        MALE, FEMALE
    }
}
