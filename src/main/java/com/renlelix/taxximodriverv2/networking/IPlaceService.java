/*
 * Retrofit declarations for places: findGeo queries the app's own place endpoint by text, while
 * the other two calls take a complete URL at call time through @Url, so the caller builds the
 * whole address, including any query string.
 */
package com.renlelix.taxximodriverv2.networking;

import com.google.gson.JsonObject;
import com.renlelix.taxximodriverv2.model.MyAddress;
import com.renlelix.taxximodriverv2.model.dto.PlaceDto;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/** Retrofit rozhraní pro place REST endpointy (geocoding a autocomplete místa). */
public interface IPlaceService {

    @GET("/driver/place/geo")
    Call<List<PlaceDto>> findGeo(@Query("query") String query);

    @GET
    Call<List<MyAddress>> searchPlaceList(@Url String url);

    /**
     * Returns a raw Gson JsonObject, which leaves the caller to pick the needed fields out of the
     * reverse-geocoding reply.
     */
    @GET
    Call<JsonObject> reverseGeo(@Url String url);
}
