/*
 * Declares one Retrofit GET call that returns the list of DriverMoveOrderDto entries from the
 * to-move endpoint.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.DriverMoveOrderDto;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/** Retrofit rozhraní pro driver REST endpointy. */
public interface IDriverService {

    @GET("/driver/driver/to-move")
    Call<List<DriverMoveOrderDto>> getDriversToMove();
}
