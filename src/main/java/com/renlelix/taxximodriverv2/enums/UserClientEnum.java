/*
 * Lists the marks a client can carry, from NONE through categories such as VIP, DEBTOR and
 * BLOCKED.
 */
package com.renlelix.taxximodriverv2.enums;

public class UserClientEnum {

    public enum Mark {
        NONE,
        NEW,
        REGULAR,
        PRIORITY,
        FAMOUS,
        VIP,
        COLLEAGUE,
        STUDENT,
        CHILD,
        JUNIOR,
        SENIOR,
        DEBTOR,
        BLOCKED
    }
}
