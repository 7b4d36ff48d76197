package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetAcceptedFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOfflineFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOnBreakFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetWaitingFragment;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.UpdateWaypointDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.utils.MyPreferenceManager;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Job 29: the map: the driver's own position, the order's points, the route through the OSRM
 * road manager, the other drivers, the navigation intent and the centring, and the sheet the
 * driver's state picks.
 */
public class MapTest extends AppTestBase {

    /** The board of the first offered order, and a fix 0.01° (1111.95 m) south of it. */
    private static final GeoPoint BOARD = new GeoPoint(48.1589, 17.1062);
    private static final GeoPoint SOUTH = new GeoPoint(48.1489, 17.1062);

    /**
     * Job 29: with an accepted order the map marks its board and the driver's position, draws the
     * route to the board with minutes and km in the sheet, opens navigation to the board, and
     * centres on the driver again after the map was moved by hand.
     */
    @Test
    public void mapLeadsTheDriverToTheBoard() {
        acceptedOrder();
        MainActivity main = openMain();
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);
        MapView map = main.findViewById(R.id.map);
        List<Marker> points = markers(map);
        assertEquals(1, points.size());
        assertEquals(BOARD, points.get(0).getPosition());

        driverAt(SOUTH.getLatitude(), SOUTH.getLongitude());
        assertEquals(SOUTH, ownPosition(map).getLocation());
        waitFor("the camera on the driver", () -> near(map.getMapCenter(), SOUTH) && map.getZoomLevelDouble() == 19d);

        // the route poll starts 3 s after the sheet (real time)
        waitFor("the route", () -> "3min | 1.1km".equals(map(main).getPerSheetTvMainInfo3().getText().toString()));
        Polyline route = (Polyline) map.getOverlays().get(0);
        assertEquals(SOUTH, route.getActualPoints().get(0));
        assertEquals(BOARD, route.getActualPoints().get(route.getActualPoints().size() - 1));
        MyPreferenceManager preferences = MyApplication.getInstance().getMyPreferenceManager();
        assertEquals(Integer.valueOf(3), preferences.getObject("routeDuration", null, Integer.class));
        assertEquals(Integer.valueOf(1112), preferences.getObject("routeDistance", null, Integer.class));

        click(main, R.id.btnNavigation);
        Intent navigation = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("geo:?q= 48.1589,17.1062", navigation.getDataString());

