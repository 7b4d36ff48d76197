/*
 * Stub backend for the app's runs and tests: the dispatcher's side, where the app's pushes come
 * from. Each action changes the driver's data and gives the push's data map, in the form
 * MyFirebaseMessagingService parses, to deliver through the messaging stand-in.
 */
package stubserver;

import static stubserver.StubServer.JSON;
import static stubserver.StubServer.route;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.enums.FcmMessageTypeEnum;
import com.renlelix.taxximodriverv2.enums.MessageEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.UserClientEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.enums.WorklogEnum;
import com.renlelix.taxximodriverv2.model.dto.PlaceDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessagePublicDto;
import com.renlelix.taxximodriverv2.model.dto.order.FilterDto;
import com.renlelix.taxximodriverv2.model.dto.order.NewOrderDto;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The dispatcher's actions as a Java API (the methods return the push data map and queue
 * nothing) and over HTTP under /dispatcher/ (the answer is the data map, which is also queued
 * for the driver; takePushes drains that queue).
 */
public final class Dispatcher {

    /** Push data maps put pushes' values as strings; times go out as ISO text. */
    private static final ObjectMapper PUSH = JSON.copy().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** Pushes queued by the HTTP side, per driver e-mail. */
    static final Map<String, List<Map<String, String>>> QUEUES = new HashMap<>();

    private Dispatcher() {
    }

    static void register() {
        route("POST", "/dispatcher/new-order", false, c -> queued(c.query("driver"), () -> newOrder(c.query("driver"),
                c.query("type") == null ? OrderEnum.Type.INSTANT : OrderEnum.Type.valueOf(c.query("type")),
                c.query("source") == null ? OrderEnum.Source.DISPATCH_TAXISERVICE : OrderEnum.Source.valueOf(c.query("source")))));
        route("POST", "/dispatcher/worklog-decision", false, c -> queued(c.query("driver"), () -> decideWorklog(c.query("driver"),
                WorklogEnum.Status.valueOf(required(c.query("type"), "type")), Boolean.parseBoolean(required(c.query("confirm"), "confirm")))));
        route("POST", "/dispatcher/message/public", false, c -> queued(c.query("driver"),
                () -> publicMessage(c.query("driver"), required(c.query("text"), "text"))));
        route("POST", "/dispatcher/message/dispatcher", false, c -> queued(c.query("driver"),
                () -> dispatcherMessage(c.query("driver"), required(c.query("text"), "text"))));
        route("POST", "/dispatcher/message/order", false, c -> queued(c.query("driver"),
                () -> orderMessage(c.query("driver"), uuid(c.query("orderId")), required(c.query("text"), "text"))));
        route("POST", "/dispatcher/client-abort", false, c -> queued(c.query("driver"),
                () -> clientAbortOrder(c.query("driver"), uuid(c.query("orderId")))));
        route("POST", "/dispatcher/abort", false, c -> queued(c.query("driver"),
                () -> abortOrder(c.query("driver"), uuid(c.query("orderId")))));
    }

    private interface Action {
        Map<String, String> run();
    }

    /** Runs an HTTP dispatcher action, queues its push for the driver and answers with it. */
    private static Map<String, String> queued(String driver, Action action) {
        required(driver, "driver");
        try {
            Map<String, String> push = action.run();
            QUEUES.computeIfAbsent(driver, d -> new ArrayList<>()).add(push);
            return push;
        } catch (IllegalStateException e) {
            throw new StubServer.HttpError(409, e.getMessage());
        }
    }

