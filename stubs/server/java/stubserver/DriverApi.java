/*
 * Stub backend for the app's runs and tests: the endpoints the app calls (networking/), doing the
 * real work on the driver's in-memory data.
 */
package stubserver;

import static stubserver.StubServer.JSON;
import static stubserver.StubServer.route;

import com.fasterxml.jackson.core.type.TypeReference;
import com.renlelix.taxximodriverv2.enums.CallLogEnum;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.enums.ErrorMessageEnum;
import com.renlelix.taxximodriverv2.enums.MessageEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.PriceExtraEnum;
import com.renlelix.taxximodriverv2.enums.ServiceKeyEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaitingEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.enums.WorklogEnum;
import com.renlelix.taxximodriverv2.model.dto.AboutAppDto;
import com.renlelix.taxximodriverv2.model.dto.CallLogDto;
import com.renlelix.taxximodriverv2.model.dto.CreateFeedbackDto;
import com.renlelix.taxximodriverv2.model.dto.DriverClientDto;
import com.renlelix.taxximodriverv2.model.dto.DriverMarkerDto;
import com.renlelix.taxximodriverv2.model.dto.DriverMoveOrderDto;
import com.renlelix.taxximodriverv2.model.dto.DriverReceiptReportDto;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.PlaceDto;
import com.renlelix.taxximodriverv2.model.dto.ServiceKeyDto;
import com.renlelix.taxximodriverv2.model.dto.TaxiserviceStatusInfo;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.model.dto.VopPrivacyPolicyResponseDto;
import com.renlelix.taxximodriverv2.model.dto.message.CreateMessageDispatchingDto;
import com.renlelix.taxximodriverv2.model.dto.message.CreateMessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.AcceptOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.CreateStreetOrder;
import com.renlelix.taxximodriverv2.model.dto.order.FilterDto;
import com.renlelix.taxximodriverv2.model.dto.order.FinalizeOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderAbortDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderListDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderMoveToDriverDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderNoteDto;
import com.renlelix.taxximodriverv2.model.dto.order.PaymentDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.UpdateWaypointDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaitingDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.position.DriverActualPositionDto;
import com.renlelix.taxximodriverv2.model.dto.taxiservice.AvailableTaxiserviceForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.taxiservice.TaxiserviceForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeTaxiserviceDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeVehicleDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverFinishWorkDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverStartWorkDto;
import com.renlelix.taxximodriverv2.model.dto.user.RequestWorklogDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.AvailableVehicleForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.VehicleForPickerDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/** The app's endpoints: /pub/version and everything under /driver/. */
final class DriverApi {

    private DriverApi() {
    }

