/*
 * Calls the public Geocode Earth API through absolute URLs, which Retrofit uses in place of the
 * configured base URL; every call passes the API key as a query parameter.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit rozhraní pro GeocodeEarth API (reverse geocoding + textové vyhledávání). */
public interface IGeocodeService {

    /**
     * The coordinates are primitive doubles, so both are always sent and can never be null.
     */
    @GET("https://api.geocode.earth/v1/reverse")
    Call<GeocodeResponse> reverse(
            @Query("api_key") String apiKey,
            @Query("point.lat") double lat,
            @Query("point.lon") double lon
    );

    @GET("https://api.geocode.earth/v1/autocomplete")
    Call<GeocodeResponse> search(
            @Query("api_key") String apiKey,
            @Query("text") String text
    );

    /**
     * Overload of search that adds a focus point to bias the autocomplete results; here the
     * coordinates are passed as strings, unlike the doubles in reverse.
     */
    @GET("https://api.geocode.earth/v1/autocomplete")
    Call<GeocodeResponse> search(
            @Query("api_key") String apiKey,
            @Query("text") String text,
            @Query("focus.point.lat") String focusLat,
            @Query("focus.point.lon") String focusLon
    );
}
