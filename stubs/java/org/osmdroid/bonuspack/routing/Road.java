/*
 * Stand-in for osmbonuspack's Road: a route between waypoints as a road manager returns it.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {

    /** No route: not computed yet, or the routing service gave none. */
    public static final int STATUS_INVALID = -1;
    /** The route was computed. */
    public static final int STATUS_OK = 0;

    /** STATUS_INVALID or STATUS_OK. */
    public int mStatus;
    /** Length in kilometres. */
    public double mLength;
    /** Duration in seconds. */
    public double mDuration;
    /** The route's geometry, from the first waypoint to the last. */
    public ArrayList<GeoPoint> mRouteHigh;

    /**
     * An invalid road with no length, duration or points; a road manager fills the fields.
     */
    public Road() {
        mStatus = STATUS_INVALID;
        mRouteHigh = new ArrayList<>();
    }
}
