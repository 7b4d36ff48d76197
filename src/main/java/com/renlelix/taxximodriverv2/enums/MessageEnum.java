/*
 * Message categories plus the party kinds a message goes to and comes from.
 */
package com.renlelix.taxximodriverv2.enums;

public class MessageEnum {
    public enum Type {
        PUBLIC,
        DISP_DRIVER,
        DISPATCHING,
        SYSTEM,
        ORDER,
        DIRECT,
        GROUP
    }

    /**
     * ToType and FromType list the same three values.
     */
    public enum ToType {DRIVER, DISPATCHER, CLIENT}

    public enum FromType {DRIVER, DISPATCHER, CLIENT}
}
