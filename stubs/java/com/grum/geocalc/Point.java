/*
 * Stand-in for the geocalc library: a place on Earth given by latitude and longitude.
 */
package com.grum.geocalc;

public final class Point {

    final Coordinate latitude;
    final Coordinate longitude;

    private Point(Coordinate latitude, Coordinate longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static Point at(Coordinate latitude, Coordinate longitude) {
        return new Point(latitude, longitude);
    }
}
