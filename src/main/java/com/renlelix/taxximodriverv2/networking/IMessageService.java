/*
 * Retrofit declarations for messages: two GET calls read messages, either all kinds bundled into
 * one MessageAllDto or only the public list, and two POST calls create an order message or a
 * dispatching message from a request body and return the created message DTO.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.message.CreateMessageDispatchingDto;
import com.renlelix.taxximodriverv2.model.dto.message.CreateMessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessagePublicDto;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/** Retrofit rozhraní pro message REST endpointy. */
public interface IMessageService {

    /**
     * Returns one aggregate object rather than a list, unlike getPublic, which returns only the
     * public messages as a list.
     */
    @GET("/driver/message/all")
    Call<MessageAllDto> getAll();

    @GET("/driver/message/public")
    Call<List<MessagePublicDto>> getPublic();

    @POST("/driver/message/order")
    Call<MessageOrderDto> createMessageOrder(@Body CreateMessageOrderDto dto);

    @POST("/driver/message/dispatching")
    Call<MessageDispDriverDto> createMessageDispatching(@Body CreateMessageDispatchingDto dto);
}