    private static String required(String value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("query parameter " + name + " is required");
        }
        return value;
    }

    private static UUID uuid(String value) {
        return value == null ? null : UUID.fromString(value);
    }

    /** Takes (and removes) the pushes queued for the driver by the HTTP side, oldest first. */
    public static List<Map<String, String>> takePushes(String email) {
        synchronized (StubServer.LOCK) {
            List<Map<String, String>> pushes = QUEUES.remove(email);
            return pushes == null ? new ArrayList<>() : pushes;
        }
    }

    /**
     * Turns the dispatcher's approval of breaks and shift ends on or off, in the driver's active
     * taxi service, until the next reset.
     */
    public static void setApprovalWorklog(String email, boolean on) {
        synchronized (StubServer.LOCK) {
            World w = StubServer.world(email);
            if (w.taxi() == null) {
                throw new IllegalStateException(email + " has no active taxi service");
            }
            w.taxi().approvalWorklog = on;
        }
    }

    /** Grants the client a discount on one of the driver's orders, which its payment takes off. */
    public static void setDiscount(String email, UUID orderId, BigDecimal discount) {
        synchronized (StubServer.LOCK) {
            StubServer.world(email).order(orderId).priceDiscount = discount;
        }
    }

    /** Sets the answer of /pub/version (the app is build 106) until the next reset. */
    public static void setVersion(String minimalVersion, boolean force) {
        synchronized (StubServer.LOCK) {
            StubServer.version().setMinimalVersion(minimalVersion);
            StubServer.version().setForce(force);
        }
    }

    /** The feedback messages the driver sent (POST /driver/feedback), oldest first. */
    public static List<String> feedback(String email) {
        synchronized (StubServer.LOCK) {
            return new ArrayList<>(StubServer.world(email).feedback);
        }
    }

    /** Offers the driver a new INSTANT order from the taxi service's dispatch. */
    public static Map<String, String> newOrder(String email) {
        return newOrder(email, OrderEnum.Type.INSTANT, OrderEnum.Source.DISPATCH_TAXISERVICE);
    }

    /**
     * Offers the driver a new order (PENDING, offered to the driver) between two of the seeded
     * places, taken in turn; a TIME order is requested 30 minutes ahead. Push: NEW_ORDER.
     */
    public static Map<String, String> newOrder(String email, OrderEnum.Type type, OrderEnum.Source source) {
        synchronized (StubServer.LOCK) {
            World w = StubServer.world(email);
            World.Taxi t = w.taxi();
            if (t == null) {
                throw new IllegalStateException(email + " has no active taxi service");
            }
            int n = ++w.offers;
            PlaceDto board = w.places.get((2 * n - 2) % w.places.size());
            PlaceDto dest = w.places.get((2 * n - 1) % w.places.size());
            ZonedDateTime now = ZonedDateTime.now();
            World.Order o = new World.Order();
            o.id = UUID.randomUUID();
            o.taxiserviceId = t.id;
            o.offeredTo = w.me().id;
            o.status = OrderEnum.Status.PENDING;
            o.type = type;
            o.service = OrderEnum.Service.PERSONAL;
            o.paymentType = PaymentEnum.Type.CASH;
            o.source = source;
            o.createdAt = now;
            o.requestedTime = type == OrderEnum.Type.TIME ? now.plusMinutes(30) : null;
            o.filter = FilterDto.withDefaults();
            o.waypointList.add(World.waypoint(w.nextId(), 1, WaypointEnum.TypeEnum.BOARD, board.getLatitude(), board.getLongitude(), board.getDisplayName()));
            o.waypointList.add(World.waypoint(w.nextId(), 2, WaypointEnum.TypeEnum.DESTINATION, dest.getLatitude(), dest.getLongitude(), dest.getDisplayName()));
            o.clientNickname = "Zákazník " + n;
            o.clientPhone = String.format("+421911%06d", n);
            o.clientMark = UserClientEnum.Mark.REGULAR;
            o.showAllAddresses = true;
            o.estimatedPriceTotal = w.estimate(o.waypointList);
            o.createdByFirstName = w.dispatcher.firstName;
            o.createdByLastName = w.dispatcher.lastName;
            w.orders.add(o);

            NewOrderDto offer = NewOrderDto.builder()
                    .orderId(o.id)
                    .boardLat(board.getLatitude())
                    .boardLong(board.getLongitude())
                    .boardAddress(board.getDisplayName())
                    .destinationLat(dest.getLatitude())
                    .destinationLong(dest.getLongitude())
                    .destAddress(dest.getDisplayName())
                    .type(type)
                    .note(o.note)
                    .confirmTime(15000)
                    .showAllAddresses(o.showAllAddresses)
                    .requestedTime(o.requestedTime)
                    .realDistance(w.me().latitude == null ? null
                            : (int) Math.round(World.meters(w.me().latitude, w.me().longitude, board.getLatitude(), board.getLongitude())))
                    .clientNickname(o.clientNickname)
                    .clientMark(o.clientMark)
                    .filterAnimal(o.filter.getAnimal())
                    .filterLuggage(o.filter.getLuggage())
                    .filterSpecialTransport(o.filter.getSpecialTransport())
                    .filterChildrenChair(o.filter.getChildrenChair())
                    .filterPaymentTerminal(o.filter.getPaymentTerminal())
                    .filterMaxPerson(o.filter.getMaxPerson())
                    .build();
            return push(FcmMessageTypeEnum.NEW_ORDER, offer);
        }
    }

    /**
     * Confirms or declines the driver's NEW worklog request (type ON_BREAK or OFFLINE); a
     * confirmed break puts the driver ON_BREAK. Push: WORKLOG_REQUEST_{BREAK,OFFLINE}_{CONFIRMED,DECLINED}.
     */
    public static Map<String, String> decideWorklog(String email, WorklogEnum.Status type, boolean confirm) {
        synchronized (StubServer.LOCK) {
            World w = StubServer.world(email);
            if (w.worklogRequests.get(type) != WorklogEnum.RequestStatus.NEW) {
                throw new IllegalStateException(email + " has no NEW " + type + " request");
            }
            w.worklogRequests.put(type, confirm ? WorklogEnum.RequestStatus.CONFIRMED : WorklogEnum.RequestStatus.DECLINED);
            if (confirm && type == WorklogEnum.Status.ON_BREAK) {
                w.me().workStatus = DriverEnum.TaxiserviceDriverWorkStatusEnum.ON_BREAK;
            }
            return push(FcmMessageTypeEnum.valueOf("WORKLOG_REQUEST_" + (type == WorklogEnum.Status.ON_BREAK ? "BREAK" : "OFFLINE")
                    + (confirm ? "_CONFIRMED" : "_DECLINED")), null);
        }
    }

    /** A public notice from the dispatcher. Push: NEW_MESSAGE_PUBLIC with the message. */
    public static Map<String, String> publicMessage(String email, String text) {
        synchronized (StubServer.LOCK) {
            World w = StubServer.world(email);
            MessagePublicDto m = new MessagePublicDto(w.nextId(), text, ZonedDateTime.now(), MessageEnum.FromType.DISPATCHER,
                    w.dispatcher.firstName, w.dispatcher.lastName);
            w.messagesPublic.add(m);
            return push(FcmMessageTypeEnum.NEW_MESSAGE_PUBLIC, m);
        }
    }

    /** A message of the dispatcher to the driver. Push: NEW_MESSAGE_DISPDRIVER with the message. */
    public static Map<String, String> dispatcherMessage(String email, String text) {
        synchronized (StubServer.LOCK) {
            World w = StubServer.world(email);
            MessageDispDriverDto m = w.dispatcherMessage(text, false);
            w.messagesDispatcher.add(m);
            return push(FcmMessageTypeEnum.NEW_MESSAGE_DISPDRIVER, m);
        }
    }

    /**
     * A message of the client in the thread of one of the driver's current orders (null: the
     * active one). Push: NEW_MESSAGE_ORDER with the message.
     */
    public static Map<String, String> orderMessage(String email, UUID orderId, String text) {
        synchronized (StubServer.LOCK) {
            World w = StubServer.world(email);
            World.Order o = currentOrder(w, orderId);
            MessageOrderDto m = new MessageOrderDto(w.nextId(), text, ZonedDateTime.now(), false, o.id,
                    MessageEnum.FromType.CLIENT, o.clientNickname, null);
            o.messages.add(m);
            return push(FcmMessageTypeEnum.NEW_MESSAGE_ORDER, m);
        }
    }

    /** The client cancels one of the driver's orders, current or offered (null: the active one). Push: CLIENT_ABORT_ORDER. */
    public static Map<String, String> clientAbortOrder(String email, UUID orderId) {
        return cancelOrder(email, orderId, FcmMessageTypeEnum.CLIENT_ABORT_ORDER);
    }

    /** The dispatcher cancels one of the driver's orders, current or offered (null: the active one). Push: ABORT_ORDER. */
    public static Map<String, String> abortOrder(String email, UUID orderId) {
        return cancelOrder(email, orderId, FcmMessageTypeEnum.ABORT_ORDER);
    }

    private static Map<String, String> cancelOrder(String email, UUID orderId, FcmMessageTypeEnum type) {
        synchronized (StubServer.LOCK) {
            World w = StubServer.world(email);
            World.Order o = orderId == null ? currentOrder(w, null) : w.order(orderId);
            boolean drivers = o != null && (w.queue.contains(o.id) || (w.me().id.equals(o.offeredTo) && o.status == OrderEnum.Status.PENDING));
            if (!drivers || o.status == OrderEnum.Status.FINISHED) {
                throw new IllegalStateException(email + " has no such order to cancel: " + orderId);
            }
            DriverApi.cancel(w, o);
            return push(type, null);
        }
    }

    private static World.Order currentOrder(World w, UUID orderId) {
        World.Order o = orderId == null ? (w.queue.isEmpty() ? null : w.order(w.queue.get(0))) : w.current(orderId);
        if (o == null) {
            throw new IllegalStateException(w.email + " has no such current order: " + orderId);
        }
        return o;
    }

    /** The data map of a push: fcmMessageType and the DTO's non-null fields as strings. */
    private static Map<String, String> push(FcmMessageTypeEnum type, Object dto) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("fcmMessageType", type.name());
        if (dto != null) {
            Map<?, ?> fields = PUSH.convertValue(dto, Map.class);
            fields.forEach((k, v) -> {
                if (v != null) {
                    data.put(String.valueOf(k), String.valueOf(v));
                }
            });
        }
        return data;
    }
}
