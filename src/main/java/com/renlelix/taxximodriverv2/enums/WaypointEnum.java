/*
 * Status and type enums for waypoints; beyond BOARD and DESTINATION, TypeEnum also has TRANSIT,
 * STOP and NONE.
 */
package com.renlelix.taxximodriverv2.enums;

public class WaypointEnum {

    public enum StatusEnum {
        DISABLED,
        ACTIVE,
        COMPLETED
    }

    public enum TypeEnum {
        BOARD,
        DESTINATION,
        NONE,
        TRANSIT,
        STOP
    }
}
