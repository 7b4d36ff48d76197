/*
 * Declares one Retrofit GET call that loads the whole locality list for a picker, with no filter
 * parameters.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.LocalityPickerDto;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/** Retrofit rozhraní pro locality REST endpointy. */
public interface ILocalityService {

    @GET("/driver/locality")
    Call<List<LocalityPickerDto>> getLocalities();
}
