/*
 * Options for order filters on animals, luggage, special transport, payment terminal and child
 * seats. Each enum has ANY as its first constant, and only Animal adds NONE.
 */
package com.renlelix.taxximodriverv2.enums;

public class FilterEnum {

    public enum Animal {
        ANY,
        NONE,
        SMALL,
        MEDIUM,
        BIG
    }

    public enum Luggage {
        ANY,
        SMALL,
        MEDIUM,
        BIG
    }

    public enum SpecialTransport {
        ANY,
        OLD,
        CHAIR
    }

    public enum PaymentTerminal {
        ANY,
        YES
    }

    public enum ChildrenChair {
        ANY,
        BOOSTER,
        SEAT
    }
}
