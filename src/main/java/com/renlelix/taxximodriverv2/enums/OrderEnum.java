/*
 * Groups the enums that describe an order: street order state, order type, lifecycle status,
 * service kind, abort reason and the channel it came from. AIRPORT appears in both Type and
 * Service, but they are separate types.
 */
package com.renlelix.taxximodriverv2.enums;

public class OrderEnum {
    public enum StreetType {
        DRIVE,
        NEW,
        ACCEPT
    }

    public enum Type {
        INSTANT,
        TIME,
        STREET,
        DIRECT,
        REPEATED,
        AIRPORT
    }

    /**
     * Every status except TRANSFERED and ARCHIVED has a CANCELLED_ twin named after the step it
     * was cancelled in. Ordinals follow this listing, so inserting a constant mid-list shifts
     * every later ordinal.
     */
    public enum Status {
        PREREGISTERED,
        TRANSFERED,
        NEW,
        PLANNED,
        PENDING,
        ACCEPTED,
        WAITING,
        IN_PROGRESS,
        FINISHED,
        CHARGED,
        SETTLED,
        ARCHIVED,
        CANCELLED_PREREGISTERED,
        CANCELLED_NEW,
        CANCELLED_PLANNED,
        CANCELLED_PENDING,
        CANCELLED_ACCEPTED,
        CANCELLED_WAITING,
        CANCELLED_IN_PROGRESS,
        CANCELLED_FINISHED,
        CANCELLED_CHARGED,
        CANCELLED_SETTLED
    }

    public enum Service {
        PERSONAL,
        LIMO,
        CARGO,
        DRINK,
        IMMOBILE,
        COURIER,
        DELIVERY,
        AIRPORT,
        SOCIAL
    }

    public enum AbortReason {
        FIND,
        REFUSE,
        ANIMAL,
        BAGGAGE,
        BEHAVE,
        MESS,
        ALCOHOL,
        GREAT_DISTANCE,
        TRANSFER,
        OTHER
    }

    public enum Source {
        DISPATCH_TAXXIMO,
        DISPATCH_TAXISERVICE,
        DISPATCH_BROKER,
        CUSTOMER_ANDROID,
        CUSTOMER_IOS,
        BRAND_ANDROID,
        BRAND_IOS,
        DRIVER_ANDROID,
        PBX
    }

}
