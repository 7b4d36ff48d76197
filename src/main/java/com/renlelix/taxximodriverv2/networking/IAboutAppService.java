/*
 * Declares a single Retrofit GET call that fetches the about-app content, sending the requested
 * language as a query parameter.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.AboutAppDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit rozhraní pro aboutApp REST endpointy. */
public interface IAboutAppService {

    @GET("/driver/aboutapp")
    Call<AboutAppDto> getAboutApp(@Query("language") String language);
}
