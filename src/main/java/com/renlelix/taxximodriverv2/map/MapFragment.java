/*
 * Drives the driver's main map screen: an osmdroid map with the driver's own position, markers for
 * the first order's waypoints, an optional layer of other drivers and a route line, under a bottom
 * sheet whose content fragment follows the driver's work status and the first order's status. Two
 * activity-scoped view models feed it. Each location update moves the position overlay and maybe
 * the camera. Each change of the user object reruns setupScreen, which redraws order markers,
 * swaps the sheet fragment, toggles the side buttons and starts or stops two RxJava interval
 * pollers. One poller recomputes the route to the next waypoint and writes time, distance and
 * price into the sheet; the other redraws other drivers' labelled icons. Order actions from the
 * list open bottom-sheet dialogs that call Retrofit services and pass the returned user to
 * userViewModel.setItem.
 */
package com.renlelix.taxximodriverv2.map;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.MyApplication;
import com.renlelix.taxximodriverv2.OSRMRoadManager;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.calllog.CallLogFragment;
import com.renlelix.taxximodriverv2.component.TranslateArrayAdapter;
import com.renlelix.taxximodriverv2.component.TranslateMaterialSpinner;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.ServiceKeyEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.iface.IFabMenu;
import com.renlelix.taxximodriverv2.map.addresschange.AddressChangeDialogFragment;
import com.renlelix.taxximodriverv2.map.expandableorderlist.ActualOrderAdapter;
import com.renlelix.taxximodriverv2.map.payment.OrderPaymentFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetAcceptedFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetInProgressFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOfflineFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOnBreakFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetWaitingFragment;
import com.renlelix.taxximodriverv2.map.streetorder.StreetOrderDialogFragment;
import com.renlelix.taxximodriverv2.model.CurrentLocationViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.DriverMarkerDto;
import com.renlelix.taxximodriverv2.model.dto.DriverMoveOrderDto;
import com.renlelix.taxximodriverv2.model.dto.InitPosition;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.ServiceKeyDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderAbortDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderMoveToDriverDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IDriverService;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.IPositionService;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.service.LocationUtils;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timerx.Stopwatch;
import timerx.StopwatchBuilderKt;

/**
 * Hosts the map, the order list and the per-status bottom sheet, and handles clicks for the
 * silence, navigation, street order, call log and floating action buttons through the shared
 * onClick switch on view id.
 */
