/*
 * Marks an address as a boarding point, a destination or a waypoint.
 */
package com.renlelix.taxximodriverv2.enums;

public enum AddressTypeEnum {
    BOARD,
    DESTINATION,
    WAYPOINT
}
