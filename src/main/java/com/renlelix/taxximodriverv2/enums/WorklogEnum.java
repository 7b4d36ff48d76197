/*
 * Enums for the worklog: current shift status, and the state of a worklog request from NEW to
 * DONE.
 */
package com.renlelix.taxximodriverv2.enums;

public class WorklogEnum {

    public enum Status {
        OFFLINE,
        ONLINE,
        ON_BREAK,
        NONE
    }

    public enum RequestStatus {
        NEW,
        CONFIRMED,
        DECLINED,
        CANCELLED,
        DONE
    }
}