    static void register() {
        route("GET", "/pub/version", false, c -> StubServer.version());

        // account
        route("PUT", "/driver/user/info", true, c -> {
            c.w.fcmToken = c.body(UpdateFcmTokenDto.class).getToken();
            return c.w.user();
        });
        route("PUT", "/driver/user/check-fcm", true, c -> {
            String token = c.body(UpdateFcmTokenDto.class).getToken();
            return token != null && token.equals(c.w.fcmToken);
        });
        route("GET", "/driver/user/vopPrivacyPolicy", true, c -> terms(c.w));
        route("PUT", "/driver/user/vopPrivacyPolicy", true, c -> {
            c.w.me().termsAccepted = true;
            return null;
        });
        route("PUT", "/driver/user/logout", true, c -> {
            if (c.w.me().workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE) {
                throw new StubServer.Refused(ErrorMessageEnum.LOGOUT_WORKLOG_EXISTS);
            }
            c.w.fcmToken = null;
            return ok(null);
        });
        route("PUT", "/driver/user/toggle-silence", true, c -> c.w.me().silence = !c.w.me().silence);
        route("GET", "/driver/aboutapp", true, c -> new AboutAppDto(c.w.aboutApp, c.query("language") == null ? "sk" : c.query("language")));
        route("POST", "/driver/feedback", true, c -> {
            c.w.feedback.add(c.body(CreateFeedbackDto.class).getMessage());
            return null;
        });

        // taxi service, vehicle, shift
        route("GET", "/driver/user/taxi-available-for-picker", true, c -> taxiPicker(c.w));
        route("PUT", "/driver/user/change-taxiservice", true, c -> changeTaxi(c.w, c.body(DriverChangeTaxiserviceDto.class)));
        route("GET", "/driver/user/vehicle-available-for-picker", true, c -> vehiclePicker(c.w));
        route("PUT", "/driver/user/change-vehicle", true, c -> {
            Long id = c.body(DriverChangeVehicleDto.class).getVehicleId();
            if (c.w.vehicle(id) == null) {
                throw new StubServer.HttpError(404, "no vehicle " + id);
            }
            c.w.me().vehicleId = id;
            return vehiclePicker(c.w);
        });
        route("PUT", "/driver/user/start-work", true, c -> startWork(c.w, c.body(DriverStartWorkDto.class)));
        route("PUT", "/driver/user/go-break", true, c -> goBreak(c.w));
        route("PUT", "/driver/user/go-online", true, c -> goOnline(c.w));
        route("PUT", "/driver/user/finish-work", true, c -> finishWork(c.w, c.body(DriverFinishWorkDto.class)));
        route("POST", "/driver/user/worklog-request", true, c -> ok(requestWorklog(c.w, c.body(RequestWorklogDto.class).getType())));
        route("PUT", "/driver/user/worklog-request-cancel", true, c -> {
            WorklogEnum.Status type = c.body(RequestWorklogDto.class).getType();
            if (c.w.worklogRequests.get(type) == WorklogEnum.RequestStatus.NEW) {
                c.w.worklogRequests.put(type, WorklogEnum.RequestStatus.CANCELLED);
            }
            return c.w.approvals();
        });

        // current orders
        route("GET", "/driver/order/actual", true, c -> c.w.current().stream().map(c.w::detail).collect(Collectors.toList()));
        route("PUT", "/driver/order/accept", true, c -> accept(c.w, c.body(AcceptOrderDto.class).getOrderId()));
        route("PUT", "/driver/order/goNextStatus", true, c -> goNextStatus(c.w, c.body(OrderGoNextStatusDto.class)));
        route("PUT", "/driver/waiting/([^/]+)", true, c -> toggleWaiting(c.w, c.uuid(1)));
        route("PUT", "/driver/order/abort", true, c -> abort(c.w, Boolean.parseBoolean(c.query("returnOrder")), c.body(OrderAbortDto.class)));
        route("PUT", "/driver/order/order-to-end/([^/]+)", true, c -> orderToEnd(c.w, c.uuid(1)));
        route("PUT", "/driver/order/move-to-driver", true, c -> moveToDriver(c.w, c.body(OrderMoveToDriverDto.class)));
        route("PUT", "/driver/order/([^/]+)/waypoint", true, c -> updateWaypoints(c.w, c.uuid(1), c.body(new TypeReference<List<UpdateWaypointDto>>() {
        })));
        route("POST", "/driver/order/street-order-v3", true, c -> streetOrder(c.w, c.body(CreateStreetOrder.class)));
        route("GET", "/driver/order/([^/]+)/pbx", true, c -> {
            World.Order o = mine(c.w, c.uuid(1));
            return pbx(c.w, o.clientPhone);
        });
        route("GET", "/driver/order/payment/([^/]+)", true, c -> {
            World.Order o = c.w.current(c.uuid(1));
            if (o == null) {
                throw new StubServer.HttpError(404, "no current order " + c.path(1));
            }
            if (o.status != OrderEnum.Status.FINISHED) {
                throw new StubServer.HttpError(409, "order is " + o.status);
            }
            return payment(c.w, o);
        });
        route("PUT", "/driver/order/finalize", true, c -> finalizeOrder(c.w, c.body(FinalizeOrderDto.class)));

        // the taxi service's order list, history, report
        route("GET", "/driver/order/list", true, c -> c.w.taxiOrders().stream()
                .filter(o -> World.OPEN.contains(o.status))
                .map(o -> orderListRow(c.w, o))
                .collect(Collectors.toList()));
        route("PUT", "/driver/order/note", true, c -> {
            OrderNoteDto dto = c.body(OrderNoteDto.class);
            World.Order o = listOrder(c.w, dto.getOrderId());
            if (!EnumSet.of(OrderEnum.Status.PLANNED, OrderEnum.Status.PENDING, OrderEnum.Status.ACCEPTED).contains(o.status)) {
                throw new StubServer.HttpError(409, "order is " + o.status);
            }
            o.note = dto.getNote();
            return null;
        });
        route("PUT", "/driver/order/([^/]+)/abort-from-order-list", true, c -> {
            World.Order o = listOrder(c.w, c.uuid(1));
            if (o.status != OrderEnum.Status.PENDING && o.status != OrderEnum.Status.PLANNED) {
                throw new StubServer.Refused(ErrorMessageEnum.ORDER_IN_BAD_STATUS);
            }
            cancel(c.w, o);
            return ok(c.w.user());
        });
        route("GET", "/driver/order/history", true, c -> c.w.history().stream()
                .map(o -> withTaxi(c.w, o, JSON.convertValue(o, OrderHistoryDto.class)))
                .collect(Collectors.toList()));
        route("GET", "/driver/order/history-detail/([^/]+)", true, c -> historyDetail(c.w, c.uuid(1)));
        route("GET", "/driver/report/receipt", true, c -> receipt(c.w, time(c.query("from")), time(c.query("to"))));

        // messages
        route("GET", "/driver/message/all", true, c -> c.w.messages());
        route("GET", "/driver/message/public", true, c -> c.w.messagesPublic);
        route("POST", "/driver/message/dispatching", true, c -> {
            MessageDispDriverDto m = c.w.dispatcherMessage(c.body(CreateMessageDispatchingDto.class).getMessage(), true);
            c.w.messagesDispatcher.add(m);
            return m;
        });
        route("POST", "/driver/message/order", true, c -> {
            CreateMessageOrderDto dto = c.body(CreateMessageOrderDto.class);
            World.Order o = c.w.current(dto.getOrderId());
            if (o == null) {
                throw new StubServer.HttpError(404, "no current order " + dto.getOrderId());
            }
            MessageOrderDto m = new MessageOrderDto(c.w.nextId(), dto.getMessage(), ZonedDateTime.now(), true, o.id,
                    MessageEnum.FromType.DRIVER, c.w.me().firstName, c.w.me().lastName);
            o.messages.add(m);
            return m;
        });

        // call log and clients
        route("GET", "/driver/calllog", true, c -> callLog(c.w));
        route("GET", "/driver/calllog/([0-9]+)/pbx", true, c -> {
            Long id = Long.valueOf(c.path(1));
            CallLogDto call = c.w.callLog.stream().filter(e -> e.getId().equals(id)).findFirst()
                    .orElseThrow(() -> new StubServer.Refused(ErrorMessageEnum.NOT_FOUND));
            return pbx(c.w, call.getCallerPhone());
        });
        route("GET", "/driver/client/byPbxPhone", true, c -> ok(caller(c.w)));
        route("GET", "/driver/client/byPbxPhone-v2", true, c -> {
            String phone = caller(c.w);
            return ok(new DriverClientDto(phone, lastWaypoints(c.w, phone)));
        });
        route("GET", "/driver/client/last-waypoints", true, c -> lastWaypoints(c.w, c.query("phone")));

        // reference data and positions
        route("GET", "/driver/locality", true, c -> c.w.localities);
        route("GET", "/driver/place/geo", true, c -> places(c.w, c.query("query")));
        route("GET", "/driver/driver/to-move", true, c -> driversToMove(c.w));
        route("GET", "/driver/position/marker", true, c -> markers(c.w));
        route("PUT", "/driver/position/actual-position", true, c -> {
            position(c.w, c.body(DriverActualPositionDto.class));
            return null;
        });
        route("GET", "/driver/taxiservice/status-info", true, c -> statusInfo(c.w, c.queryDouble("driverLatitude"),
                c.queryDouble("driverLongitude"), c.queryDouble("boardLatitude"), c.queryDouble("boardLongitude")));
    }

    // ---- helpers ----

    static <T> MessageAwareSimpleResult<T> ok(T data) {
        return new MessageAwareSimpleResult<>(MessageAwareSimpleResult.Status.OK, null, null, data);
    }

