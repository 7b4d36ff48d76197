/*
 * Retrofit declarations that look up a client through the PBX phone endpoints and fetch a client's
 * last waypoints by phone number.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.DriverClientDto;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit rozhraní pro client REST endpointy. */
public interface IClientService {

    /**
     * Sends no parameters at all; this older variant returns a plain String payload, while the -v2
     * call below returns a structured DriverClientDto.
     */
    @GET("/driver/client/byPbxPhone")
    Call<MessageAwareSimpleResult<String>> getUserByPbxPhone();

    @GET("/driver/client/byPbxPhone-v2")
    Call<MessageAwareSimpleResult<DriverClientDto>> getUserByPbxPhoneV2();

    @GET("/driver/client/last-waypoints")
    Call<List<DriverClientDto.Waypoint>> getClientLastWaypoints(@Query("phone") String phone);
}
