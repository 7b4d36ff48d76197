/*
 * Lists the statuses of a waiting period, from DISABLED through ARCHIVED.
 */
package com.renlelix.taxximodriverv2.enums;

public class WaitingEnum {

    public enum Status {
        DISABLED,
        STARTED,
        COMPLETED,
        ACCOUNTED,
        ARCHIVED
    }
}
