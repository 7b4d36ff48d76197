/*
 * Stand-in for the geocalc library: one latitude or longitude value.
 */
package com.grum.geocalc;

public final class Coordinate {

    private final double degrees;

    private Coordinate(double degrees) {
        this.degrees = degrees;
    }

    public static Coordinate fromDegrees(double degrees) {
        return new Coordinate(degrees);
    }

    double toRadians() {
        return Math.toRadians(degrees);
    }
}
