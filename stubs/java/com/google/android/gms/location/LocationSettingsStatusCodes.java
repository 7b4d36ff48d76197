/*
 * Stand-in for Google Play services location: status codes of a failed settings check besides
 * CommonStatusCodes.RESOLUTION_REQUIRED.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    /** The device has no location provider, so no settings change can help. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
