/*
 * Stub backend for the app's runs and tests: one driver's data, seeded from seed.json.
 */
package stubserver;

import static stubserver.StubServer.JSON;

import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.enums.MessageEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.UserClientEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.enums.WorklogEnum;
import com.renlelix.taxximodriverv2.model.dto.CallLogDto;
import com.renlelix.taxximodriverv2.model.dto.LocalityPickerDto;
import com.renlelix.taxximodriverv2.model.dto.PlaceDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessagePublicDto;
import com.renlelix.taxximodriverv2.model.dto.order.FilterDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.PaymentDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaitingDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.model.dto.user.WorklogRequestApprovalDto;
import com.renlelix.taxximodriverv2.utils.GeocodingUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Everything one driver (one bearer token) sees: the seeded taxi services, vehicles, orders,
 * messages and so on, plus the driver's own live state. Public fields are bound from seed.json.
 */
public class World {

    /** Statuses of an order that is still open (in the taxi service's order list). */
    static final Set<OrderEnum.Status> OPEN = EnumSet.of(OrderEnum.Status.NEW, OrderEnum.Status.PLANNED,
            OrderEnum.Status.PENDING, OrderEnum.Status.ACCEPTED, OrderEnum.Status.WAITING, OrderEnum.Status.IN_PROGRESS);
    /** Statuses of a paid order, the ones the receipt report sums. */
    static final Set<OrderEnum.Status> PAID = EnumSet.of(OrderEnum.Status.CHARGED, OrderEnum.Status.SETTLED);
    /** Speed used for every duration estimate: 30 km/h in m/s. */
    static final double SPEED = 30 / 3.6;

    /** The signed-in driver: seeded defaults, then live state. */
    public static class Me {
        public Long id;
        public String firstName;
        public String lastName;
        public String phone;
        public List<String> roleList;
        public boolean switchEnvironmentApp;
        public List<Long> taxiserviceIds;
        public Long taxiserviceId;
        public Long vehicleId;
        public DriverEnum.TaxiserviceDriverWorkStatusEnum workStatus;
        public boolean silence;
        public boolean termsAccepted;
        public Double latitude;
        public Double longitude;
    }

    /** A taxi service with its settings (the UserDto.Taxiservice flags) and price list. */
    public static class Taxi {
        public Long id;
        public String name;
        public String country;
        public String city;
        public String phone;
        public boolean dispatcher;
        public boolean driverDispatching;
        public boolean showClientPhoneDriverDispatch;
        public boolean reorderOrders;
        public boolean allowOrderMove;
        public Boolean approvalWorklog;
        public Boolean allowSilence;
        public Boolean allowWaiting;
        public Boolean allowStreetOrder;
        public Boolean validateMileages;
        public TaxiserviceSettingsEnum.ReceiptEdit receiptEdit;
        public TaxiserviceSettingsEnum.ShowDriversDriverMap showDriversDriverMap;
        public TaxiserviceSettingsEnum.ShowDriverCalllog showDriverCalllog;
        public TaxiserviceSettingsEnum.DispatchingMode dispatchingMode;
        public TaxiserviceSettingsEnum.ShowStreetOrderCreateBtn showStreetOrderCreateBtn;
        public TaxiserviceSettingsEnum.ShowPrice showPrice;
        public TaxiserviceSettingsEnum.ShowDriverPhoneButton showDriverPhoneButton;
        public Pricelist pricelist;
    }

    /** Prices of a taxi service: start, per km, per driven minute, per waiting minute, extras. */
    public static class Pricelist {
        public Long id;
        public String currency;
        public String currencySymbol;
        public Integer priceRound;
        public BigDecimal priceStart;
        public BigDecimal pricePerKm;
        public BigDecimal pricePerMinute;
        public BigDecimal pricePerWaitingMinute;
        public List<PaymentEnum.Type> paymentOptionList;
        public List<PaymentDetailDto.Account> clientAccountList;
        public List<PaymentDetailDto.Account> brokerAccountList;
        public List<PaymentDetailDto.PriceExtra> priceExtraList;
    }

    /** Another driver of a taxi service, with a position for the map markers. */
    public static class OtherDriver {
        public Long id;
        public Long taxiserviceId;
        public String firstName;
        public String lastName;
        public String internalName;
        public String vehicleInternalName;
        public DriverEnum.TaxiserviceDriverWorkStatusEnum workStatus;
        public Double latitude;
        public Double longitude;
        public boolean delayed;
    }

    /** The dispatcher who creates orders and writes messages. */
    public static class Person {
        public String firstName;
        public String lastName;
    }

