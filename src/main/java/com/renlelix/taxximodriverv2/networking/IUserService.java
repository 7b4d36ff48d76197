/*
 * Declares the driver-account HTTP endpoints under /driver/user as a Retrofit interface;
 * RetrofitClientInstance supplies the instance that implements it. Request bodies are serialized,
 * and replies parsed, by the Jackson converter configured there. Most methods return a Call, which
 * does nothing until the caller executes or enqueues it. One method returns an RxJava Single,
 * which works only because the RxJava3 call adapter factory is registered on the same Retrofit
 * instance.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.model.dto.VopPrivacyPolicyResponseDto;
import com.renlelix.taxximodriverv2.model.dto.taxiservice.AvailableTaxiserviceForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeTaxiserviceDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeVehicleDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverFinishWorkDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverStartWorkDto;
import com.renlelix.taxximodriverv2.model.dto.user.RequestWorklogDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.model.dto.user.WorklogRequestApprovalDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.AvailableVehicleForPickerDto;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface IUserService {

    /**
     * Despite its name this is a PUT to the info path that sends the device's FCM token and
     * receives the current driver profile.
     */
    @PUT("/driver/user/info")
    Call<UserDto> login(@Body UpdateFcmTokenDto updateFcmTokenDto);

    /**
     * Takes no body; the server decides the new state and replies with the resulting flag.
     */
    @PUT("/driver/user/toggle-silence")
    Call<Boolean> toggleSilence();

    /**
     * Hits the same path as toggleSilence but returns a Single, so the request runs only when the
     * Single is subscribed.
     */
    @PUT("/driver/user/toggle-silence")
    Single<Boolean> toggleSilence2();

    @PUT("/driver/user/check-fcm")
    Call<Boolean> checkFcm(@Body UpdateFcmTokenDto updateFcmTokenDto);

    @PUT("/driver/user/go-online")
    Call<UserDto> goOnline();

    @PUT("/driver/user/go-break")
    Call<UserDto> goBreak();

    /**
     * Start and finish wrap the profile in MessageAwareSimpleResult, so callers get a message
     * alongside the updated UserDto rather than the bare profile that goOnline and goBreak return.
     */
    @PUT("/driver/user/finish-work")
    Call<MessageAwareSimpleResult<UserDto>> finishWork(@Body DriverFinishWorkDto driverFinishWorkDto);

    @PUT("/driver/user/start-work")
    Call<MessageAwareSimpleResult<UserDto>> startWork(@Body DriverStartWorkDto driverStartWorkDto);

    @PUT("/driver/user/logout")
    Call<MessageAwareSimpleResult<Void>> logout();

    @GET("/driver/user/vehicle-available-for-picker")
    Call<AvailableVehicleForPickerDto> getVehicleAvailableForPicker();

    @PUT("/driver/user/change-vehicle")
    Call<AvailableVehicleForPickerDto> changeVehicle(@Body DriverChangeVehicleDto driverChangeVehicleDto);

    @GET("/driver/user/taxi-available-for-picker")
    Call<AvailableTaxiserviceForPickerDto> getTaxiAvailableForPicker();

    @PUT("/driver/user/change-taxiservice")
    Call<AvailableTaxiserviceForPickerDto> changeTaxiservice(@Body DriverChangeTaxiserviceDto driverChangeTaxiserviceDto);

    /**
     * Creating a request uses POST and returns the approval list inside a
     * MessageAwareSimpleResult, while cancelling uses PUT and returns the bare list.
     */
    @POST("/driver/user/worklog-request")
    Call<MessageAwareSimpleResult<List<WorklogRequestApprovalDto>>> requestWorklog(@Body RequestWorklogDto requestWorklogDto);

    @PUT("/driver/user/worklog-request-cancel")
    Call<List<WorklogRequestApprovalDto>> cancelRequestWorklog(@Body RequestWorklogDto requestWorklogDto);

    @GET("/driver/user/vopPrivacyPolicy")
    Call<VopPrivacyPolicyResponseDto> getVopPrivacyPolicy();

    /**
     * Sends no body and expects no content back, so only the response status tells the caller
     * whether it worked.
     */
    @PUT("/driver/user/vopPrivacyPolicy")
    Call<Void> updateVopPrivacyPolicy();

}
