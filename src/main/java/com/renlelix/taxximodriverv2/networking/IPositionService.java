/*
 * Retrofit declarations for positions: one PUT sends the current position as a
 * DriverActualPositionDto body and expects an empty reply, and one GET returns the list of
 * DriverMarkerDto markers.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.DriverMarkerDto;
import com.renlelix.taxximodriverv2.model.dto.position.DriverActualPositionDto;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;

/** Retrofit rozhraní pro pozice (markers). */
public interface IPositionService {

    @PUT("/driver/position/actual-position")
    Call<Void> updateActualPosition(@Body DriverActualPositionDto dto);

    @GET("/driver/position/marker")
    Call<List<DriverMarkerDto>> getMarkers();
}
