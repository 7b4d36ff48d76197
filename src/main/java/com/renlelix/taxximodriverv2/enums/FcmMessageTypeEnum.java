/*
 * Lists push message kinds for orders, chat channels and worklog break or offline replies, plus
 * UNKNOWN.
 */
package com.renlelix.taxximodriverv2.enums;

public enum FcmMessageTypeEnum {
    NEW_ORDER,
    ABORT_ORDER,
    CLIENT_ABORT_ORDER,
    NEW_MESSAGE_PUBLIC,
    NEW_MESSAGE_DISPDRIVER,
    NEW_MESSAGE_ORDER,
    WORKLOG_REQUEST_BREAK_CONFIRMED,
    WORKLOG_REQUEST_OFFLINE_CONFIRMED,
    WORKLOG_REQUEST_BREAK_DECLINED,
    WORKLOG_REQUEST_OFFLINE_DECLINED,
    UNKNOWN
}
