/*
 * Two enums for price extras: Operation names the calculation basis and Unit the measurement
 * units.
 */
package com.renlelix.taxximodriverv2.enums;

public class PriceExtraEnum {

    public enum Operation {
        NONE,
        ONE_OFF,
        PERC_PRICE_DRIVE,
        PERC_PRICE_JOURNEY,
        DRIVE_TIME,
        DRIVE_DISTANCE,
        WAITING_TIME,
        WAITING_PICKUP_TIME,
        WAITING_TIME_EXACT
    }

    public enum Unit {
        KM, M, S, MIN, H, KS
    }

}