    private static void refuseIf(boolean condition, ErrorMessageEnum error) {
        if (condition) {
            throw new StubServer.Refused(error);
        }
    }

    private static World.Taxi taxi(World w) {
        World.Taxi t = w.taxi();
        refuseIf(t == null, ErrorMessageEnum.DRIVER_NOT_IN_TAXISERVICE);
        return t;
    }

    /** One of the driver's current orders, else refused with NOT_FOUND. */
    private static World.Order mine(World w, UUID id) {
        World.Order o = w.current(id);
        refuseIf(o == null, ErrorMessageEnum.NOT_FOUND);
        return o;
    }

    /** An order of the active taxi service, else 404. */
    private static World.Order listOrder(World w, UUID id) {
        return w.taxiOrders().stream().filter(o -> o.id.equals(id)).findFirst()
                .orElseThrow(() -> new StubServer.HttpError(404, "no order " + id));
    }

    private static ZonedDateTime time(String value) {
        return value == null ? null : ZonedDateTime.parse(value);
    }

    /** Cancels the order in its current status and takes it off the driver's list. */
    static void cancel(World w, World.Order o) {
        o.status = OrderEnum.Status.valueOf("CANCELLED_" + o.status.name());
        o.interruptedAt = ZonedDateTime.now();
        o.offeredTo = null;
        o.actualWaiting = null;
        w.queue.remove(o.id);
    }

    private static MessageAwareSimpleResult<Void> pbx(World w, String phone) {
        refuseIf(phone == null || phone.isEmpty(), ErrorMessageEnum.NO_CALL);
        refuseIf(w.me().phone == null, ErrorMessageEnum.DRIVER_NO_PHONE);
        return ok(null);
    }

    // ---- account, taxi service, vehicle, shift ----

    private static VopPrivacyPolicyResponseDto terms(World w) {
        ServiceKeyDto map = ServiceKeyDto.builder()
                .id(1L)
                .type(ServiceKeyEnum.Type.MAP)
                .active(true)
                .systemType(ServiceKeyEnum.System.DRIVER)
                .serviceName(ServiceKeyEnum.ServiceName.TX_OSM)
                .build();
        return new VopPrivacyPolicyResponseDto(w.me().termsAccepted, w.geocodeKey, map);
    }

    private static AvailableTaxiserviceForPickerDto taxiPicker(World w) {
        World.Taxi active = w.taxi();
        return new AvailableTaxiserviceForPickerDto(
                active == null ? null : JSON.convertValue(active, TaxiserviceForPickerDto.class),
                w.me().taxiserviceIds.stream().map(id -> JSON.convertValue(w.taxi(id), TaxiserviceForPickerDto.class)).collect(Collectors.toList()));
    }

    private static AvailableTaxiserviceForPickerDto changeTaxi(World w, DriverChangeTaxiserviceDto dto) {
        if (!w.me().taxiserviceIds.contains(dto.getTaxiserviceId())) {
            throw new StubServer.HttpError(404, "driver is not in taxi service " + dto.getTaxiserviceId());
        }
        if (w.me().workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE) {
            throw new StubServer.HttpError(409, "the shift is open");
        }
        w.me().taxiserviceId = dto.getTaxiserviceId();
        w.worklogRequests.replaceAll((type, status) -> WorklogEnum.RequestStatus.DONE);
        return taxiPicker(w);
    }

    private static AvailableVehicleForPickerDto vehiclePicker(World w) {
        UserDto.Vehicle active = w.vehicle(w.me().vehicleId);
        return new AvailableVehicleForPickerDto(
                active == null ? null : JSON.convertValue(active, VehicleForPickerDto.class),
                w.vehicles.stream().map(v -> JSON.convertValue(v, VehicleForPickerDto.class)).collect(Collectors.toList()));
    }

    /** Checks the mileage against the vehicle's (when the taxi service validates it) and keeps it. */
    private static void mileage(World.Taxi t, UserDto.Vehicle v, Double mileages) {
        refuseIf(Boolean.TRUE.equals(t.validateMileages) && (mileages == null || mileages < v.getMileages()),
                ErrorMessageEnum.MILEAGES_BAD_RANGE);
        if (mileages != null) {
            v.setMileages(mileages);
        }
    }

    private static MessageAwareSimpleResult<UserDto> startWork(World w, DriverStartWorkDto dto) {
        World.Taxi t = taxi(w);
        refuseIf(w.me().workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE, ErrorMessageEnum.WORKLOG_ALREADY_EXISTS);
        UserDto.Vehicle v = w.vehicle(dto.getVehicleId());
        refuseIf(v == null, ErrorMessageEnum.NOT_FOUND);
        mileage(t, v, dto.getMileages());
        w.me().vehicleId = v.getId();
        w.me().latitude = dto.getLatitude();
        w.me().longitude = dto.getLongitude();
        w.me().workStatus = DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE;
        return ok(w.user());
    }

    /** ONLINE → ON_BREAK; bare UserDto, so a refusal is HTTP 409. */
    private static UserDto goBreak(World w) {
        if (w.taxi() == null || w.me().workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE) {
            throw new StubServer.HttpError(409, "driver is not online");
        }
        if (w.approval()) {
            throw new StubServer.HttpError(409, "a break needs the dispatcher's approval");
        }
        if (!w.queue.isEmpty()) {
            throw new StubServer.HttpError(409, "driver has orders");
        }
        w.me().workStatus = DriverEnum.TaxiserviceDriverWorkStatusEnum.ON_BREAK;
        return w.user();
    }

    /** ON_BREAK → ONLINE; bare UserDto, so a refusal is HTTP 409. */
    private static UserDto goOnline(World w) {
        if (w.taxi() == null || w.me().workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.ON_BREAK) {
            throw new StubServer.HttpError(409, "driver is not on a break");
        }
        w.me().workStatus = DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE;
        w.worklogRequests.put(WorklogEnum.Status.ON_BREAK, WorklogEnum.RequestStatus.DONE);
        return w.user();
    }

