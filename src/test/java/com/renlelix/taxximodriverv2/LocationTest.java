package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.renlelix.taxximodriverv2.model.dto.InitPosition;
import com.renlelix.taxximodriverv2.service.LocationForegroundService;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

import java.time.Duration;

import stubserver.Dispatcher;

/**
 * Job 12: the location service hands each fix to the screens, sends the latest one to the server
 * every 15 s (the first 3 s after it starts) and keeps it for the next map.
 */
public class LocationTest extends AppTestBase {

    /** The board points of the dispatcher's first two offers (seeded places 1 and 3). */
    private static final double[] STATION = {48.1589, 17.1062};
    private static final double[] AIRPORT = {48.1702, 17.2127};

    @Test
    public void fixesReachTheMapAndTheServerEvery15Seconds() {
        // the map's camera animations then take their time on the fake clock, not ahead of it
        framesOnTheFakeClock();
        MainActivity main = openMain();
        assertEquals(LocationForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        driverAt(STATION[0], STATION[1]);
        DirectedLocationOverlay me = (DirectedLocationOverlay) ((MapView) map(main).requireView().findViewById(R.id.map)).getOverlays()
                .stream().filter(o -> o instanceof DirectedLocationOverlay).findFirst().get();
        waitFor("the fix on the map", () -> me.getLocation() != null);
        assertEquals(STATION[0], me.getLocation().getLatitude(), 1e-9);
        assertEquals(STATION[1], me.getLocation().getLongitude(), 1e-9);

        // the first send, 3 s after the service started: the dispatch now sees the driver at the
        // board point of its next offer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForCalls();
        assertEquals("0", Dispatcher.newOrder(EMAIL).get("realDistance"));
        assertEquals(STATION[0], kept().getLatitude(), 1e-9);
        assertEquals(STATION[1], kept().getLongitude(), 1e-9);

        // a new fix goes out at the next tick, 15 s after the first
        driverAt(AIRPORT[0], AIRPORT[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        waitForCalls();
        assertEquals(STATION[0], kept().getLatitude(), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForCalls();
        assertEquals("0", Dispatcher.newOrder(EMAIL).get("realDistance"));
        assertEquals(AIRPORT[0], kept().getLatitude(), 1e-9);
        assertEquals(AIRPORT[1], kept().getLongitude(), 1e-9);
    }

    /** Job 12: a service started before the location permission was given asks for fixes again at its next run. */
    @Test
    public void fixesFollowAPermissionGivenLater() {
        signIn();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        driverAt(AIRPORT[0], AIRPORT[1]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        driverAt(STATION[0], STATION[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitForCalls();
        assertEquals(STATION[0], kept().getLatitude(), 1e-9);
    }

    /** The last sent fix, as the app keeps it for the next map's camera. */
    private static InitPosition kept() {
        return MyApplication.getInstance().getMyPreferenceManager().getObject("lastLocation", null, InitPosition.class);
    }
}
