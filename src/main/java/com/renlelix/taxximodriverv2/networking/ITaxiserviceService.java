/*
 * Declares one Retrofit GET call for taxi service status information, given a driver position and
 * a boarding point as four coordinate query parameters.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.TaxiserviceStatusInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit rozhraní pro taxiservice REST endpointy. */
public interface ITaxiserviceService {

    /**
     * The parameters are boxed Double, and Retrofit omits any query parameter whose value is null,
     * so a caller can leave out either point.
     */
    @GET("/driver/taxiservice/status-info")
    Call<TaxiserviceStatusInfo> getTaxiserviceStatusInfo(
            @Query("driverLatitude") Double driverLatitude,
            @Query("driverLongitude") Double driverLongitude,
            @Query("boardLatitude") Double boardLatitude,
            @Query("boardLongitude") Double boardLongitude);
}
