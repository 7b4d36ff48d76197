/*
 * Builds the location request used by the foreground service: high-accuracy priority with 1000 ms
 * between updates.
 */
package com.renlelix.taxximodriverv2.service;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

public class LocationUtils {

    public static LocationRequest getLocationRequest() {
        final LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L);
        builder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        return builder.build();
    }
}