    /**
     * An order. Field names follow the order DTOs, so each DTO is made by conversion; driverId is
     * the driver who has it (null: nobody), offeredTo the driver it is offered to.
     */
    public static class Order {
        public UUID id;
        public Long taxiserviceId;
        public Long driverId;
        public Long offeredTo;
        public OrderEnum.Status status;
        public OrderEnum.Type type;
        public OrderEnum.Service service;
        public PaymentEnum.Type paymentType;
        public OrderEnum.Source source;
        public ZonedDateTime createdAt;
        public ZonedDateTime requestedTime;
        public ZonedDateTime acceptedAt;
        public ZonedDateTime waitingAt;
        public ZonedDateTime progressAt;
        public ZonedDateTime finishedAt;
        public ZonedDateTime interruptedAt;
        public Short clientRate;
        public String note;
        public FilterDto filter;
        public List<WaypointDto> waypointList = new ArrayList<>();
        public String clientNickname;
        public String clientPhone;
        public String preferredDriver;
        public UserClientEnum.Mark clientMark;
        public boolean showAllAddresses;
        public BigDecimal estimatedPriceTotal;
        public String createdByFirstName;
        public String createdByLastName;
        /** The running waiting, null when none runs; waitingSeconds holds the finished ones. */
        public WaitingDto actualWaiting;
        public int waitingSeconds;
        /** Ride length in m and time in s, set when the order is FINISHED. */
        public Integer distance;
        public Integer time;
        public BigDecimal priceJourney;
        public BigDecimal priceWaiting;
        public BigDecimal priceExtra;
        public BigDecimal priceDiscount;
        public BigDecimal finalPriceTotal;
        public OrderEnum.AbortReason abortedReason;
        public String abortNote;
        public List<MessageOrderDto> messages = new ArrayList<>();
    }

    public Me driver;
    public Person dispatcher;
    public String geocodeKey;
    public String aboutApp;
    public List<Taxi> taxiservices;
    public List<UserDto.Vehicle> vehicles;
    public List<LocalityPickerDto> localities;
    public List<PlaceDto> places;
    public List<OtherDriver> drivers;
    public List<CallLogDto> callLog;
    public List<Order> orders;
    public List<MessagePublicDto> messagesPublic;
    public List<MessageDispDriverDto> messagesDispatcher;

    /** The token, which is the driver's e-mail address. */
    String email;
    String fcmToken;
    /** The driver's current orders by id; [0] is the active one, the rest the queue. */
    final List<UUID> queue = new ArrayList<>();
    final Map<WorklogEnum.Status, WorklogEnum.RequestStatus> worklogRequests = new EnumMap<>(WorklogEnum.Status.class);
    final List<String> feedback = new ArrayList<>();
    private long nextId = 1000;
    /** How many orders the dispatcher has offered; picks the places of the next one. */
    int offers;

    World() {
        worklogRequests.put(WorklogEnum.Status.ON_BREAK, WorklogEnum.RequestStatus.DONE);
        worklogRequests.put(WorklogEnum.Status.OFFLINE, WorklogEnum.RequestStatus.DONE);
    }

    long nextId() {
        return nextId++;
    }

    Me me() {
        return driver;
    }

    /** The active taxi service, or null. */
    Taxi taxi() {
        return driver.taxiserviceId == null ? null : taxi(driver.taxiserviceId);
    }