    private static MessageAwareSimpleResult<UserDto> finishWork(World w, DriverFinishWorkDto dto) {
        World.Taxi t = taxi(w);
        refuseIf(w.me().workStatus == DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE, ErrorMessageEnum.NO_ACTIVE_WORKLOG);
        refuseIf(w.approval() && w.worklogRequests.get(WorklogEnum.Status.OFFLINE) != WorklogEnum.RequestStatus.CONFIRMED,
                ErrorMessageEnum.NO_EXISTS_WORKLOG_REQUEST);
        refuseIf(!w.queue.isEmpty(), ErrorMessageEnum.DRIVER_HAS_ORDER);
        UserDto.Vehicle v = w.vehicle(w.me().vehicleId);
        if (v != null) {
            mileage(t, v, dto.getMileages());
        }
        w.me().workStatus = DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE;
        w.worklogRequests.replaceAll((type, status) -> WorklogEnum.RequestStatus.DONE);
        return ok(w.user());
    }

    private static Object requestWorklog(World w, WorklogEnum.Status type) {
        if (type != WorklogEnum.Status.ON_BREAK && type != WorklogEnum.Status.OFFLINE) {
            throw new StubServer.HttpError(400, "type must be ON_BREAK or OFFLINE");
        }
        refuseIf(!w.approval(), ErrorMessageEnum.NOT_SET_UP);
        DriverEnum.TaxiserviceDriverWorkStatusEnum status = w.me().workStatus;
        refuseIf(status != DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE
                && !(type == WorklogEnum.Status.OFFLINE && status == DriverEnum.TaxiserviceDriverWorkStatusEnum.ON_BREAK),
                ErrorMessageEnum.NO_ACTIVE_WORKLOG);
        refuseIf(w.worklogRequests.get(type) == WorklogEnum.RequestStatus.NEW, ErrorMessageEnum.ALREADY_EXISTS_WORKLOG_REQUEST);
        w.worklogRequests.put(type, WorklogEnum.RequestStatus.NEW);
        return w.approvals();
    }

    // ---- current orders ----

