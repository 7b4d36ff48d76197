package com.renlelix.taxximodriverv2;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asks an OSRM (v5) route service for the road through a list of points. getRoad blocks on the
 * network, so it must not run on the main thread.
 */
public class OSRMRoadManager {

    /**
     * Shared by all managers; the map makes a new manager for every route it calculates.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private String serviceUrl;

    /**
     * The context is part of the call shape only; the request needs none.
     */
    public OSRMRoadManager(Context context) {
    }

    /**
     * The route service base, ending before the coordinates, e.g.
     * "http://127.0.0.1:8080/route/v1/driving/".
     */
    public void setService(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * The road through the points in their order. A failed call, an answer whose code is not "Ok"
     * or one without a route gives a road with status Road.STATUS_INVALID.
     */
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        try (Response response = client.newCall(new Request.Builder().url(getUrl(waypoints)).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return road;
            }
            JsonNode root = objectMapper.readTree(body.string());
            JsonNode routes = root.path("routes");
            if (!"Ok".equals(root.path("code").asText()) || routes.size() == 0) {
                return road;
            }
            JsonNode route = routes.get(0);
            // OSRM gives metres and seconds; the road holds kilometres and seconds.
            road.mLength = route.path("distance").asDouble() / 1000.0;
            road.mDuration = route.path("duration").asDouble();
            road.mRouteHigh = decodePolyline(route.path("geometry").asText());
            road.mStatus = Road.STATUS_OK;
        } catch (IOException | RuntimeException ex) {
            // A failed call, a bad URL or an unreadable answer: a new road, invalid as made.
            road = new Road();
        }
        return road;
    }

    /**
     * Coordinates go as "lon,lat" pairs joined by ";", with a dot as decimal separator whatever the
     * locale. The full overview is asked for, as a polyline with 5 decimals.
     */
    private String getUrl(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(serviceUrl);
        for (int i = 0; i < waypoints.size(); i++) {
            if (i > 0) {
                url.append(';');
            }
            GeoPoint p = waypoints.get(i);
            url.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        url.append("?overview=full&geometries=polyline");
        return url.toString();
    }

    /**
     * Decodes an encoded polyline of precision 5: each value is the difference to the previous one,
     * in 5-bit chunks offset by 63, the lowest bit marking a negative value.
     */
    private static ArrayList<GeoPoint> decodePolyline(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lon = 0;
        while (index < encoded.length()) {
            int[] latResult = decodeValue(encoded, index);
            index = latResult[1];
            int[] lonResult = decodeValue(encoded, index);
            index = lonResult[1];
            lat += latResult[0];
            lon += lonResult[0];
            points.add(new GeoPoint(lat / 1e5, lon / 1e5));
        }
        return points;
    }

    /**
     * One signed value starting at index: returns the value and the index after it.
     */
    private static int[] decodeValue(String encoded, int index) {
        int result = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        int value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return new int[]{value, index};
    }
}