        // a touch unlocks the camera: fixes no longer move it, until the centre button
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        driverAt(48.1539, 17.1062);
        assertTrue(near(map.getMapCenter(), SOUTH));
        click(main, R.id.btnCenterPosition);
        waitFor("the camera on the driver", () -> near(map.getMapCenter(), new GeoPoint(48.1539, 17.1062)));
    }

    /**
     * Job 29: the other drivers of the taxi service at work are marked where they are, 4 s after
     * the map opens (real time). Also the mended slip of issue 6: markers were placed with
     * latitude and longitude swapped.
     */
    @Test
    public void otherDriversAreMarkedWhereTheyAre() {
        onlineDriver();
        MainActivity main = openMain();
        waitFor("the idle sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        MapView map = main.findViewById(R.id.map);
        assertTrue(markers(map).isEmpty());
        waitFor("the other drivers", () -> markers(map).size() == 3);
        Set<String> positions = markers(map).stream()
                .map(m -> m.getPosition().getLatitude() + "," + m.getPosition().getLongitude())
                .collect(Collectors.toSet());
        assertEquals(Set.of("48.153,17.115", "48.14,17.13", "48.165,17.14"), positions);
    }

    /**
     * Job 29: the sheet follows the driver's state (offline, idle, break, an order's status),
     * and so do the map's buttons; the order list shows only during the shift.
     */
    @Test
    public void sheetFollowsTheDriversState() {
        MainActivity main = openMain();
        waitFor("the offline sheet", () -> sheet(main) instanceof PerSheetOfflineFragment);
        assertEquals(View.GONE, main.findViewById(R.id.rvOrderList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cvBtnStreetOrder).getVisibility());

        onlineDriver();
        main.reloadOrders();
        waitFor("the idle sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rvOrderList).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cvBtnStreetOrder).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cvBtnCallLog).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnNavigation).getVisibility());

        call(api(IUserService.class).goBreak());
        main.reloadOrders();
        waitFor("the break sheet", () -> sheet(main) instanceof PerSheetOnBreakFragment);
        assertEquals(View.GONE, main.findViewById(R.id.cvBtnStreetOrder).getVisibility());

        call(api(IUserService.class).goOnline());
        UUID orderId = acceptedOrder();
        main.reloadOrders();
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnNavigation).getVisibility());

        call(api(IOrderService.class).goNextStatus(OrderGoNextStatusDto.builder().orderId(orderId).build()));
        main.reloadOrders();
        waitFor("the waiting sheet", () -> sheet(main) instanceof PerSheetWaitingFragment);
        assertEquals(View.GONE, main.findViewById(R.id.btnNavigation).getVisibility());
    }

    /**
     * Job 29: an order row bound again, for its own order or recycled for another, shows only
     * that order's stops, filters and expanded state.
     */
    @Test
    public void orderRowsShowOnlyTheirOwnOrder() {
        UUID first = acceptedOrder();
        acceptedOrder();
        call(api(IOrderService.class).goNextStatus(OrderGoNextStatusDto.builder().orderId(first).build()));
        call(api(IOrderService.class).updateWaypoints(first, List.of(
                UpdateWaypointDto.builder().address("Hlavná stanica").latitude(48.1589).longitude(17.1062).build(),
                UpdateWaypointDto.builder().address("Most SNP").latitude(48.1392).longitude(17.1045).build(),
                UpdateWaypointDto.builder().address("Eurovea").latitude(48.1405).longitude(17.1223).build())));
        MainActivity main = openMain();
        RecyclerView rows = main.findViewById(R.id.rvOrderList);
        View row = row(rows, 0);
        ViewGroup expanded = row.findViewById(R.id.layoutExpand);
        ViewGroup filters = row.findViewById(R.id.chipFilterGroup);
        int views = expanded.getChildCount();
        int chips = filters.getChildCount();
        RecyclerView.ViewHolder holder = rows.getChildViewHolder(row);

        rows.getAdapter().bindViewHolder(holder, 0);
        assertEquals(views, expanded.getChildCount());
        assertEquals(chips, filters.getChildCount());
        rows.getAdapter().bindViewHolder(holder, 1);
        assertEquals(views - 1, expanded.getChildCount());
        assertEquals(chips, filters.getChildCount());
        assertEquals(View.GONE, expanded.getVisibility());
    }

    /**
     * Job 29 (issue 4): the road manager reads the route service's answer: length in km, duration
     * in s, the route's points; a refused query gives a road that is not OK.
     */
    @Test
    public void roadManagerReadsTheRoute() throws Exception {
        OSRMRoadManager roads = new OSRMRoadManager(app);
        roads.setService(app.getString(R.string.url_routing));
        Road road = CompletableFuture.supplyAsync(() -> roads.getRoad(new ArrayList<>(List.of(SOUTH, BOARD)))).get();
        assertEquals(Road.STATUS_OK, road.mStatus);
        assertEquals(1.112, road.mLength, 0.0005);
        assertEquals(133.4, road.mDuration, 0.05);
        assertEquals(List.of(SOUTH, BOARD), road.mRouteHigh);

        Road refused = CompletableFuture.supplyAsync(() -> roads.getRoad(new ArrayList<>(List.of(SOUTH)))).get();
        assertFalse(refused.mStatus == Road.STATUS_OK);
    }

    /** The markers on the map: the order's points and the other drivers. */
    private static List<Marker> markers(MapView map) {
        return map.getOverlays().stream().filter(o -> o instanceof Marker).map(o -> (Marker) o).collect(Collectors.toList());
    }

    private static DirectedLocationOverlay ownPosition(MapView map) {
        return (DirectedLocationOverlay) map.getOverlays().stream().filter(o -> o instanceof DirectedLocationOverlay).findFirst().get();
    }

    /** Within about a metre. */
    private static boolean near(IGeoPoint a, GeoPoint b) {
        return Math.abs(a.getLatitude() - b.getLatitude()) < 1e-5 && Math.abs(a.getLongitude() - b.getLongitude()) < 1e-5;
    }
}