    Taxi taxi(Long id) {
        return taxiservices.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    UserDto.Vehicle vehicle(Long id) {
        return id == null ? null : vehicles.stream().filter(v -> v.getId().equals(id)).findFirst().orElse(null);
    }

    Order order(UUID id) {
        return orders.stream().filter(o -> o.id.equals(id)).findFirst().orElse(null);
    }

    /** The order if it is one of the driver's current orders, else null. */
    Order current(UUID id) {
        return queue.contains(id) ? order(id) : null;
    }

    List<Order> current() {
        return queue.stream().map(this::order).collect(Collectors.toList());
    }

    /** Orders of the active taxi service. */
    List<Order> taxiOrders() {
        Taxi t = taxi();
        return t == null ? new ArrayList<>() : orders.stream().filter(o -> t.id.equals(o.taxiserviceId)).collect(Collectors.toList());
    }

    /** The driver's orders that are over: paid, archived or cancelled, newest first. */
    List<Order> history() {
        return orders.stream()
                .filter(o -> driver.id.equals(o.driverId) && !OPEN.contains(o.status) && o.status != OrderEnum.Status.FINISHED)
                .sorted(Comparator.comparing(World::endedAt, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
    }

    static ZonedDateTime endedAt(Order o) {
        return o.finishedAt != null ? o.finishedAt : o.interruptedAt;
    }

    OtherDriver otherDriver(Long id) {
        Taxi t = taxi();
        return drivers.stream().filter(d -> d.id.equals(id) && t != null && t.id.equals(d.taxiserviceId)).findFirst().orElse(null);
    }

    boolean approval() {
        Taxi t = taxi();
        return t != null && Boolean.TRUE.equals(t.approvalWorklog);
    }

    /** The full UserDto snapshot that every refresh of the app replaces. */
    UserDto user() {
        UserDto u = new UserDto();
        u.setId(driver.id);
        u.setRoleList(driver.roleList);
        u.setFirstName(driver.firstName);
        u.setLastName(driver.lastName);
        u.setEmail(email);
        u.setSwitchEnvironmentApp(driver.switchEnvironmentApp);
        u.setPhone(driver.phone);
        Taxi t = taxi();
        if (t != null) {
            UserDto.Taxiservice ts = JSON.convertValue(t, UserDto.Taxiservice.class);
            ts.setWorkStatus(driver.workStatus);
            ts.setSilence(driver.silence);
            u.setTaxiservice(ts);
        }
        u.setVehicleActive(vehicle(driver.vehicleId));
        u.setOrderList(current().stream().map(this::detail).collect(Collectors.toList()));
        u.setWorklogRequestApproval(approvals());
        u.setMessageAllDto(messages());
        return u;
    }

    /** One ON_BREAK and one OFFLINE entry while approval is on, else none. */
    List<WorklogRequestApprovalDto> approvals() {
        List<WorklogRequestApprovalDto> list = new ArrayList<>();
        if (approval()) {
            worklogRequests.forEach((type, status) -> list.add(new WorklogRequestApprovalDto(status, type)));
        }
        return list;
    }

    MessageAllDto messages() {
        List<MessageAllDto.Order> orderThreads = current().stream()
                .map(o -> new MessageAllDto.Order(o.id, address(o, WaypointEnum.TypeEnum.BOARD), o.messages))
                .collect(Collectors.toList());
        return new MessageAllDto(messagesPublic, messagesDispatcher, orderThreads);
    }

    /** A current order as the app shows it, with the taxi service's phone and display settings. */
    OrderDetailDto detail(Order o) {
        OrderDetailDto d = JSON.convertValue(o, OrderDetailDto.class);
        Taxi t = taxi(o.taxiserviceId);
        d.setTaxiservicePhone(t.phone);
        d.setShowPhone(true);
        d.setShowDriverPhoneButton(t.showDriverPhoneButton);
        d.setShowPrice(t.showPrice);
        if (d.getActualWaiting() != null) {
            d.getActualWaiting().setTime(waitingSeconds(o));
        }
        return d;
    }

    /** All waiting of the order so far, the running one included, in seconds. */
    static int waitingSeconds(Order o) {
        int running = o.actualWaiting == null ? 0
                : (int) Duration.between(o.actualWaiting.getStartedAt(), ZonedDateTime.now()).getSeconds();
        return o.waitingSeconds + running;
    }

    static String address(Order o, WaypointEnum.TypeEnum type) {
        return o.waypointList.stream().filter(w -> w.getType() == type).map(WaypointDto::getAddress).findFirst().orElse(null);
    }

    static WaypointDto waypoint(long id, int ordering, WaypointEnum.TypeEnum type, Double latitude, Double longitude, String address) {
        return new WaypointDto(id, WaypointEnum.StatusEnum.ACTIVE, ordering, latitude, longitude, address, type, null, false);
    }

    /** A new message of the dispatcher thread, from the driver (mine) or from the dispatcher. */
    MessageDispDriverDto dispatcherMessage(String text, boolean mine) {
        return new MessageDispDriverDto(nextId(), text, ZonedDateTime.now(), mine,
                mine ? MessageEnum.FromType.DRIVER : MessageEnum.FromType.DISPATCHER,
                mine ? driver.firstName : dispatcher.firstName, mine ? driver.lastName : dispatcher.lastName);
    }

    /** Length of the route through the waypoints that are not DISABLED, in metres. */
    static int routeMeters(List<WaypointDto> waypoints) {
        List<WaypointDto> route = waypoints.stream()
                .filter(w -> w.getStatus() != WaypointEnum.StatusEnum.DISABLED)
                .sorted(Comparator.comparing(WaypointDto::getOrdering))
                .collect(Collectors.toList());
        double m = 0;
        for (int i = 1; i < route.size(); i++) {
            m += meters(route.get(i - 1).getLatitude(), route.get(i - 1).getLongitude(), route.get(i).getLatitude(), route.get(i).getLongitude());
        }
        return (int) Math.round(m);
    }

    /** Great-circle (haversine) distance in metres, as the app measures it. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        return GeocodingUtils.calculateDistanceToCoords(lat1, lon1, lat2, lon2);
    }

    /** The price list's estimate for a ride through the waypoints at the fixed speed. */
    BigDecimal estimate(List<WaypointDto> waypoints) {
        Pricelist p = taxi().pricelist;
        int m = routeMeters(waypoints);
        return p.priceStart.add(drivePrice(p, m, (int) Math.round(m / SPEED)));
    }

    /** Distance and time price of a ride: km × price per km + min × price per minute. */
    static BigDecimal drivePrice(Pricelist p, int meters, int seconds) {
        return p.pricePerKm.multiply(BigDecimal.valueOf(meters / 1000.0))
                .add(p.pricePerMinute.multiply(BigDecimal.valueOf(seconds / 60.0)))
                .setScale(round(p), RoundingMode.HALF_UP);
    }

    static int round(Pricelist p) {
        return p.priceRound != null ? p.priceRound : 2;
    }
}