    private static MessageAwareSimpleResult<UserDto> accept(World w, UUID id) {
        World.Order o = id == null ? null : w.order(id);
        refuseIf(o == null || !w.me().id.equals(o.offeredTo), ErrorMessageEnum.NOT_FOUND);
        refuseIf(o.status != OrderEnum.Status.PENDING, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        refuseIf(w.me().workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE, ErrorMessageEnum.DRIVER_NOT_IN_TAXISERVICE_OR_INACTIVE);
        o.status = OrderEnum.Status.ACCEPTED;
        o.driverId = w.me().id;
        o.offeredTo = null;
        o.acceptedAt = ZonedDateTime.now();
        w.queue.add(o.id);
        return ok(w.user());
    }

    /**
     * ACCEPTED → WAITING → IN_PROGRESS (the board point is passed), then each call passes the
     * next ACTIVE waypoint; passing the destination makes the order FINISHED.
     */
    private static MessageAwareSimpleResult<UserDto> goNextStatus(World w, OrderGoNextStatusDto dto) {
        World.Order o = mine(w, dto.getOrderId());
        refuseIf(!w.queue.get(0).equals(o.id), ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        if (dto.getActualPositionDto() != null) {
            position(w, dto.getActualPositionDto());
        }
        ZonedDateTime now = ZonedDateTime.now();
        switch (o.status) {
            case ACCEPTED:
                refuseIf(o.waypointList.stream().noneMatch(p -> p.getType() == WaypointEnum.TypeEnum.BOARD), ErrorMessageEnum.ORDER_IN_BAD_STATUS);
                o.status = OrderEnum.Status.WAITING;
                o.waitingAt = now;
                break;
            case WAITING:
                o.waypointList.stream().filter(p -> p.getType() == WaypointEnum.TypeEnum.BOARD)
                        .forEach(p -> p.setStatus(WaypointEnum.StatusEnum.COMPLETED));
                o.status = OrderEnum.Status.IN_PROGRESS;
                o.progressAt = now;
                break;
            case IN_PROGRESS:
                refuseIf(o.actualWaiting != null, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
                WaypointDto next = o.waypointList.stream()
                        .filter(p -> p.getStatus() == WaypointEnum.StatusEnum.ACTIVE)
                        .min(Comparator.comparing(WaypointDto::getOrdering)).orElse(null);
                if (next != null) {
                    next.setStatus(WaypointEnum.StatusEnum.COMPLETED);
                }
                if (next == null || next.getType() == WaypointEnum.TypeEnum.DESTINATION) {
                    o.status = OrderEnum.Status.FINISHED;
                    o.finishedAt = now;
                    o.distance = World.routeMeters(o.waypointList);
                    o.time = (int) Duration.between(o.progressAt, now).getSeconds();
                }
                break;
            default:
                throw new StubServer.Refused(ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        }
        return ok(w.user());
    }

    /** Starts waiting (data: the running waiting) or stops it (data: null). */
    private static MessageAwareSimpleResult<WaitingDto> toggleWaiting(World w, UUID id) {
        World.Order o = mine(w, id);
        refuseIf(!Boolean.TRUE.equals(taxi(w).allowWaiting), ErrorMessageEnum.NOT_SET_UP);
        refuseIf(o.status != OrderEnum.Status.IN_PROGRESS, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        if (o.actualWaiting == null) {
            o.actualWaiting = new WaitingDto(w.nextId(), WaitingEnum.Status.STARTED, ZonedDateTime.now(), null, null);
            return ok(w.detail(o).getActualWaiting());
        }
        o.waitingSeconds = World.waitingSeconds(o);
        o.actualWaiting = null;
        return ok(null);
    }

    /** Aborts the order (it is cancelled) or returns it to the dispatch (it is PENDING again). */
    private static MessageAwareSimpleResult<UserDto> abort(World w, boolean returnOrder, OrderAbortDto dto) {
        World.Order o = mine(w, dto.getOrderId());
        refuseIf(o.status == OrderEnum.Status.FINISHED, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        o.abortedReason = dto.getAbortedReason();
        o.abortNote = dto.getAbortNote();
        if (returnOrder) {
            refuseIf(o.status == OrderEnum.Status.IN_PROGRESS, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
            o.status = OrderEnum.Status.PENDING;
            o.driverId = null;
            o.acceptedAt = null;
            o.waitingAt = null;
            w.queue.remove(o.id);
        } else {
            cancel(w, o);
        }
        return ok(w.user());
    }

    private static MessageAwareSimpleResult<UserDto> orderToEnd(World w, UUID id) {
        World.Order o = mine(w, id);
        refuseIf(!taxi(w).reorderOrders, ErrorMessageEnum.FORBIDDEN);
        refuseIf(o.status != OrderEnum.Status.ACCEPTED, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        w.queue.remove(o.id);
        w.queue.add(o.id);
        return ok(w.user());
    }

    private static MessageAwareSimpleResult<UserDto> moveToDriver(World w, OrderMoveToDriverDto dto) {
        World.Order o = mine(w, dto.getOrderId());
        refuseIf(!taxi(w).allowOrderMove, ErrorMessageEnum.FORBIDDEN);
        refuseIf(o.status != OrderEnum.Status.ACCEPTED, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        World.OtherDriver d = w.otherDriver(dto.getDriverId());
        refuseIf(d == null, ErrorMessageEnum.NOT_FOUND);
        o.driverId = d.id;
        o.abortNote = dto.getAbortNote();
        w.queue.remove(o.id);
        return ok(w.user());
    }

    /** Replaces the route: first point = board, last = destination, kept statuses, new orderings. */
    private static MessageAwareSimpleResult<UserDto> updateWaypoints(World w, UUID id, List<UpdateWaypointDto> points) {
        World.Order o = mine(w, id);
        refuseIf(o.status != OrderEnum.Status.WAITING && o.status != OrderEnum.Status.IN_PROGRESS, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        if (points.size() < 2 || points.stream().anyMatch(p -> p.getLatitude() == null || p.getLongitude() == null)) {
            throw new StubServer.HttpError(400, "at least 2 points, each with coordinates");
        }
        refuseIf(points.size() > 6, ErrorMessageEnum.TOO_LONG);
        List<WaypointDto> route = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            UpdateWaypointDto p = points.get(i);
            WaypointEnum.TypeEnum type = i == 0 ? WaypointEnum.TypeEnum.BOARD
                    : i == points.size() - 1 ? WaypointEnum.TypeEnum.DESTINATION : WaypointEnum.TypeEnum.TRANSIT;
            WaypointDto wp = World.waypoint(w.nextId(), i + 1, type, p.getLatitude(), p.getLongitude(), p.getAddress());
            wp.setStatus(p.getStatus() == null ? WaypointEnum.StatusEnum.ACTIVE : p.getStatus());
            route.add(wp);
        }
        refuseIf(o.status == OrderEnum.Status.IN_PROGRESS && route.stream().noneMatch(p -> p.getStatus() == WaypointEnum.StatusEnum.ACTIVE),
                ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        o.waypointList = route;
        o.estimatedPriceTotal = w.estimate(route);
        return ok(w.user());
    }

    /**
     * A street order: one order per requested time (or one without). ACCEPT (and DRIVE) puts it
     * on the driver's list as ACCEPTED, NEW leaves it to the dispatch (PENDING, or PLANNED when
     * timed).
     */
    private static MessageAwareSimpleResult<UserDto> streetOrder(World w, CreateStreetOrder dto) {
        World.Taxi t = taxi(w);
        refuseIf(!Boolean.TRUE.equals(t.allowStreetOrder), ErrorMessageEnum.FORBIDDEN);
        List<CreateStreetOrder.CreateWaypointDto> points = new ArrayList<>();
        points.add(dto.getBoardWaypoint());
        if (dto.getWaypoints() != null) {
            points.addAll(dto.getWaypoints());
        }
        points.add(dto.getDestWaypoint());
        if (points.stream().anyMatch(p -> p == null || p.getLatitude() == null || p.getLongitude() == null)) {
            throw new StubServer.HttpError(400, "board and destination with coordinates needed");
        }
        refuseIf(points.size() > 4, ErrorMessageEnum.TOO_LONG);
        ZonedDateTime now = ZonedDateTime.now();
        List<ZonedDateTime> times = dto.getDateTimes() == null ? new ArrayList<>() : dto.getDateTimes();
        refuseIf(dto.getType() == OrderEnum.Type.TIME && times.isEmpty(), ErrorMessageEnum.PRESENDTIME_BEFORE_NOW);
        refuseIf(times.stream().anyMatch(time -> time.isBefore(now)), ErrorMessageEnum.PRESENDTIME_BEFORE_NOW);
        boolean accept = dto.getStreetType() != OrderEnum.StreetType.NEW;
        refuseIf(accept && w.me().workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE,
                ErrorMessageEnum.DRIVER_NOT_IN_TAXISERVICE_OR_INACTIVE);
        if (times.isEmpty()) {
            times = Collections.singletonList(null);
        }
        for (ZonedDateTime time : times) {
            World.Order o = new World.Order();
            o.id = UUID.randomUUID();
            o.taxiserviceId = t.id;
            o.type = dto.getType() == null ? OrderEnum.Type.STREET : dto.getType();
            o.service = OrderEnum.Service.PERSONAL;
            o.paymentType = PaymentEnum.Type.CASH;
            o.source = OrderEnum.Source.DRIVER_ANDROID;
            o.createdAt = now;
            o.requestedTime = time;
            o.note = dto.getNote();
            o.filter = dto.getFilter() == null ? FilterDto.withDefaults() : dto.getFilter();
            o.clientPhone = dto.getClientPhone();
            o.createdByFirstName = w.me().firstName;
            o.createdByLastName = w.me().lastName;
            for (int i = 0; i < points.size(); i++) {
                WaypointEnum.TypeEnum type = i == 0 ? WaypointEnum.TypeEnum.BOARD
                        : i == points.size() - 1 ? WaypointEnum.TypeEnum.DESTINATION : WaypointEnum.TypeEnum.TRANSIT;
                CreateStreetOrder.CreateWaypointDto p = points.get(i);
                o.waypointList.add(World.waypoint(w.nextId(), i + 1, type, p.getLatitude(), p.getLongitude(), p.getAddress()));
            }
            o.showAllAddresses = true;
            o.estimatedPriceTotal = w.estimate(o.waypointList);
            if (accept) {
                o.status = OrderEnum.Status.ACCEPTED;
                o.driverId = w.me().id;
                o.acceptedAt = now;
                w.queue.add(o.id);
            } else {
                o.status = time == null ? OrderEnum.Status.PENDING : OrderEnum.Status.PLANNED;
            }
            w.orders.add(o);
        }
        return ok(w.user());
    }

    // ---- payment ----

    /** The payment screen's data, computed from the finished order and the price list. */
    static PaymentDetailDto payment(World w, World.Order o) {
        World.Taxi t = w.taxi(o.taxiserviceId);
        World.Pricelist p = t.pricelist;
        int scale = World.round(p);
        TaxiserviceSettingsEnum.ReceiptEdit edit = t.receiptEdit == null ? TaxiserviceSettingsEnum.ReceiptEdit.NONE : t.receiptEdit;
        boolean editDrive = EnumSet.of(TaxiserviceSettingsEnum.ReceiptEdit.DRIVE, TaxiserviceSettingsEnum.ReceiptEdit.DRIVE_EXTRA,
                TaxiserviceSettingsEnum.ReceiptEdit.ALL).contains(edit);
        boolean editExtra = EnumSet.of(TaxiserviceSettingsEnum.ReceiptEdit.EXTRA, TaxiserviceSettingsEnum.ReceiptEdit.DRIVE_EXTRA,
                TaxiserviceSettingsEnum.ReceiptEdit.ALL).contains(edit);

        BigDecimal priceDrive = World.drivePrice(p, o.distance, o.time);
        BigDecimal journey = p.priceStart.add(priceDrive).setScale(scale, RoundingMode.HALF_UP);
        int waitingSeconds = World.waitingSeconds(o);
        BigDecimal waiting = p.pricePerWaitingMinute.multiply(BigDecimal.valueOf(waitingSeconds / 60.0)).setScale(scale, RoundingMode.HALF_UP);

        PaymentDetailDto.OrderItem journeyItem = PaymentDetailDto.OrderItem.builder()
                .id(w.nextId()).active(true).name("Jazda").type("JOURNEY").unitPrice(p.pricePerKm)
                .quantity(o.distance / 1000.0).unit(PriceExtraEnum.Unit.KM).price(journey).priceBase(journey)
                .operation(PriceExtraEnum.Operation.NONE).editable(editDrive).build();
        PaymentDetailDto.OrderItem waitingItem = PaymentDetailDto.OrderItem.builder()
                .id(w.nextId()).active(true).name("Čakanie").type("WAITING").unitPrice(p.pricePerWaitingMinute)
                .quantity(waitingSeconds / 60.0).unit(PriceExtraEnum.Unit.MIN).price(waiting).priceBase(waiting)
                .operation(PriceExtraEnum.Operation.NONE).editable(edit == TaxiserviceSettingsEnum.ReceiptEdit.ALL).build();

        List<PaymentDetailDto.PriceExtra> extras = new ArrayList<>();
        for (PaymentDetailDto.PriceExtra e : p.priceExtraList) {
            PaymentDetailDto.PriceExtra copy = JSON.convertValue(e, PaymentDetailDto.PriceExtra.class);
            copy.setEditable(e.isEditable() && editExtra);
            extras.add(copy);
        }
        List<PaymentDetailDto.OrderItem> items = new ArrayList<>();
        for (PaymentDetailDto.PriceExtra e : extras) {
            if (e.isActive() && e.isAutomatic()) {
                items.add(PaymentDetailDto.OrderItem.builder()
                        .id(w.nextId()).priceExtraId(e.getId()).active(true).name(e.getName()).type(e.getType())
                        .price(extraPrice(e.getOperation(), e.getPrice(), journey, priceDrive, o.time, o.distance))
                        .priceBase(e.getPrice()).operation(e.getOperation()).occurenceLimit(e.getOccurenceLimit())
                        .editable(e.isEditable()).build());
            }
        }
        BigDecimal extra = items.stream().map(PaymentDetailDto.OrderItem::getPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal discount = (o.priceDiscount == null ? BigDecimal.ZERO : o.priceDiscount).setScale(scale, RoundingMode.HALF_UP);
        BigDecimal total = BigDecimal.ZERO.max(journey.add(waiting).add(extra).subtract(discount)).setScale(scale, RoundingMode.HALF_UP);

        PaymentDetailDto d = new PaymentDetailDto();
        d.setId(o.id);
        d.setStatus(o.status);
        d.setType(o.type);
        d.setService(o.service);
        d.setPaymentType(o.paymentType);
        d.setSource(o.source);
        d.setTime(o.time);
        d.setDistance(o.distance);
        d.setPriceExtra(extra);
        d.setPriceDiscount(discount);
        d.setPriceStart(p.priceStart);
        d.setPriceDrive(priceDrive);
        d.setPriceTotal(total);
        d.setClientAccountList(p.clientAccountList);
        d.setBrokerAccountList(p.brokerAccountList);
        d.setPaymentOptionList(p.paymentOptionList);
        d.setPriceExtraList(extras);
        d.setOrderItemList(items);
        d.setPriceJourneyItem(journeyItem);
        d.setPriceWaitingItem(waitingItem);
        d.setPricelistId(p.id);
        d.setPriceRound(scale);
        d.setCurrency(p.currency);
        d.setCurrencySymbol(p.currencySymbol);
        return d;
    }

    /** An extra's price by its operation, the way the payment screen prices it. */
    private static BigDecimal extraPrice(PriceExtraEnum.Operation op, BigDecimal price, BigDecimal journey, BigDecimal drive, int seconds, int meters) {
        BigDecimal percent = price.divide(new BigDecimal(100));
        switch (op) {
            case NONE:
                return BigDecimal.ZERO;
            case PERC_PRICE_DRIVE:
                return percent.multiply(drive).setScale(2, RoundingMode.HALF_UP);
            case PERC_PRICE_JOURNEY:
                return percent.multiply(journey).setScale(2, RoundingMode.HALF_UP);
            case DRIVE_TIME:
                return price.multiply(BigDecimal.valueOf(seconds / 60.0)).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
            case DRIVE_DISTANCE:
                return price.multiply(BigDecimal.valueOf(meters / 1000.0)).setScale(2, RoundingMode.HALF_UP);
            default:
                return price;
        }
    }

    /** Books the payment as sent back by the app: the order is CHARGED and goes to the history. */
    private static MessageAwareSimpleResult<UserDto> finalizeOrder(World w, FinalizeOrderDto dto) {
        PaymentDetailDto pd = dto.getPaymentDetailDto();
        if (pd == null || pd.getId() == null) {
            throw new StubServer.HttpError(400, "paymentDetailDto.id needed");
        }
        World.Order o = mine(w, pd.getId());
        refuseIf(o.status != OrderEnum.Status.FINISHED, ErrorMessageEnum.ORDER_IN_BAD_STATUS);
        refuseIf(pd.getOrderItemList() == null || pd.getPriceJourneyItem() == null, ErrorMessageEnum.NOT_SET_UP);
        o.priceJourney = price(pd.getPriceJourneyItem());
        o.priceWaiting = price(pd.getPriceWaitingItem());
        o.priceExtra = pd.getOrderItemList().stream().map(DriverApi::price).reduce(BigDecimal.ZERO, BigDecimal::add);
        o.priceDiscount = pd.getPriceDiscount() == null ? BigDecimal.ZERO : pd.getPriceDiscount();
        o.finalPriceTotal = pd.getPriceTotal() != null ? pd.getPriceTotal()
                : BigDecimal.ZERO.max(o.priceJourney.add(o.priceWaiting).add(o.priceExtra).subtract(o.priceDiscount));
        if (pd.getPaymentType() != null) {
            o.paymentType = pd.getPaymentType();
        }
        o.clientRate = (short) Math.round(dto.getClientRating());
        o.status = OrderEnum.Status.CHARGED;
        w.queue.remove(o.id);
        return ok(w.user());
    }

    private static BigDecimal price(PaymentDetailDto.OrderItem item) {
        return item == null || item.getPrice() == null ? BigDecimal.ZERO : item.getPrice();
    }

    // ---- order list, history, report ----

    private static OrderListDto orderListRow(World w, World.Order o) {
        OrderListDto d = withTaxi(w, o, JSON.convertValue(o, OrderListDto.class));
        if (w.me().id.equals(o.driverId)) {
            d.setDriverFirstName(w.me().firstName);
            d.setDriverLastName(w.me().lastName);
        } else {
            w.drivers.stream().filter(x -> x.id.equals(o.driverId)).findFirst().ifPresent(x -> {
                d.setDriverFirstName(x.firstName);
                d.setDriverLastName(x.lastName);
            });
        }
        return d;
    }

    /** Sets the taxi service's showPrice on an order DTO that has one. */
    private static <T> T withTaxi(World w, World.Order o, T dto) {
        TaxiserviceSettingsEnum.ShowPrice showPrice = w.taxi(o.taxiserviceId).showPrice;
        if (dto instanceof OrderListDto) {
            ((OrderListDto) dto).setShowPrice(showPrice);
        } else if (dto instanceof OrderHistoryDto) {
            ((OrderHistoryDto) dto).setShowPrice(showPrice);
        } else if (dto instanceof OrderHistoryDetailDto) {
            ((OrderHistoryDetailDto) dto).setShowPrice(showPrice);
        }
        return dto;
    }

    private static OrderHistoryDetailDto historyDetail(World w, UUID id) {
        World.Order o = w.history().stream().filter(x -> x.id.equals(id)).findFirst()
                .orElseThrow(() -> new StubServer.HttpError(404, "no order " + id + " in the history"));
        OrderHistoryDetailDto d = withTaxi(w, o, JSON.convertValue(o, OrderHistoryDetailDto.class));
        World.Pricelist p = w.taxi(o.taxiserviceId).pricelist;
        d.setCurrency(p.currency);
        d.setFinalDistance(o.distance == null ? null : o.distance / 1000.0);
        d.setFinalTime(o.time);
        d.setWaitingTime(o.waitingSeconds);
        d.setFinalDrivePrice(o.priceJourney == null ? null : o.priceJourney.doubleValue());
        d.setFinalWaitingPrice(o.priceWaiting == null ? null : o.priceWaiting.doubleValue());
        d.setFinalPrice(o.finalPriceTotal == null ? null : o.finalPriceTotal.doubleValue());
        d.setInterruptedFor(o.abortedReason == null ? null : o.abortedReason.name());
        return d;
    }

    /** Sums the paid orders of the history that finished within [from, to]. */
    private static DriverReceiptReportDto receipt(World w, ZonedDateTime from, ZonedDateTime to) {
        List<World.Order> paid = w.history().stream()
                .filter(o -> World.PAID.contains(o.status) && o.finishedAt != null)
                .filter(o -> (from == null || !o.finishedAt.isBefore(from)) && (to == null || !o.finishedAt.isAfter(to)))
                .collect(Collectors.toList());
        return new DriverReceiptReportDto(paid.size(),
                sum(paid, o -> o.priceWaiting), sum(paid, o -> o.priceJourney), sum(paid, o -> o.priceExtra),
                sum(paid, o -> o.priceDiscount), sum(paid, o -> o.finalPriceTotal));
    }

    private static BigDecimal sum(List<World.Order> orders, java.util.function.Function<World.Order, BigDecimal> field) {
        return orders.stream().map(field).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // ---- call log, clients ----

    /** All calls (ALL) or the driver's own (OWN), newest first; none when the setting is NONE. */
    private static List<CallLogDto> callLog(World w) {
        World.Taxi t = w.taxi();
        if (t == null || t.showDriverCalllog == null || t.showDriverCalllog == TaxiserviceSettingsEnum.ShowDriverCalllog.NONE) {
            return new ArrayList<>();
        }
        w.callLog.forEach(e -> e.setMine(w.me().id.equals(e.getDriverId())));
        return w.callLog.stream()
                .filter(e -> t.showDriverCalllog == TaxiserviceSettingsEnum.ShowDriverCalllog.ALL || e.isMine())
                .sorted(Comparator.comparing(CallLogDto::getCreatedAt, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
    }

    /** The client on the line: the caller of the newest CALL entry of the call log. */
    private static String caller(World w) {
        return w.callLog.stream()
                .filter(e -> e.getStatus() == CallLogEnum.Status.CALL && e.getCallerPhone() != null)
                .max(Comparator.comparing(CallLogDto::getCreatedAt))
                .map(CallLogDto::getCallerPhone)
                .orElseThrow(() -> new StubServer.Refused(ErrorMessageEnum.NO_CALL));
    }

    /** The client's recent board and destination addresses, newest order first, each once. */
    private static List<DriverClientDto.Waypoint> lastWaypoints(World w, String phone) {
        Map<String, DriverClientDto.Waypoint> byAddress = new LinkedHashMap<>();
        w.orders.stream()
                .filter(o -> phone != null && phone.equals(o.clientPhone))
                .sorted(Comparator.comparing((World.Order o) -> o.createdAt, Comparator.nullsLast(Comparator.reverseOrder())))
                .flatMap(o -> o.waypointList.stream())
                .filter(p -> p.getType() == WaypointEnum.TypeEnum.BOARD || p.getType() == WaypointEnum.TypeEnum.DESTINATION)
                .forEach(p -> byAddress.putIfAbsent(p.getAddress(),
                        new DriverClientDto.Waypoint(p.getLatitude(), p.getLongitude(), p.getAddress(), p.getType())));
        return byAddress.values().stream().limit(5).collect(Collectors.toList());
    }

    // ---- reference data, positions ----

    /** The seeded places whose name or address contains the query (case and accents ignored). */
    private static List<PlaceDto> places(World w, String query) {
        if (query == null || query.isBlank()) {
            return new ArrayList<>();
        }
        String q = fold(query.trim());
        return w.places.stream()
                .filter(p -> !Boolean.FALSE.equals(p.getActive()))
                .filter(p -> fold(String.join(" ", Objects.toString(p.getDisplayName(), ""), Objects.toString(p.getAmenityName(), ""),
                        Objects.toString(p.getRoad(), ""), Objects.toString(p.getCity(), ""))).contains(q))
                .limit(10)
                .collect(Collectors.toList());
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** Whether the other driver has an open order. */
    private static boolean busy(World w, Long driverId) {
        return w.orders.stream().anyMatch(o -> driverId.equals(o.driverId)
                && EnumSet.of(OrderEnum.Status.ACCEPTED, OrderEnum.Status.WAITING, OrderEnum.Status.IN_PROGRESS).contains(o.status));
    }

    private static List<World.OtherDriver> colleagues(World w) {
        World.Taxi t = w.taxi();
        return t == null ? new ArrayList<>() : w.drivers.stream().filter(d -> t.id.equals(d.taxiserviceId)).collect(Collectors.toList());
    }

    /** The online colleagues and how many orders each has. */
    private static List<DriverMoveOrderDto> driversToMove(World w) {
        return colleagues(w).stream()
                .filter(d -> d.workStatus == DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE)
                .map(d -> {
                    DriverMoveOrderDto m = new DriverMoveOrderDto();
                    m.setId(d.id);
                    m.setInternalName(d.internalName);
                    m.setFirstName(d.firstName);
                    m.setLastName(d.lastName);
                    m.setWorkStatus(d.workStatus);
                    m.setOrderCount(w.orders.stream().filter(o -> d.id.equals(o.driverId) && World.OPEN.contains(o.status)).count());
                    return m;
                })
                .collect(Collectors.toList());
    }

    /** The colleagues at work, with their positions and flags. */
    private static List<DriverMarkerDto> markers(World w) {
        return colleagues(w).stream()
                .filter(d -> d.workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE)
                .map(d -> new DriverMarkerDto(d.id, d.internalName, d.vehicleInternalName, d.latitude, d.longitude,
                        busy(w, d.id), d.workStatus != DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE, d.delayed))
                .collect(Collectors.toList());
    }

    private static void position(World w, DriverActualPositionDto dto) {
        if (dto.getLatitude() != null && dto.getLongitude() != null) {
            w.me().latitude = dto.getLatitude();
            w.me().longitude = dto.getLongitude();
        }
    }

    /**
     * Planned orders due within 5, 15 and 30 minutes; the wait for the nearest free colleague
     * (or, without a board point, the average wait of the history); the wait from the given
     * driver point to the board point.
     */
    private static TaxiserviceStatusInfo statusInfo(World w, Double dLat, Double dLon, Double bLat, Double bLon) {
        ZonedDateTime now = ZonedDateTime.now();
        List<World.Order> due = w.taxiOrders().stream()
                .filter(o -> (o.status == OrderEnum.Status.PLANNED || o.status == OrderEnum.Status.PENDING)
                        && o.requestedTime != null && !o.requestedTime.isBefore(now))
                .collect(Collectors.toList());
        TaxiserviceStatusInfo info = new TaxiserviceStatusInfo();
        info.setPlanningInfo(info.new TaxiservicePlanningInfo(dueWithin(due, now, 5), dueWithin(due, now, 15), dueWithin(due, now, 30)));
        if (bLat != null && bLon != null) {
            info.setAvgWaitingTime(colleagues(w).stream()
                    .filter(d -> d.workStatus == DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE && !busy(w, d.id))
                    .map(d -> minutes(World.meters(d.latitude, d.longitude, bLat, bLon)))
                    .min(Integer::compare).orElse(null));
            if (dLat != null && dLon != null) {
                info.setAvgWaitingTimeMy(minutes(World.meters(dLat, dLon, bLat, bLon)));
            }
        }
        if (info.getAvgWaitingTime() == null) {
            info.setAvgWaitingTime((int) Math.round(w.history().stream()
                    .filter(o -> o.acceptedAt != null && o.waitingAt != null)
                    .mapToLong(o -> Duration.between(o.acceptedAt, o.waitingAt).toMinutes())
                    .average().orElse(0)));
        }
        return info;
    }

    private static int dueWithin(List<World.Order> due, ZonedDateTime now, int minutes) {
        return (int) due.stream().filter(o -> !o.requestedTime.isAfter(now.plusMinutes(minutes))).count();
    }

    private static int minutes(double meters) {
        return (int) Math.ceil(meters / World.SPEED / 60);
    }
}