public class MapFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code passed with the location-settings resolution dialog; since the dialog is
     * started on the activity, the result goes to the activity's onActivityResult, not to this
     * fragment.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 55;
    private final static String TAG = MapFragment.class.getSimpleName();
    /**
     * Holds whichever child fragment manager the last setupScreen branch used; the dialog methods
     * use their own local managers instead.
     */
    private FragmentManager fm;
    private MapView map;
    /**
     * Behaviour of the bottom sheet layout; it is started collapsed, and confirmOrderToEnd
     * collapses it again after a successful request.
     */
    private BottomSheetBehavior sheetBehavior;
    private View perSheetOrderDetailLayout;
    private MaterialTextView perSheetTvMainInfo;
    private MaterialTextView perSheetTvMainInfo2;
    private MaterialTextView perSheetTvMainInfo3;
    /**
     * Exposes the progress indicator view; it is null until onCreateView has run, as are the other
     * view getters here.
     */
    public LinearProgressIndicator getProgressIndicatorDummy() {
        return progressIndicatorDummy;
    }

    public MaterialTextView getPerSheetTvMainInfo() {
        return perSheetTvMainInfo;
    }

    public MaterialTextView getPerSheetTvMainInfo2() {
        return perSheetTvMainInfo2;
    }

    public MaterialTextView getPerSheetTvMainInfo3() {
        return perSheetTvMainInfo3;
    }

    /**
     * Progress indicator looked up in onCreateView; it is only handed out through its getter.
     */
    private LinearProgressIndicator progressIndicatorDummy;
    private FloatingActionButton fab;
    private ImageButton btnCenterPosition;
    private ImageButton btnSilence;
    private ImageButton btnNavigation;
    private ImageButton btnStreetOrder;
    private CardView cvBtnStreetOrder;
    private ImageButton btnCallLog;
    private CardView cvBtnCallLog;
    private RecyclerView rvOrderList;
    private DirectedLocationOverlay myPosOverlay;
    /**
     * Waypoint markers of the first order; kept in their own list so setupScreen can remove
     * exactly these overlays without touching the position overlay, driver markers or route line.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Markers for other drivers, replaced as a whole on every poll and removed whenever the driver
     * layer is switched off.
     */
    private List<Marker> driverMarkers = new ArrayList<>();
    /**
     * Current route polyline; each new route removes the previous one first, so at most one is on
     * the map.
     */
    private Polyline roadOverlay;
    private UserViewModel userViewModel;
    /**
     * True while the camera should follow the driver; any touch on the map clears it and the
     * center-position button sets it again.
     */
    private boolean lockedCamera = true;
    /**
     * Newest location from the shared view model; calculateRoute does nothing while it is still
     * null.
     */
    private Location lastLocation;
    /**
     * Makes the very first fix zoom the camera to level 19 once; later fixes only pan or redraw.
     */
    private boolean firstTimeMyPosition = true;
    private CurrentLocationViewModel currentLocationViewModel;
    /**
     * Retrofit service proxies are created once per fragment instance, when the fragment object is
     * constructed.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);
    private IPositionService positionService = RetrofitClientInstance.getRetrofitInstance().create(IPositionService.class);
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    private IDriverService driverService = RetrofitClientInstance.getRetrofitInstance().create(IDriverService.class);
    private View layWaiting;
    private TextView tvWaiting;
    /**
     * Counts up the time the driver has been waiting on the first order; released on every rebuild
     * and in onDestroy so that no old stopwatch keeps writing into tvWaiting.
     */
    private Stopwatch stopwatchWaiting;
    public FloatingActionButton getFab() {
        return fab;
    }

    /**
     * Driver marker base images, rendered once per view creation; writeOnDrawable copies them
     * before drawing a label, so these bitmaps stay unchanged.
     */
    Bitmap driverOutWorkIconBitmap;
    Bitmap driverNotFreeIconBitmap;
    Bitmap driverDelayedIconBitmap;
    Bitmap driverFreeIconBitmap;
    /**
     * Its single constant's name serves as the tag of the idle sheet fragment.
     */
    private enum FragmentEnum {
        IDLE
    }
    private ActualOrderAdapter actualOrderAdapter;
    /**
     * Subscriptions of the two pollers; a null or disposed value means that poller is stopped, and
     * the start methods use this to avoid running a second copy.
     */
    private Disposable disposableGetDriverMarkers;
    private Disposable disposableCalculateRoute;

    //observer for location changes
    Observer<Location> locationObserver = new Observer<Location>() {
        @Override
        public void onChanged(Location location) {
            // Stores the fix before drawing it, because setPositionOnMap and calculateRoute both
            // read the field rather than a parameter.
            MapFragment.this.lastLocation = location;
            setPositionOnMap();
        }
    };

    //interface
    public interface Listener {
        void reloadOrders();
    }

    //interface listener
    public Listener listener;

    // Required empty public constructor
    public MapFragment() {}

    /**
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // Vector drawables are turned into bitmaps here because writeOnDrawable needs bitmaps it
        // can draw onto a canvas.
        driverFreeIconBitmap = getBitmapFromVectorDrawable(getContext(), R.drawable.driver_marker_free);
        driverOutWorkIconBitmap = getBitmapFromVectorDrawable(getContext(), R.drawable.driver_marker_out_work);
        driverNotFreeIconBitmap = getBitmapFromVectorDrawable(getContext(), R.drawable.driver_marker_not_free);
        driverDelayedIconBitmap = getBitmapFromVectorDrawable(getContext(), R.drawable.driver_marker_delayed);
        map = view.findViewById(R.id.map);
        rvOrderList = view.findViewById(R.id.rvOrderList);
        btnCenterPosition = view.findViewById(R.id.btnCenterPosition);
        btnSilence = view.findViewById(R.id.btnSilence);
        btnNavigation = view.findViewById(R.id.btnNavigation);
        btnStreetOrder = view.findViewById(R.id.btnStreetOrder);
        cvBtnStreetOrder = view.findViewById(R.id.cvBtnStreetOrder);
        btnCallLog = view.findViewById(R.id.btnCallLog);
        cvBtnCallLog = view.findViewById(R.id.cvBtnCallLog);
        // The sheet behaviour is taken from the bottom sheet layout view, which must be a child of
        // a CoordinatorLayout for BottomSheetBehavior.from to succeed.
        sheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet_layout));
        perSheetOrderDetailLayout = view.findViewById(R.id.layoutOrderDetail);
        perSheetTvMainInfo = view.findViewById(R.id.tvMainInfo);
        perSheetTvMainInfo2 = view.findViewById(R.id.tvMainInfo2);
        perSheetTvMainInfo3 = view.findViewById(R.id.tvMainInfo3);
        progressIndicatorDummy = view.findViewById(R.id.pb);
        fab = view.findViewById(R.id.fab);
        tvWaiting = view.findViewById(R.id.tvWaiting);
        layWaiting = view.findViewById(R.id.cvWaiting);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This layout manager is set now and replaced by a new LinearLayoutManager each time
        // setupScreen runs.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView.ItemAnimator itemAnimator = rvOrderList.getItemAnimator();
        // Turning off change animations makes a rebound order row update in place instead of
        // cross-fading between the old and new views.
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        rvOrderList.setLayoutManager(layoutManager);

        // The location view model is scoped to the activity, so fixes posted there reach this
        // fragment; observing with the view lifecycle owner stops updates when the view is
        // destroyed.
        currentLocationViewModel = new ViewModelProvider(getActivity()).get(CurrentLocationViewModel.class);
        currentLocationViewModel.getSelectedItem().observe(getViewLifecycleOwner(), locationObserver);
        // The map and the position overlay must exist before any location arrives, because
        // setPositionOnMap uses myPosOverlay directly.
        setupMap();
        btnCenterPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the button also asks Google Play services to check location settings;
                // the camera only moves if the overlay already holds a position, animating to zoom
                // 19 over one second.
                checkLocationPermGoogle();
                if (map != null) {
                    if (myPosOverlay.getLocation() != null) {
                        GeoPoint point = new GeoPoint(myPosOverlay.getLocation());
                        map.getController().animateTo(point, 19d, 1000L);
                        lockedCamera = true;
                    }
                }
            }
        });
        btnSilence.setOnClickListener(this);
        btnNavigation.setOnClickListener(this);
        btnStreetOrder.setOnClickListener(this);
        btnCallLog.setOnClickListener(this);
        // The sheet starts collapsed, and with fit-to-contents off it uses the half-expanded state
        // between collapsed and expanded.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sheetBehavior.setFitToContents(false);
        // The method reference makes the button use the same onClick dispatch as the other
        // buttons, handled by the R.id.fab case.
        fab.setOnClickListener(this::onClick);
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
        // Every new user value rebuilds the whole screen; setupScreen reads the value from the
        // view model again rather than using the parameter.
        userViewModel.getItem().observe(getViewLifecycleOwner(), new Observer<UserDto>() {
            @Override
            public void onChanged(UserDto userDto) {
                setupScreen();
            }
        });
    }

    /**
     * Configures zoom range 5 to 20 with pinch gestures and no zoom buttons, adds the directional
     * position overlay, picks a tile source, restores the last saved camera position, and applies
     * dark mode.
     */
    private void setupMap() {
        map.setMaxZoomLevel(20d);
        map.setMinZoomLevel(5d);
        map.setMultiTouchControls(true);
        final CustomZoomButtonsController zoomController = map.getZoomController();
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // The overlay draws the vehicle bitmap rotated to the bearing and, with accuracy shown, a
        // circle sized by the fix accuracy.
        myPosOverlay = new DirectedLocationOverlay(getActivity());
        myPosOverlay.setShowAccuracy(true);
        Bitmap icon = BitmapFactory.decodeResource(
                getResources(), R.drawable.vehicle_marker);
        myPosOverlay.setDirectionArrow(icon);
        map.getOverlays().add(myPosOverlay);
        ServiceKeyDto serviceKeyDto = MyApplication.getInstance().getMapService();
        // A custom tile source is used only when the configured map service is TX_OSM; otherwise
        // the MapView keeps its default source.
        if (serviceKeyDto != null && serviceKeyDto.getServiceName() == ServiceKeyEnum.ServiceName.TX_OSM) {
            map.setTileSource(new OnlineTileSourceBase(
                    "hot", 5, 18, 256, ".png",
                            new String[]{getString(R.string.url_map)}) {
                        @Override
                        public String getTileURLString(long pMapTileIndex) {
                            // Builds base URL plus zoom/x/y plus ".png"; for zoom 14, x 9000, y
                            // 5600 the result is the base URL followed by "14/9000/5600.png".
                            return getBaseUrl()
                                    + MapTileIndex.getZoom(pMapTileIndex)
                                    + "/" + MapTileIndex.getX(pMapTileIndex)
                                    + "/" + MapTileIndex.getY(pMapTileIndex)
                                    + mImageFilenameEnding;
                            }
                    }
            );
        }

        // A saved camera position is restored without animation, duration 0; when none is stored
        // the map keeps its default view until the first fix.
        InitPosition initPosition = MyApplication.getInstance().getMyPreferenceManager().getObject("lastLocation", null, InitPosition.class);

        if (initPosition != null) {
            GeoPoint point = new GeoPoint(initPosition.getLatitude(), initPosition.getLongitude());
            map.getController().animateTo(point, initPosition.getZoom(), 0L);
        }

        map.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lockedCamera = false;
                // Any touch unlocks the camera so the next fix does not pull the view back while
                // the driver pans.
                return false; //another parent need to receive it too
            }
        });

        //dark mode: invert tile colors
        if (MyApplication.getInstance().getMyPreferenceManager().getBoolean("darkMode", false)) {
            // Inverting tile colours gives a dark map without a separate dark tile set.
            map.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
        }
    }

    /**
     * Rebuilds everything that depends on the user object: clears order markers and all child
     * fragments, refreshes side buttons, the waiting timer and the driver-marker poller, rebinds
     * the order list, then picks a sheet fragment and route handling from the work status and the
     * first order's status.
     */
    private void setupScreen() {
        // Without this, each rerun would stack another set of waypoint markers on the map.
        map.getOverlays().removeAll(markers);
        markers.clear();
        UserDto user = userViewModel.getItem().getValue();
        // Each child fragment is removed in its own committed transaction before the branch below
        // commits its replacement into the sheet container.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        setupSilence();
        setupWaiting();
        setupNavigation();
        setupStreetOrder();
        setupCallLog();
        setupGetDriverMarkers();
        // Adapter callbacks route each order action to the confirm dialogs in this fragment,
        // except duplication, which goes to MainActivity, so the host activity must be a
        // MainActivity.
        actualOrderAdapter = new ActualOrderAdapter(getActivity(), user.getOrderList(), new ActualOrderAdapter.ItemClickListener() {
            @Override
            public void onOrderToEndClick(UUID orderId) {
                confirmOrderToEnd(orderId);
            }

            @Override
            public void onMoveToDriverClick(UUID orderId) {
                confirmMoveToDriver(orderId);
            }

            @Override
            public void onDuplicateOrderClick(String phone, List<WaypointDto> waypointList, boolean showDestAddress) {
                ((MainActivity) getActivity()).onOrderDuplicateOrderClick(phone, waypointList, false, showDestAddress);
            }

            @Override
            public void onAbortReturnOrderClick(boolean returnOrder, UUID orderId) {
                confirmAbortOrder(returnOrder, orderId);
            }

            @Override
            public void onAddressChangeDialogClick() {
                addressChangeDialog();
            }
        });

        // A fresh layout manager is attached with the new adapter on every rebuild.
        rvOrderList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvOrderList.setAdapter(actualOrderAdapter);
        rvOrderList.setVisibility(View.VISIBLE);

        // A user without a taxi service counts as offline: offline sheet, no route, and the order
        // list hidden.
        if (user.getTaxiservice() == null ||
                user.getTaxiservice().getWorkStatus().equals(DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE)) {

            fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.perSheetFragment, PerSheetOfflineFragment.newInstance());
            transaction.commit();
            stopRoute();
            rvOrderList.setVisibility(View.GONE);
        } else if (user.getTaxiservice().getWorkStatus().equals(DriverEnum.TaxiserviceDriverWorkStatusEnum.ON_BREAK)) {
            fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.perSheetFragment, PerSheetOnBreakFragment.newInstance());
            transaction.commit();
            stopRoute();
        } else {
            // Online with no orders shows the idle sheet, tagged with FragmentEnum.IDLE's name so
            // it can be found by tag.
            if (CollectionUtils.isEmpty(user.getOrderList())) {
                stopRoute();
                fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.perSheetFragment, PerSheetIdleFragment.newInstance(), FragmentEnum.IDLE.name());
                transaction.commit();
            } else {
                //draw markers
                OrderDetailDto orderDetailDto = user.getOrderList().get(0);
                List<WaypointDto> waypoints = null;
                // While ACCEPTED only the boarding point is marked; in other states the ACTIVE
                // waypoints are marked in their ordering sequence.
                if (orderDetailDto.getStatus() == OrderEnum.Status.ACCEPTED) {
                    waypoints = orderDetailDto.getWaypointList().stream().sorted(Comparator.comparing(WaypointDto::getOrdering))
                            .filter(w -> w.getType() == WaypointEnum.TypeEnum.BOARD).collect(Collectors.toList());
                } else {
                    waypoints = orderDetailDto.getWaypointList().stream().sorted(Comparator.comparing(WaypointDto::getOrdering))
                            .filter(w -> w.getStatus().equals(WaypointEnum.StatusEnum.ACTIVE)).collect(Collectors.toList());
                }

                // WAITING also marks the boarding point; the order must contain a BOARD waypoint,
                // otherwise Optional.get throws NoSuchElementException.
                if (orderDetailDto.getStatus() == OrderEnum.Status.WAITING) {
                    waypoints.add(orderDetailDto.getWaypointList().stream().filter(w -> w.getType() == WaypointEnum.TypeEnum.BOARD).findFirst().get());
                }

                // Icons follow the waypoint type: boarding, destination, or any other type as an
                // intermediate waypoint.
                for (WaypointDto w : waypoints) {
                    Marker marker = new Marker(map);
                    if (w.getType() == WaypointEnum.TypeEnum.BOARD) {
                        marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.location_board_icon, null));
                    } else if (w.getType() == WaypointEnum.TypeEnum.DESTINATION) {
                        marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.location_dest_icon, null));
                    } else {
                        marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.location_waypoint_icon, null));
                    }
                    marker.setPosition(new GeoPoint(w.getLatitude().doubleValue(), w.getLongitude().doubleValue()));
                    // Anchoring at the bottom centre puts the pin's tip on the coordinate.
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    map.getOverlays().add(marker);
                    markers.add(marker);
                }

                // ACCEPTED and WAITING start the route poller if it is not running; IN_PROGRESS
                // stops and restarts it, so the old line is removed and a new route comes after
                // the 3 s initial delay.
                switch (orderDetailDto.getStatus()) {
                    case ACCEPTED:
                        fm = getChildFragmentManager();
                        FragmentTransaction transaction2 = fm.beginTransaction();
                        transaction2.replace(R.id.perSheetFragment, PerSheetAcceptedFragment.newInstance());
                        transaction2.commit();
                        startRoute();
                        break;
                    case WAITING:
                        fm = getChildFragmentManager();
                        FragmentTransaction transaction3 = fm.beginTransaction();
                        transaction3.replace(R.id.perSheetFragment, PerSheetWaitingFragment.newInstance());
                        transaction3.commit();
                        startRoute();
                        break;
                    case IN_PROGRESS:
                        fm = getChildFragmentManager();
                        FragmentTransaction transaction4 = fm.beginTransaction();
                        transaction4.replace(R.id.perSheetFragment, PerSheetInProgressFragment.newInstance());
                        transaction4.commit();
                        stopRoute();
                        startRoute();
                        break;
                    case FINISHED:
                        // A finished order replaces the parent's center container with the payment
                        // fragment and stops routing; the sheet itself is left empty because the
                        // children were removed above.
                        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragmentCenter, OrderPaymentFragment.newInstance());
                        transaction.commit();
                        stopRoute();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears the route text at once; the route line is removed only while the poller is live, so
     * calling this twice in a row is harmless.
     */
    private void stopRoute() {
        perSheetTvMainInfo3.setText("");
        if (disposableCalculateRoute != null && !disposableCalculateRoute.isDisposed()) {
            disposableCalculateRoute.dispose();
            map.getOverlays().remove(roadOverlay);
        }
    }
    /**
     * First tick after 3 s, then every 15 s; ticks are observed on the main thread, so
     * calculateRoute starts there and moves its network work to an IO thread itself.
     */
    private void startRoute() {
        if (disposableCalculateRoute == null || disposableCalculateRoute.isDisposed()) {
            disposableCalculateRoute =
                    Observable.interval(3000, 15000, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(l -> calculateRoute());
        }
    }

    /**
     * Shows other drivers only for an online driver with a taxi service, by the
     * ShowDriversDriverMap setting: NONE never, ALWAYS always, DISPATCH_ONLY when the driver is a
     * dispatcher, AUTO_DISPATCH_ONLY when a dispatcher in NON_DISPATCHING mode; any other value,
     * offline or on break stops the poller and clears the markers.
     */
    private void setupGetDriverMarkers() {
        UserDto user = userViewModel.getItem().getValue();
        if (user.getTaxiservice() != null
                && user.getTaxiservice().getWorkStatus() == DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE) {
            UserDto.Taxiservice taxiservice = user.getTaxiservice();
            if (taxiservice.getShowDriversDriverMap() == TaxiserviceSettingsEnum.ShowDriversDriverMap.NONE) {
                stopGetDriverMarkers();
            } else if (taxiservice.getShowDriversDriverMap() == TaxiserviceSettingsEnum.ShowDriversDriverMap.ALWAYS) {
                startGetDriverMarkers();
            } else if (taxiservice.getShowDriversDriverMap() == TaxiserviceSettingsEnum.ShowDriversDriverMap.DISPATCH_ONLY) {
                if (taxiservice.isDispatcher()) {
                    startGetDriverMarkers();
                } else {
                    stopGetDriverMarkers();
                }
            } else if (taxiservice.getShowDriversDriverMap() == TaxiserviceSettingsEnum.ShowDriversDriverMap.AUTO_DISPATCH_ONLY) {
                if (taxiservice.isDispatcher()) {
                    if (taxiservice.getDispatchingMode() == TaxiserviceSettingsEnum.DispatchingMode.NON_DISPATCHING) {
                        startGetDriverMarkers();
                    } else {
                        stopGetDriverMarkers();
                    }
                } else {
                    stopGetDriverMarkers();
                }
            } else {
                stopGetDriverMarkers();
            }
        } else {
            stopGetDriverMarkers();
        }
    }

    /**
     * Two-step flow: loads the drivers an order can move to, shows them in a bottom-sheet dialog,
     * and on confirm sends orderId, chosen driver id and note to moveToDriver; the loading state
     * is set while each request runs.
     */
    private void confirmMoveToDriver(UUID orderId) {
            userViewModel.setLoading(LoadingEnum.LOADING);
            driverService.getDriversToMove().enqueue(new Callback<List<DriverMoveOrderDto>>() {
                @Override
                public void onResponse(Call<List<DriverMoveOrderDto>> call, Response<List<DriverMoveOrderDto>> response) {
                    userViewModel.setLoading(LoadingEnum.NONE);
                    // On an error response the dialog is never shown; the message comes from
                    // ErrorUtils built from the response.
                    if (!response.isSuccessful()) {
                        if (getActivity() != null) {
                            CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // The dialog is built only after the driver list arrives, so an empty list
                    // still opens it with nothing to pick.
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                    bottomSheetDialog.setContentView(R.layout.bottom_dialog_move_to_driver);
                    bottomSheetDialog.setCancelable(false);
                    bottomSheetDialog.setCanceledOnTouchOutside(true);
                    TextInputEditText etAbortNote = bottomSheetDialog.findViewById(R.id.etAbortNote);
                    MaterialAutoCompleteTextView drivers = bottomSheetDialog.findViewById(R.id.drivers);// get the view from the bottom sheet dialog.
                    List<DriverMoveOrderDto> driverMoveOrderDtoList = response.body();
                    MoveToDriverAdapter adapter = new MoveToDriverAdapter(getActivity(), driverMoveOrderDtoList);
                    // A one-element array holds the selection because the anonymous listeners can
                    // only capture effectively final locals; it changes only when the driver picks
                    // an item from the dropdown, so typed text alone does not count.
                    DriverMoveOrderDto[] selectedDriver = new DriverMoveOrderDto[1];
                    drivers.setAdapter(adapter);
                    drivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedDriver[0] = adapter.getItem(position);
                        }
                    });

                    MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With nothing picked the dialog stays open and a snackbar asks for a
                            // driver.
                            if (selectedDriver[0] == null) {
                                Snackbar.make(v, "Vyberte vodiča", Snackbar.LENGTH_LONG).show();
                            } else {
                                bottomSheetDialog.dismiss();
                                userViewModel.setLoading(LoadingEnum.LOADING);
                                DriverMoveOrderDto driverMoveOrderDto = selectedDriver[0];
                                orderService.moveToDriver(OrderMoveToDriverDto.builder()
                                        .orderId(orderId)
                                        .driverId(driverMoveOrderDto.getId())
                                        .abortNote(etAbortNote.getText().toString())
                                        .build()).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                                    @Override
                                    public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                                        userViewModel.setLoading(LoadingEnum.NONE);
                                        // Success needs both an HTTP success and a body status
                                        // other than FAILED; the returned user then replaces the
                                        // view model's value.
                                        if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                            userViewModel.setItem(response.body().getData());
                                            if(getActivity() != null) {
                                                Snackbar.make(getActivity().findViewById(android.R.id.content), "Objednávka presunutá", Snackbar.LENGTH_LONG).show();
                                            }
                                        } else {
                                            if (getActivity() != null) {
                                                CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                                        if (getActivity() != null) {
                                            CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                                        }
                                        // A transport failure may set REFRESH_NEED instead of
                                        // NONE, depending on ErrorUtils.isRefreshNeed for the
                                        // throwable.
                                        userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                                    }
                                });
                            }
                        }
                    });
                    bottomSheetDialog.show();
                }

                @Override
                public void onFailure(Call<List<DriverMoveOrderDto>> call, Throwable t) {
                    userViewModel.setLoading(LoadingEnum.NONE);
                    if (getActivity() != null) {
                        CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
    }

    /**
     * First fetch after 4 s, then every 15 s, one second after the route poller's schedule; a
     * running poller is left as is.
     */
    private void startGetDriverMarkers() {
        if (disposableGetDriverMarkers == null || disposableGetDriverMarkers.isDisposed()) {
            disposableGetDriverMarkers =
                    Observable.interval(4000, 15000, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(l -> getDriverMarkers());
        }
    }

    /**
     * Markers are removed even when the poller is already stopped, so this can be called on every
     * rebuild.
     */
    private void stopGetDriverMarkers() {
        map.getOverlays().removeAll(driverMarkers);
        driverMarkers.clear();
        if (disposableGetDriverMarkers != null && !disposableGetDriverMarkers.isDisposed()) {
            disposableGetDriverMarkers.dispose();
        }
    }

    /**
     * Each tick sends one request; errors and failures are ignored and the next tick simply tries
     * again.
     */
    private void getDriverMarkers() {
        positionService.getMarkers().enqueue(new Callback<List<DriverMarkerDto>>() {
            @Override
            public void onResponse(Call<List<DriverMarkerDto>> call, Response<List<DriverMarkerDto>> response) {
                if (response.isSuccessful()) {
                    addDriverMarkers(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<DriverMarkerDto>> call, Throwable t) {

            }
        });
    }

    /**
     * Replaces all driver markers with the new list; the reply can arrive after the activity or
     * view is gone, which the first check catches before the map is touched.
     */
    private void addDriverMarkers(final List<DriverMarkerDto> markersDto) {
        if (getActivity() == null || getActivity().isDestroyed() ||map == null || isDetached()) {
            return;
        }
        map.getOverlays().removeAll(driverMarkers);
        driverMarkers.clear();
        for (DriverMarkerDto marker : markersDto) {
            Marker driverMarker = new Marker(map);
            // Icon priority: delayed first, then out of work, then busy with an order, otherwise
            // free; a driver both delayed and busy gets the delayed icon.
            Bitmap notWritten = marker.getDelayed() ? driverDelayedIconBitmap :(marker.getOutWork() ? driverOutWorkIconBitmap : (marker.getIsOrder() ? driverNotFreeIconBitmap: driverFreeIconBitmap));
            BitmapDrawable icon = writeOnDrawable(notWritten, marker.getVehicleInternalName());
            driverMarker.setIcon(icon);
            driverMarker.setPosition(new GeoPoint(marker.getLatitude().doubleValue(), marker.getLongitude().doubleValue()));
            driverMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            // With no info window, tapping another driver's marker opens no popup.
            driverMarker.setInfoWindow(null);
            map.getOverlays().add(driverMarker);
            driverMarkers.add(driverMarker);
        }
    }

    /**
     * Returns a new drawable with the text drawn in bold black 40 px type, centred over a copy of
     * the given bitmap; the source bitmap is not modified.
     */
    public BitmapDrawable writeOnDrawable(Bitmap drawableBitmap, String text) {
        Bitmap newBitmap;
        // A fresh ARGB_8888 bitmap of the same size is needed because the prebuilt icon is shared
        // by every marker.
        newBitmap = Bitmap.createBitmap(drawableBitmap.getWidth(), drawableBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(drawableBitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));
        paint.setTextSize(40);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setAntiAlias(true);


        float x = paint.measureText(text);
        // x centres the text horizontally; y places it 15 px above the vertical middle, with
        // (descent + ascent) / 2 shifting the baseline so glyphs centre there. For height 100,
        // ascent -37 and descent 9: 50 - 15 + 14 = 49.
        canvas.drawText(
                text,
                (canvas.getWidth() - x)/2f,
                (canvas.getHeight() / 2) - 15 - ((paint.descent() + paint.ascent()) / 2),
                paint
        );
        return new BitmapDrawable(getContext().getResources(), newBitmap);
    }

    /**
     * Renders a drawable at its intrinsic size into a new bitmap; ContextCompat.getDrawable
     * returns null for an unknown id, which would fail on the next line.
     */
    private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The silence button appears only when the taxi service allows silence, and its icon shows the
     * current silence flag.
     */
    private void setupSilence() {
        UserDto user = userViewModel.getItem().getValue();
        if (user.getTaxiservice() != null && user.getTaxiservice().getAllowSilence()) {
            btnSilence.setVisibility(View.VISIBLE);
            if (user.getTaxiservice().getSilence()) {
                btnSilence.setImageResource(R.drawable.ic_baseline_volume_off_24);
            } else {
                btnSilence.setImageResource(R.drawable.ic_baseline_volume_up_24);
            }
        } else {
            btnSilence.setVisibility(View.GONE);
        }
    }

    /**
     * Street orders need all of: a taxi service, street orders allowed, driver dispatching, the
     * driver being a dispatcher, and ONLINE status; otherwise the button's card is hidden.
     */
    private void setupStreetOrder() {
        UserDto user = userViewModel.getItem().getValue();
        if (user.getTaxiservice() != null &&
                user.getTaxiservice().getAllowStreetOrder() &&
                user.getTaxiservice().isDriverDispatching() &&
                user.getTaxiservice().isDispatcher() &&
                user.getTaxiservice().getWorkStatus() == DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE) {
            cvBtnStreetOrder.setVisibility(View.VISIBLE);
        } else {
            cvBtnStreetOrder.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the street order button, except the call-log setting must be anything other
     * than NONE.
     */
    private void setupCallLog() {
        UserDto user = userViewModel.getItem().getValue();
        if (user.getTaxiservice() != null &&
                user.getTaxiservice().getShowDriverCalllog() != TaxiserviceSettingsEnum.ShowDriverCalllog.NONE &&
                user.getTaxiservice().isDriverDispatching() &&
                user.getTaxiservice().isDispatcher() &&
                user.getTaxiservice().getWorkStatus() == DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE) {
            cvBtnCallLog.setVisibility(View.VISIBLE);
        } else {
            cvBtnCallLog.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a running stopwatch while the first order has an actual waiting time; the old
     * stopwatch is released first so only one updates tvWaiting.
     */
    public void setupWaiting() {
        UserDto user = userViewModel.getItem().getValue();
        if (!CollectionUtils.isEmpty(user.getOrderList()) && user.getOrderList().get(0).getActualWaiting() != null) {
            layWaiting.setVisibility(View.VISIBLE);
            // release a previously running stopwatch before starting a new one
            if (stopwatchWaiting != null) {
                stopwatchWaiting.release();
            }
            stopwatchWaiting = StopwatchBuilderKt.buildStopwatch(builder -> {
                builder.startFormat("HH:MM:SS");
                // The stopwatch starts from the waiting time the server reports, taken as seconds,
                // so a value of 95 shows one minute 35 s and keeps counting from there.
                builder.startTime(user.getOrderList().get(0).getActualWaiting().getTime().intValue(), TimeUnit.SECONDS);
                builder.onTick((currentTime, format) -> {
                    tvWaiting.setText(format);
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });
            stopwatchWaiting.start();
        } else {
            layWaiting.setVisibility(View.GONE);
            if (stopwatchWaiting != null) {
                stopwatchWaiting.release();
                stopwatchWaiting = null;
            }
        }
    }

    /**
     * Navigation is offered only when the first order is ACCEPTED or IN_PROGRESS, matching the two
     * states onClick can resolve to a target.
     */
    private void setupNavigation() {
        if (CollectionUtils.isEmpty(userViewModel.getItem().getValue().getOrderList())) {
            btnNavigation.setVisibility(View.GONE);
            return;
        }
        OrderDetailDto mainOrder = userViewModel.getItem().getValue().getOrderList().get(0);
        if (mainOrder.getStatus() == OrderEnum.Status.IN_PROGRESS
                || mainOrder.getStatus() == OrderEnum.Status.ACCEPTED) {
            btnNavigation.setVisibility(View.VISIBLE);
        } else {
            btnNavigation.setVisibility(View.GONE);
        }
    }

    /**
     * Flips silence on the server and applies the returned state locally rather than the assumed
     * opposite, then refreshes the button icon.
     */
    private void callSilenceApi() {
        userService.toggleSilence().enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // The reply can arrive after the map has left its activity.
                if (getActivity() == null) return;
                if (response.isSuccessful()) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content),  "Tichý režim " + (response.body() ? "zapnutý" : "vypnutý"), Snackbar.LENGTH_LONG).show();
                    // The new flag is written into the cached user object in place; the view model
                    // is not given a new value, so setupScreen does not rerun.
                    userViewModel.getItem().getValue().getTaxiservice().setSilence(response.body());
                    setupSilence();
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                if (getActivity() == null) return;
                Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Moves the position overlay to the newest fix, with its bearing and accuracy in metres cast
     * to int, then moves the camera by the rules below.
     */
    private void setPositionOnMap() {
        final GeoPoint point = new GeoPoint(
                lastLocation.getLatitude(),
                lastLocation.getLongitude());

        myPosOverlay.setBearing(lastLocation.getBearing());
        myPosOverlay.setAccuracy((int) lastLocation.getAccuracy());
        myPosOverlay.setLocation(point);
        GeoPoint geoPoint = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
        // First fix: zoom to 19 once. Later fixes: follow while the camera is locked, else just
        // redraw so the overlay moves without shifting the view.
        if (firstTimeMyPosition) {
            firstTimeMyPosition = false;
            map.getController().animateTo(geoPoint, 19d, null);
        } else if (lockedCamera) {
            map.getController().animateTo(geoPoint);
        } else {
            map.invalidate();
        }
    }

    /**
     * The dialog is added over the activity content through the parent manager and put on the back
     * stack, so Back closes it.
     */
    private void streetOrderDialog() {
        StreetOrderDialogFragment newFragment = StreetOrderDialogFragment.newInstance(StreetOrderDialogFragment.StreetOrderScreenType.DISPATCH);
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, newFragment).addToBackStack(null).commit();
    }

    /**
     * For navigation the first order must exist; the button is only visible when setupNavigation
     * found one in a navigable state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSilence:
                callSilenceApi();
                break;
            case R.id.btnNavigation:
                OrderDetailDto orderDetailDto = userViewModel.getItem().getValue().getOrderList().get(0);
                WaypointDto w = null;
                // ACCEPTED navigates to the boarding point, IN_PROGRESS to the first ACTIVE
                // waypoint by ordering; any other state leaves w null and nothing happens.
                if (orderDetailDto.getStatus() == OrderEnum.Status.ACCEPTED) {
                    w = orderDetailDto.getWaypointList().stream().filter(w1 -> w1.getType() == WaypointEnum.TypeEnum.BOARD).findFirst().orElse(null);
                } else if (orderDetailDto.getStatus() == OrderEnum.Status.IN_PROGRESS) {
                    w = orderDetailDto.getWaypointList().stream().sorted(Comparator.comparing(WaypointDto::getOrdering))
                            .filter(w1 -> w1.getStatus().equals(WaypointEnum.StatusEnum.ACTIVE)).findFirst().orElse(null);
                }

                if (w != null) {
                    // Opens a geo: URI with the coordinates as query so any installed maps app can
                    // take it.
                    String coords = "geo:?q= " + w.getLatitude() + "," + w.getLongitude();
                    Uri uri = Uri.parse(coords);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // startActivity throws when no app handles the intent; a snackbar is shown
                    // instead of crashing.
                    try {
                        startActivity(mapIntent);
                    } catch (Exception e) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Nepodarilo sa otvoriť GPS aplikáciu", Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.btnStreetOrder:
                streetOrderDialog();
                break;
            case R.id.fab:
                openFabMenuDialog();
                break;
            case R.id.btnCallLog:
                // The call log slides in over the parent's center container and is added to the
                // back stack, so Back removes it with the reverse slide.
                FragmentManager fm = getParentFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.add(R.id.fragmentCenter, CallLogFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the floating action button to the current sheet fragment if it implements IFabMenu;
     * other sheet fragments ignore the press.
     */
    private void openFabMenuDialog() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.perSheetFragment);
        if (fragment != null && fragment instanceof IFabMenu) {
            ((IFabMenu) fragment).openFabMenu();
        }
    }

    /**
     * Called on each route poll: picks the route points from the first order, asks the routing
     * service for a road from the last fix through them on an IO thread, then on the main thread
     * updates the sheet text, saves duration and distance, and redraws the route line.
     */
    private void calculateRoute() {
        Log.d(TAG, "!!!!CALCULATE ROUTE!!!!");
        UserDto user = userViewModel.getItem().getValue();
        // No orders or no fix yet means nothing to route; the poller keeps ticking and tries
        // again.
        if (CollectionUtils.isEmpty(user.getOrderList()) || lastLocation == null) {
            return;
        }
        final OrderDetailDto detailDto = user.getOrderList().get(0);
        // This only decides whether to request a route: WAITING needs a BOARD waypoint, other
        // states need an ACTIVE one; the points sent are chosen again below.
        Optional<WaypointDto> nextWaypoint = detailDto.getStatus() == OrderEnum.Status.WAITING ?
                detailDto.getWaypointList().stream().filter(w -> w.getType() == WaypointEnum.TypeEnum.BOARD).findFirst() :
                detailDto.getWaypointList().stream().sorted(Comparator.comparing(WaypointDto::getOrdering)).filter(w -> w.getStatus().equals(WaypointEnum.StatusEnum.ACTIVE)).findFirst();
        if (!nextWaypoint.isPresent()) return;
        Observable.fromCallable(() -> {
            OSRMRoadManager roadManager = new OSRMRoadManager(getActivity());
            roadManager.setService(getString(R.string.url_routing));
            ArrayList<GeoPoint> waypoints = new ArrayList<>();

            waypoints.add(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
            List<GeoPoint> orderPoints;

            // ACCEPTED and WAITING route from the driver to the boarding points; other states
            // route through all ACTIVE waypoints in ordering sequence.
            if (detailDto.getStatus() == OrderEnum.Status.ACCEPTED || detailDto.getStatus() == OrderEnum.Status.WAITING) {
                orderPoints = detailDto.getWaypointList().stream().sorted(Comparator.comparing(WaypointDto::getOrdering))
                        .filter(w -> w.getType() == WaypointEnum.TypeEnum.BOARD)
                        .map(w -> new GeoPoint(w.getLatitude().doubleValue(), w.getLongitude().doubleValue()))
                        .collect(Collectors.toList());
            } else {
                orderPoints = detailDto.getWaypointList().stream().sorted(Comparator.comparing(WaypointDto::getOrdering))
                        .filter(waypoint -> waypoint.getStatus().equals(WaypointEnum.StatusEnum.ACTIVE))
                        .map(waypoint -> new GeoPoint(waypoint.getLatitude().doubleValue(), waypoint.getLongitude().doubleValue()))
                        .collect(Collectors.toList());
            }

            // Returning null from fromCallable makes RxJava 3 emit a NullPointerException, which
            // ends in the empty error consumer, so no route is drawn on this tick.
            if (orderPoints.isEmpty()) return null;
            waypoints.addAll(orderPoints);
            return roadManager.getRoad(waypoints);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(road -> {
                    if (road == null) {
                        return;
                    }

                    if (road.mStatus != Road.STATUS_OK) {
                        return;
                    }

                    // The road duration in seconds becomes whole minutes rounded up and the length
                    // in km becomes metres rounded up: 125 s and 2.34 km give 3 min and 2340.
                    int durationRoute = (int) Math.ceil(road.mDuration / 60);
                    int distanceRoute = (int) Math.ceil(road.mLength * 1000);
                    // The label reads like "3min | 2.3km", with the distance formatted to one
                    // decimal in the default locale.
                    String extraInfo = durationRoute + "min | " + String.format("%.1f", road.mLength) + "km";
                    MyApplication.getInstance().getMyPreferenceManager().saveData("routeDuration", durationRoute);
                    MyApplication.getInstance().getMyPreferenceManager().saveData("routeDistance", distanceRoute);
                    // The price is appended only when it is not hidden, exists, and the order is
                    // past ACCEPTED.
                    if (detailDto.getShowPrice() != TaxiserviceSettingsEnum.ShowPrice.HIDDEN
                            && detailDto.getEstimatedPriceTotal() != null
                            && detailDto.getStatus() != OrderEnum.Status.ACCEPTED) {
                        extraInfo = extraInfo + " | " + detailDto.getEstimatedPriceTotal() + "€";
                    }
                    perSheetTvMainInfo3.setText(extraInfo);
                    // The old line is removed first so each route poll leaves only one polyline on
                    // the map.
                    map.getOverlays().remove(roadOverlay);
                    roadOverlay = new Polyline();
                    roadOverlay.setColor(Color.parseColor("#800000FF"));
                    roadOverlay.setWidth(10);
                    ArrayList<GeoPoint> routePoints = road.mRouteHigh;
                    roadOverlay.setPoints(routePoints);
                    roadOverlay.getOutlinePaint().setStyle(Paint.Style.STROKE);
                    roadOverlay.getOutlinePaint().setStrokeWidth(15);
                    // Index 0 draws the route beneath the position overlay and all markers added
                    // later.
                    map.getOverlays().add(0, roadOverlay);
                }, e -> {});
    }

    /**
     * The host activity must implement Listener; attaching to any other activity throws at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(getActivity() instanceof MapFragment.Listener)) {
            throw new RuntimeException(context + " must implement Listener");
        }
        listener = (Listener) getActivity();
    }

    /**
     * Drops the reference so the fragment no longer holds the activity after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both pollers belong to the fragment, not its view, so they are stopped only here, and
        // so is the waiting stopwatch.
        if (disposableGetDriverMarkers != null && !disposableGetDriverMarkers.isDisposed()) {
            disposableGetDriverMarkers.dispose();
        }
        if (disposableCalculateRoute != null && !disposableCalculateRoute.isDisposed()) {
            disposableCalculateRoute.dispose();
        }
        if (stopwatchWaiting != null) {
            stopwatchWaiting.release();
            stopwatchWaiting = null;
        }
    }

    /**
     * Asks Google Play services whether settings meet LocationUtils' request; setAlwaysShow keeps
     * the resolution dialog from offering a "never" option. Success needs no action.
     */
    private void checkLocationPermGoogle() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(LocationUtils.getLocationRequest());
        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied.
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure is cast to ApiException to read its status code.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // Shows the system dialog that lets the user turn on location without
                            // leaving the app.
                            resolvable.startResolutionForResult(getActivity(), REQUEST_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                    // When the settings cannot be changed from the app, only a toast is shown;
                    // nothing here shuts the app down.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Toast.makeText(getActivity().getApplicationContext(), "Unexpected error with location! App will shut down. Contact Us!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * Shows a dialog for cancelling or, with returnOrder, returning an order; a reason is
     * required, the note is optional, and both go to abortOrder with the flag.
     */
    private void confirmAbortOrder(boolean returnOrder, UUID orderId) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_abort_order);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        TextInputEditText etAbortNote = bottomSheetDialog.findViewById(R.id.etAbortNote);
        TranslateMaterialSpinner spinAbortReason = bottomSheetDialog.findViewById(R.id.spinAbortReason);
        List<OrderEnum.AbortReason> abortReasonList = Arrays.stream(OrderEnum.AbortReason.values()).collect(Collectors.toList());
        // A null first entry makes the spinner start with no reason, so the check below forces an
        // explicit choice.
        abortReasonList.add(0, null);
        spinAbortReason.setAdapter(new TranslateArrayAdapter<>(getActivity(), abortReasonList));
        spinAbortReason.setSelection(0);
        MaterialButton btnAbort = bottomSheetDialog.findViewById(R.id.btnAbort);
        // Only the button label changes for a return; the same request is sent with returnOrder
        // passed through.
        if (returnOrder) {
            btnAbort.setText("Vrátiť");
        }
        btnAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no reason the dialog stays open and a snackbar asks for one; otherwise it
                // closes before the request is sent.
                if (spinAbortReason.getSelectedItem() == null) {
                    Snackbar.make(v, "Vyberte dôvod", Snackbar.LENGTH_LONG).show();
                } else {
                    userViewModel.setLoading(LoadingEnum.LOADING);
                    bottomSheetDialog.dismiss();
                    orderService.abortOrder(returnOrder, OrderAbortDto.builder()
                            .orderId(orderId)
                            .abortNote(etAbortNote.getText().toString())
                            .abortedReason((OrderEnum.AbortReason) spinAbortReason.getSelectedItem())
                            .build()).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                        @Override
                        public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                            userViewModel.setLoading(LoadingEnum.NONE);
                            if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                userViewModel.setItem(response.body().getData());
                                if (returnOrder) {
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Objednávka vrátená", Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Objednávka zrušená", Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                if (getActivity() != null) {
                                    CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                            if (getActivity() != null) {
                                CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                            }
                            userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                        }
                    });
                }
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Confirms moving an order to the end of the queue; the button is disabled while the request
     * runs so a second tap cannot send it twice, and enabled again on any failure.
     */
    private void confirmOrderToEnd(UUID orderId) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userViewModel.setLoading(LoadingEnum.LOADING);
                btnConfirm.setEnabled(false);
                orderService.orderToEnd(orderId).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                    @Override
                    public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                        userViewModel.setLoading(LoadingEnum.NONE);
                        if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                            bottomSheetDialog.dismiss();
                            userViewModel.setItem(response.body().getData());
                            CommonUtils.snackBarSuccess(getActivity(), "Objednávka presunutá na koniec fronty", Snackbar.LENGTH_LONG).show();
                            // After success the sheet is collapsed so the driver sees the map
                            // again.
                            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        } else {
                            CommonUtils.snackBarError(view, getContext(), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                            btnConfirm.setEnabled(true);
                            bottomSheetDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                        bottomSheetDialog.dismiss();
                        if (getActivity() != null) {
                            CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(null, getActivity()), Snackbar.LENGTH_LONG).show();
                        }
                        userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                        btnConfirm.setEnabled(true);
                    }
                });
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Opens the address change dialog over the activity content via the activity's own fragment
     * manager, on the back stack so Back closes it.
     */
    private void addressChangeDialog() {
        AddressChangeDialogFragment newFragment = new AddressChangeDialogFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, newFragment).addToBackStack(null).commit();
    }

    /**
     * Forwards the lifecycle to MapView so its tiles and overlays resume and pause with the
     * fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume(); //needed for compass, my location overlays
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (map != null) {
            map.onPause();  //needed for compass, my location overlays
        }
    }
}
