package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.enums.ServiceKeyEnum;
import com.renlelix.taxximodriverv2.model.dto.VersionDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit rozhraní pro /pub/version — typ systému se posílá jako query parametr system-type. */
public interface ISettingsService {

    /**
     * This endpoint is under /pub, not /driver. The enum is sent as its toString() value unless a
     * string converter is registered.
     */
    @GET("/pub/version")
    Call<VersionDto> getVersion(@Query("system-type") ServiceKeyEnum.System systemType);
}
