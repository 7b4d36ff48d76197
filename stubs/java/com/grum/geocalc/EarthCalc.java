/*
 * Stand-in for the geocalc library: distances on the Earth's surface.
 */
package com.grum.geocalc;

public final class EarthCalc {

    /** Mean Earth radius in metres. */
    private static final double EARTH_RADIUS = 6_371_008.8;

    /** Great-circle distances on a sphere of the mean Earth radius. */
    public static final Haversine haversine = new Haversine();

    private EarthCalc() {
    }

    public static final class Haversine {

        private Haversine() {
        }

        /**
         * Returns the great-circle distance between the two points in metres.
         */
        public double distance(Point a, Point b) {
            final double lat1 = a.latitude.toRadians();
            final double lat2 = b.latitude.toRadians();
            final double dLat = lat2 - lat1;
            final double dLon = b.longitude.toRadians() - a.longitude.toRadians();
            final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
        }
    }
}
