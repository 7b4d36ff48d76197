/*
 * The two message channels a badge can stand for: public and dispatch.
 */
package com.renlelix.taxximodriverv2.enums;

public enum MessageBadgeEnum {
    PUBLIC,
    DISP
}
