/*
 * Stand-in for Google Play services location: receives the fixes of requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    /**
     * Called on the looper given to requestLocationUpdates for every new fix.
     */
    public void onLocationResult(LocationResult locationResult) {
    }
}
