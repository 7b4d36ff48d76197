/*
 * Builds a MyAddress from a geocoding JSON result. It also measures the great-circle distance
 * between two coordinate pairs with the geocalc haversine formula, which
 * CommonUtils.checkNearWaypoint uses for its 100 m test.
 */
package com.renlelix.taxximodriverv2.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.grum.geocalc.Coordinate;
import com.grum.geocalc.EarthCalc;
import com.grum.geocalc.Point;
import com.renlelix.taxximodriverv2.model.MyAddress;

public class GeocodingUtils {
    /**
     * Returns null unless lat, lon and address are all present. The display name joins with ", "
     * the road, then the first present of city, town or village, then county, state and country;
     * without any it stays null. JSON null parts are skipped.
     */
    public static MyAddress buildAndroidAddress(JsonObject jResult) throws JsonSyntaxException {
        MyAddress myAddress = new MyAddress();
        // This check runs before any field is set, so a partial result gives null rather than an
        // address without coordinates.
        if(!jResult.has("lat") || !jResult.has("lon") || !jResult.has("address")) {
            return null;
        }
        // Gson's getAsDouble also parses a numeric string, so "48.14" and 48.14 give the same
        // value.
        myAddress.setLatitude(jResult.get("lat").getAsDouble());
        myAddress.setLongitude(jResult.get("lon").getAsDouble());

        JsonObject jAddress = jResult.get("address").getAsJsonObject();
        // Each part is appended after ", "; the separator before the first one is cut at the end.
        myAddress.setDisplayName("");
        if(jAddress.has("road") && !jAddress.get("road").isJsonNull()) {
            myAddress.setDisplayName(myAddress.getDisplayName() + ", " + jAddress.get("road").getAsString());
        }
        if(jAddress.has("postcode")) {

            if (jAddress.get("postcode").isJsonNull()) {

            }
        }
        // Only the first present of city, town or village is used, so a result that has both town
        // and village shows just the town.
        if(jAddress.has("city") && !jAddress.get("city").isJsonNull()) {
            myAddress.setDisplayName(myAddress.getDisplayName() + ", " + jAddress.get("city").getAsString());
        } else if(jAddress.has("town") && !jAddress.get("town").isJsonNull()) {
            myAddress.setDisplayName(myAddress.getDisplayName() + ", " + jAddress.get("town").getAsString());
        } else if(jAddress.has("village") && !jAddress.get("village").isJsonNull()) {
            myAddress.setDisplayName(myAddress.getDisplayName() + ", " + jAddress.get("village").getAsString());
        }
        if(jAddress.has("county") && !jAddress.get("county").isJsonNull()) {
            myAddress.setDisplayName(myAddress.getDisplayName() + ", " + jAddress.get("county").getAsString());
        }
        if(jAddress.has("state") && !jAddress.get("state").isJsonNull()) {
            myAddress.setDisplayName(myAddress.getDisplayName() + ", " + jAddress.get("state").getAsString());
        }

        if(jAddress.has("country") && !jAddress.get("country").isJsonNull()) {
            myAddress.setDisplayName(myAddress.getDisplayName() + ", " + jAddress.get("country").getAsString());
        }
        // Example: road "A" and country "C" build ", A, C", and substring(2) drops the leading ",
        // " to give "A, C".
        myAddress.setDisplayName(myAddress.getDisplayName().isEmpty() ? null : myAddress.getDisplayName().substring(2));
        return myAddress;
    }

    /**
     * Returns metres. The boxed arguments are unboxed, so none may be null. Haversine distance is
     * symmetric, so the order of p1 and p2 does not change the result.
     */
    public static double calculateDistanceToCoords(Double latitude, Double longitude, Double destinationLatitude,  Double destinationLongitude) {
        Coordinate lat1 = Coordinate.fromDegrees(latitude);
        Coordinate lng1 = Coordinate.fromDegrees(longitude);

        Coordinate lat2 = Coordinate.fromDegrees(destinationLatitude);
        Coordinate lng2 = Coordinate.fromDegrees(destinationLongitude);

        Point p1 = Point.at(lat2, lng2);
        Point p2 = Point.at(lat1, lng1);

        return EarthCalc.haversine.distance(p1, p2);
    }
}
