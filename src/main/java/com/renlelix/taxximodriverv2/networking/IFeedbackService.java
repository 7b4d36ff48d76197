/*
 * Declares one Retrofit POST call that sends a CreateFeedbackDto as the request body and expects
 * no response body (Void).
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.CreateFeedbackDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** Retrofit rozhraní pro feedback REST endpointy. */
public interface IFeedbackService {

    @POST("/driver/feedback")
    Call<Void> createFeedback(@Body CreateFeedbackDto dto);
}
