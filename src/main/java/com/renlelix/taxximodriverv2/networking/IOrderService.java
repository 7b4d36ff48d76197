/*
 * Retrofit declarations for the order workflow: GET calls read the actual orders, history, order
 * list, history detail and payment, while PUT and POST calls change order state. Most
 * state-changing calls return MessageAwareSimpleResult<UserDto>, which gives the caller a message
 * together with a UserDto. Orders are addressed by UUID in the path, while larger changes travel
 * in a request body.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.AcceptOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.CreateStreetOrder;
import com.renlelix.taxximodriverv2.model.dto.order.FinalizeOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderAbortDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderListDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderMoveToDriverDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderNoteDto;
import com.renlelix.taxximodriverv2.model.dto.order.PaymentDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.UpdateWaypointDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaitingDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Retrofit rozhraní pro order REST endpointy. */
public interface IOrderService {

    /**
     * Returns a list even though the path says actual, so the caller has to handle zero, one or
     * several current orders.
     */
    @GET("/driver/order/actual")
    Call<List<OrderDetailDto>> getActualOrder();

    @GET("/driver/order/history")
    Call<List<OrderHistoryDto>> getOrderHistory();

    @GET("/driver/order/list")
    Call<List<OrderListDto>> getOrderList();

    @GET("/driver/order/history-detail/{orderId}")
    Call<OrderHistoryDetailDto> getOrderHistoryDetail(@Path("orderId") UUID orderId);

    @GET("/driver/order/payment/{orderId}")
    Call<PaymentDetailDto> getOrderPayment(@Path("orderId") UUID orderId);

    /**
     * Sends no body; the order id in the path alone selects what to switch, and the reply wraps a
     * WaitingDto instead of a UserDto.
     */
    @PUT("/driver/waiting/{orderId}")
    Call<MessageAwareSimpleResult<WaitingDto>> toggleWaiting(@Path("orderId") UUID orderId);

    @PUT("/driver/order/finalize")
    Call<MessageAwareSimpleResult<UserDto>> finalizeOrder(@Body FinalizeOrderDto dto);

    /**
     * returnOrder travels as a query parameter next to the OrderAbortDto body; because it is a
     * primitive boolean, it is always sent as true or false.
     */
    @PUT("/driver/order/abort")
    Call<MessageAwareSimpleResult<UserDto>> abortOrder(@Query("returnOrder") boolean returnOrder,
                                                       @Body OrderAbortDto dto);

    @PUT("/driver/order/accept")
    Call<MessageAwareSimpleResult<UserDto>> acceptOrder(@Body AcceptOrderDto dto);

    @PUT("/driver/order/goNextStatus")
    Call<MessageAwareSimpleResult<UserDto>> goNextStatus(@Body OrderGoNextStatusDto dto);

    /**
     * Aborts by the path id alone, with no OrderAbortDto body and no returnOrder flag, unlike
     * abortOrder.
     */
    @PUT("/driver/order/{orderId}/abort-from-order-list")
    Call<MessageAwareSimpleResult<UserDto>> abortOrderFromList(@Path("orderId") UUID orderId);

    @PUT("/driver/order/move-to-driver")
    Call<MessageAwareSimpleResult<UserDto>> moveToDriver(@Body OrderMoveToDriverDto dto);

    @PUT("/driver/order/order-to-end/{orderId}")
    Call<MessageAwareSimpleResult<UserDto>> orderToEnd(@Path("orderId") UUID orderId);

    @PUT("/driver/order/note")
    Call<Void> updateNote(@Body OrderNoteDto dto);

    /**
     * The body is a bare list of UpdateWaypointDto rather than a wrapper object, and the target
     * order is given by the id in the path.
     */
    @PUT("/driver/order/{orderId}/waypoint")
    Call<MessageAwareSimpleResult<UserDto>> updateWaypoints(@Path("orderId") UUID orderId,
                                                             @Body List<UpdateWaypointDto> waypoints);

    /**
     * Posts to the v3 street-order endpoint; the body describes the new order, and the reply has
     * the same UserDto result shape as the other state changes.
     */
    @POST("/driver/order/street-order-v3")
    Call<MessageAwareSimpleResult<UserDto>> createStreetOrder(@Body CreateStreetOrder dto);

    /**
     * A GET with a side effect: it asks for a PBX call for the order, matching callPbxFromCallLog
     * in ICallLogService, and returns only a message.
     */
    @GET("/driver/order/{orderId}/pbx")
    Call<MessageAwareSimpleResult<Void>> createPbxCall(@Path("orderId") UUID orderId);
}
