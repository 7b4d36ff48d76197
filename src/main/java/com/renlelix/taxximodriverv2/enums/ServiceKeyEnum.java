/*
 * Three enums classifying service keys: service type, the system using the key, and the named
 * service.
 */
package com.renlelix.taxximodriverv2.enums;

public class ServiceKeyEnum {
    public enum Type {
        GEOCODE,
        GOOGLE,
        MAP,
        ADDRESS
    }

    public enum System {
        CENTRAL,
        DISPATCH,
        DRIVER,
        CLIENT
    }

    public enum ServiceName {
        TX_OSM,
        PUBLIC_OSM
    }
}
