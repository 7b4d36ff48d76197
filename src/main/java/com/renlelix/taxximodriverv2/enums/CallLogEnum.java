/*
 * Status values for a call log entry: CALL, INFO or ORDER.
 */
package com.renlelix.taxximodriverv2.enums;

public class CallLogEnum {
    public enum Status {
        CALL,
        INFO,
        ORDER
    }
}
