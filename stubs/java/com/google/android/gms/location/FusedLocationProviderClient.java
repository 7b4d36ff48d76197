/*
 * Stand-in for Google Play services location: the fused location client. It stands in for the
 * Play services app and the GPS device by handing on to the platform's LocationManager, so a fix
 * the platform gets (under Robolectric: ShadowLocationManager.simulateLocation or
 * setLastKnownLocation) reaches the callbacks and getLastLocation.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Platform listener of every registered callback, shared by all clients as the real service is. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** As the Play services app does: neither location permission, a SecurityException. */
    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }

    /**
     * Returns the newest last known fix of the platform's providers; the result is null when
     * there is none. Fails with a SecurityException without a location permission.
     */
    public Task<Location> getLastLocation() {
        try {
            checkPermission();
            Location newest = null;
            for (String provider : locationManager.getAllProviders()) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Registers the callback for the fixes of the GPS (high accuracy only) and network providers,
     * delivered on the given looper. Registering a callback again replaces its old registration.
     * Throws SecurityException without a location permission.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        checkPermission();
        removeLocationUpdates(callback);
        final LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        for (String provider : providersFor(request)) {
            locationManager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, looper);
        }
        synchronized (LISTENERS) {
            LISTENERS.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    /**
     * Stops the fixes of the callback; does nothing for a callback that is not registered.
     */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        final LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private List<String> providersFor(LocationRequest request) {
        final List<String> all = locationManager.getAllProviders();
        final List<String> providers = new ArrayList<>();
        if (request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY && all.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }
}
