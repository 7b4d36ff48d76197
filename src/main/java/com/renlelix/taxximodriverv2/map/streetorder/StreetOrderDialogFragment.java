/*
 * Builds a dialog in which a driver creates a street order from a boarding address, a destination,
 * up to two intermediate waypoints, an order type, an optional client phone, ride filters and a
 * note, and sends it to the order service. Typed text in either address field goes through a
 * debounced stream into searchAddress, which fills one shared suggestion list whose adapter
 * follows the focused field. Picking a suggestion, a locality or a reverse-geocoded position sets
 * boardAddress or destAddress, then resubscribes the text stream with one emission skipped so the
 * text set by code does not start a new search. The screen type given to newInstance chooses how
 * the dialog starts: from the current position, from a client phone looked up by PBX, or from a
 * passed phone and earlier order waypoints. setupPbxButtons is called again after every change of
 * phone or order type and decides which type toggles and create buttons are usable.
 */
package com.renlelix.taxximodriverv2.map.streetorder;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.renlelix.taxximodriverv2.MyApplication;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.component.TimePickerDialogCustom;
import com.renlelix.taxximodriverv2.enums.FilterEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.map.streetorder.multitime.MultiTimeAdapter;
import com.renlelix.taxximodriverv2.map.streetorder.picklocality.PickLocalityDialog;
import com.renlelix.taxximodriverv2.map.streetorder.waypoint.StreetWaypointAdapter;
import com.renlelix.taxximodriverv2.model.CurrentLocationViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.DriverClientDto;
import com.renlelix.taxximodriverv2.model.dto.LocalityPickerDto;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.MultiTimeDto;
import com.renlelix.taxximodriverv2.model.dto.PlaceDto;
import com.renlelix.taxximodriverv2.model.dto.TaxiserviceStatusInfo;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;
import com.renlelix.taxximodriverv2.model.dto.order.CreateStreetOrder;
import com.renlelix.taxximodriverv2.model.dto.order.FilterDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IClientService;
import com.renlelix.taxximodriverv2.networking.IGeocodeService;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.IPlaceService;
import com.renlelix.taxximodriverv2.networking.ITaxiserviceService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements View.OnClickListener so most plain buttons share the single onClick switch at the end
 * of the class; a few controls use their own anonymous listeners instead.
 */
public class StreetOrderDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Sent with every created order; the filter dialog edits a copy and only replaces this field
     * as a whole when its OK button is pressed.
     */
    private FilterDto filterDto = FilterDto.withDefaults();

    private TextInputEditText etDateTime;
    private TextInputEditText etNote;
    private Button toggleOrderTypeInstant;
    private Button toggleOrderTypeStreet;
    private Button toggleOrderTypeTime;

    private MaterialButtonToggleGroup toggleOrderTypeGroup;
    private View loadingView;
    private RecyclerView recyclerView;
    private RecyclerView rvWaypoint;
    private View dateTimeLay;
    private TextInputEditText etClientPhone;
    private TextInputEditText etBoard;
    private TextInputEditText etDestination;
    private TextInputLayout etDestinationLay;
    private TextInputLayout etBoardLay;
    private CircularProgressIndicator progressIndicator;
    private MaterialButton btnPbxPhone;
    private MaterialButton btnNewOrder;
    private MaterialButton btnAcceptOrder;
    private MaterialButton btnMultiTime;
    private MaterialButton btnDateTime;
    private Button btnClearPhone;
    private MaterialButton btnFilter;
    private Context context;
    private GeocodeSearchAdapter adapterBoard;
    private GeocodeSearchAdapter adapterDest;
    /**
     * The picked boarding address; null means nothing is picked. searchAddress resets it to null
     * on each new search, so typed text alone never counts as an address and createStreetOrder
     * refuses to send.
     */
    private GeocodeResponse.AddressResult boardAddress;
    private GeocodeResponse.AddressResult destAddress;
    /**
     * Text-change streams of the two address fields; each is subscribed, unsubscribed and
     * resubscribed through subscriptionBoard and subscriptionDest around every text change made by
     * code.
     */
    private Observable<CharSequence> observableBoard;
    private Observable<CharSequence> observableDest;
    private Subscription subscriptionBoard;
    private Subscription subscriptionDest;
    /**
     * The service proxies are created from the shared Retrofit instance when each fragment object
     * is constructed.
     */
    private IGeocodeService geocodeService = RetrofitClientInstance.getRetrofitInstance().create(IGeocodeService.class);
    private IPlaceService placeService = RetrofitClientInstance.getRetrofitInstance().create(IPlaceService.class);
    private ITaxiserviceService taxiserviceService = RetrofitClientInstance.getRetrofitInstance().create(ITaxiserviceService.class);
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    private IClientService clientService = RetrofitClientInstance.getRetrofitInstance().create(IClientService.class);
    private SwitchMaterial switchLocalAddress;
    private ImageButton btnTaxiStatus;
    private StreetWaypointAdapter streetWaypointAdapter;
    private CurrentLocationViewModel currentLocationViewModel;
    private UserViewModel userViewModel;
    /**
     * The single date and time chosen for a TIME order; datePicker uses it as the default date and
     * the multi-time dialog as its anchor and title.
     */
    private ZonedDateTime dateTime;
    /**
     * The times actually sent with the order: a valid single pick leaves exactly one checked
     * entry, the multi-time dialog replaces them with its checked entries, and leaving the Time
     * type clears them.
     */
    private List<MultiTimeDto> dateTimes = new ArrayList<>();
    private BadgeDrawable badgeMultiTime;
    private BadgeDrawable badgeFilter;
    /**
     * Phone sent with the order; null means no client, which limits the order types
     * setupPbxButtons offers. originClientPhone is only the value passed in the arguments.
     */
    private String clientPhone;
    private String originClientPhone;
    /**
     * Waypoints of an earlier order passed in the arguments; setupFromCallLog reads its BOARD and,
     * when showDestAddress is set, its DESTINATION entries in ORDERS mode.
     */
    private List<WaypointDto> originWaypointList;
    private boolean showDestAddress;
    private Chip chipFromCallLog;
    private Chip chipFromActualOrders;
    private StreetOrderScreenType screenType = StreetOrderScreenType.DEFAULT;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Creates the dialog with only a screen type, so originClientPhone stays null and the waypoint
     * list becomes empty in onCreate.
     */
    public static StreetOrderDialogFragment newInstance(StreetOrderScreenType screenType) {
        StreetOrderDialogFragment fragment = new StreetOrderDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("screenType", screenType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the dialog with a client phone, used by modes that start from a known number.
     */
    public static StreetOrderDialogFragment newInstance(StreetOrderScreenType screenType, String phone) {
        StreetOrderDialogFragment fragment = new StreetOrderDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("screenType", screenType);
        args.putString("phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The waypoint list is copied into an ArrayList so the bundle argument is Serializable;
     * waypointList must not be null, because the ArrayList copy constructor throws on null.
     */
    public static StreetOrderDialogFragment newInstance(StreetOrderScreenType screenType, String phone, List<WaypointDto> waypointList, boolean showDestAddress) {
        StreetOrderDialogFragment fragment = new StreetOrderDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("screenType", screenType);
        args.putString("phone", phone);
        args.putBoolean("showDestAddress", showDestAddress);
        args.putSerializable("waypointList", new ArrayList<>(waypointList));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            screenType = (StreetOrderScreenType) getArguments().get("screenType");
            originClientPhone = getArguments().getString("phone", null);
            showDestAddress = getArguments().getBoolean("showDestAddress", false);
            originWaypointList = getArguments().get("waypointList") != null ? (List) getArguments().get("waypointList") : new ArrayList<>();
        } else {
            screenType = StreetOrderScreenType.DEFAULT;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.street_order_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Switches the activity window to pan mode while the dialog is shown; onDetach puts resize
        // mode back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Scoped to the activity, so the user set after a created order is seen by other screens;
        // setupPbxButtons and setupFromCallLog expect its value to be non-null.
        userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);
        loadingView = view.findViewById(R.id.loading_layout);
        progressIndicator = view.findViewById(R.id.progressIndicator);
        view.findViewById(R.id.btnClose).setOnClickListener(this);
        view.findViewById(R.id.btnPosition).setOnClickListener(this);
        switchLocalAddress = view.findViewById(R.id.switchLocalAddress);
        // The local-address choice defaults to true when it was never saved; the switch writes
        // every change back at once and searchAddress reads it on each search.
        boolean value = MyApplication.getInstance().getMyPreferenceManager().getBoolean("local_address", true);
        switchLocalAddress.setChecked(value);
        switchLocalAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean value) {
                MyApplication.getInstance().getMyPreferenceManager().saveData("local_address", value);
            }
        });
        view.findViewById(R.id.btnPickDestLocality).setOnClickListener(this);
        view.findViewById(R.id.btnPickBoardLocality).setOnClickListener(this);
        view.findViewById(R.id.btnAddWaypoint).setOnClickListener(this);
        toggleOrderTypeStreet = view.findViewById(R.id.toggleOrderTypeStreet);
        toggleOrderTypeInstant = view.findViewById(R.id.toggleOrderTypeInstant);
        toggleOrderTypeTime = view.findViewById(R.id.toggleOrderTypeTime);


        btnPbxPhone = view.findViewById(R.id.btnPbxPhone);
        btnPbxPhone.setOnClickListener(this);
        btnNewOrder = view.findViewById(R.id.btnNewOrder);
        btnNewOrder.setOnClickListener(this);
        btnAcceptOrder = view.findViewById(R.id.btnAcceptOrder);
        btnAcceptOrder.setOnClickListener(this);
        btnTaxiStatus = view.findViewById(R.id.btnTaxiStatus);
        btnTaxiStatus.setOnClickListener(this);


        etBoardLay = view.findViewById(R.id.etBoardLay);
        etDestinationLay = view.findViewById(R.id.etDestLay);
        etBoard = view.findViewById(R.id.etBoard);
        etDestination = view.findViewById(R.id.etDestination);
        etClientPhone = view.findViewById(R.id.etClientPhone);
        btnClearPhone = view.findViewById(R.id.btnClearPhone);
        // Clearing the phone falls back to the Street type; the check fires the toggle listener,
        // which already calls setupPbxButtons, and the explicit call afterwards recomputes with
        // clientPhone now null.
        btnClearPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etClientPhone.getText().clear();
                clientPhone = null;
                btnClearPhone.setEnabled(false);
                toggleOrderTypeGroup.check(R.id.toggleOrderTypeStreet);
                setupPbxButtons();
            }
        });
        btnDateTime = view.findViewById(R.id.btnDateTime);
        btnDateTime.setOnClickListener(this);
        btnMultiTime = view.findViewById(R.id.btnMultiTime);
        btnMultiTime.setOnClickListener(this);
        // context is set in onAttach, which runs before onViewCreated, so it is available to
        // create the badges.
        badgeMultiTime = BadgeDrawable.create(context);
        badgeFilter = BadgeDrawable.create(context);
        btnFilter = view.findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(this);
        dateTimeLay = view.findViewById(R.id.dateTimeLay);
        etDateTime = view.findViewById(R.id.etDateTime);
        etNote = view.findViewById(R.id.etNote);
        toggleOrderTypeGroup = view.findViewById(R.id.toggleOrderTypeGroup);
        // The group reports both checks and unchecks; only the newly checked button is handled.
        // Any type other than Time clears dateTime, dateTimes and the shown text, so a later
        // non-TIME order sends no times.
        toggleOrderTypeGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    if (checkedId == R.id.toggleOrderTypeTime) {
                        dateTimeLay.setVisibility(View.VISIBLE);
                        setupMultiBadge();
                    } else {
                        dateTime = null;
                        dateTimes.clear();
                        etDateTime.setText(null);
                        dateTimeLay.setVisibility(View.GONE);
                        setupMultiBadge();
                    }
                    setupPbxButtons();
                }
            }
        });
        // Checking Street here fires the listener above, which calls setupMultiBadge and
        // setupPbxButtons; every button, the badge and the view model they use are bound before
        // this line.
        toggleOrderTypeGroup.check(R.id.toggleOrderTypeStreet);
        // Clears the boarding text, its suggestions and the picked address together; the empty
        // text never reaches a search because the stream drops input shorter than three
        // characters.
        etBoardLay.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etBoard.setText("");
                adapterBoard.setLocalDataSet(new ArrayList<>());
                adapterBoard.notifyDataSetChanged();
                boardAddress = null;
            }
        });
        etDestinationLay.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDestination.setText("");
                adapterDest.setLocalDataSet(new ArrayList<>());
                adapterDest.notifyDataSetChanged();
                destAddress = null;
            }
        });
        // Both fields share one suggestion RecyclerView, so gaining focus swaps in that field's
        // adapter; recyclerView is assigned below, before any focus change can occur.
        etBoard.setOnFocusChangeListener((_view, hasFocus) -> {
            if (hasFocus) {
                recyclerView.setAdapter(adapterBoard);
            }
        });
        etDestination.setOnFocusChangeListener((_view, hasFocus) -> {
            if (hasFocus) {
                recyclerView.setAdapter(adapterDest);
            }
        });
        // Drops text shorter than three characters and waits 800 ms after the last change, so
        // quickly typing "Main" produces one search for "Main". Debounce delivers on a background
        // scheduler, hence observeOn back to the main thread before views are touched.
        observableBoard = RxTextView.textChanges(etBoard)
                .filter(s -> s.length() >= 3)
                .debounce(800, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
        observableDest = RxTextView.textChanges(etDestination)
                .filter(s -> s.length() >= 3)
                .debounce(800, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A tapped suggestion becomes the boarding address. The stream is unsubscribed while the
        // text is set, then resubscribed with skip(1) because a new text-changes subscription
        // first emits the current text, which would otherwise search again and reset boardAddress.
        adapterBoard = new GeocodeSearchAdapter(new ArrayList<>(), new GeocodeSearchAdapter.Listener() {
            @Override
            public void onClick(GeocodeResponse.AddressResult item) {
                boardAddress = item;
                subscriptionBoard.unsubscribe();
                etBoard.setText(item.getText());
                // Selection at 0 shows the start of a long address rather than its end.
                etBoard.setSelection(0);
                subscriptionBoard = observableBoard.skip(1).subscribe(getSubscriberBoard());
                // Hiding the keyboard and clearing focus is best effort; any exception, for
                // example with no activity, is ignored.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    etBoard.clearFocus();
                } catch (Exception e) {
                }
            }
        });
        // Same steps as the boarding adapter, applied to the destination field, destAddress and
        // its own subscription.
        adapterDest = new GeocodeSearchAdapter(new ArrayList<>(), new GeocodeSearchAdapter.Listener() {
            @Override
            public void onClick(GeocodeResponse.AddressResult item) {
                destAddress = item;
                subscriptionDest.unsubscribe();
                etDestination.setText(item.getText());
                etDestination.setSelection(0);
                subscriptionDest = observableDest.skip(1).subscribe(getSubscriberDest());
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    etDestination.clearFocus();
                } catch (Exception e) {
                }
            }
        });
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        currentLocationViewModel = new ViewModelProvider(getActivity()).get(CurrentLocationViewModel.class);
        chipFromCallLog = view.findViewById(R.id.chipFromCallLog);
        chipFromActualOrders = view.findViewById(R.id.chipFromActualOrders);

        chipFromActualOrders.setVisibility(View.GONE);
        chipFromCallLog.setVisibility(View.GONE);

        rvWaypoint = view.findViewById(R.id.rvWaypoint);
        rvWaypoint.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the location held by the view model at this moment, not later updates,
        // plus the local-address switch. The delete callback only notifies the RecyclerView of the
        // removal at that position; a tap on an item does nothing here.
        streetWaypointAdapter = new StreetWaypointAdapter(
                new ArrayList<>(),
                new StreetWaypointAdapter.Listener() {
                    @Override
                    public void onDelete(CreateStreetOrder.CreateWaypointDto item, int position) {
                        streetWaypointAdapter.notifyItemRemoved(position);
                    }

                    @Override
                    public void onClick(GeocodeResponse.AddressResult item) {
                    }
                },
                context,
                currentLocationViewModel.getSelectedItem().getValue(),
                switchLocalAddress);
        rvWaypoint.setAdapter(streetWaypointAdapter);
        // Enables drag reordering of the waypoint list with the callback defined below.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(rvWaypoint);

        // DEFAULT and CALLOG locate the driver for the boarding address, DISPATCH also looks up
        // the client behind the PBX call, and ORDERS skips the location lookup because the
        // boarding address comes from the earlier order.
        if (screenType == StreetOrderScreenType.DEFAULT) {
            setupInitBoard();
        } else if (screenType == StreetOrderScreenType.DISPATCH) {
            setupInitBoard();
            getUserByPbxPhone();
        } else if (screenType == StreetOrderScreenType.CALLOG) {
            setupInitBoard();
            chipFromCallLog.setVisibility(View.VISIBLE);
            setupFromCallLog();
        } else if (screenType == StreetOrderScreenType.ORDERS) {
            chipFromActualOrders.setVisibility(View.VISIBLE);
            setupFromCallLog();
        }
        // Recomputes the buttons once more after the screen-type setup; the asynchronous lookups
        // call it again when they finish.
        setupPbxButtons();

        // In ORDERS mode setupFromCallLog may already have set the text and address; skipping the
        // initial emission keeps that prefill from being searched and its address reset. With
        // nothing picked, the initial text is empty and the length filter drops it anyway.
        subscriptionBoard = observableBoard.skip(boardAddress != null ? 1 : 0).subscribe(getSubscriberBoard());
        subscriptionDest = observableDest.skip(destAddress != null ? 1 : 0).subscribe(getSubscriberDest());
    }

    /**
     * Shared by the CALLOG and ORDERS modes: uses the passed phone, switches to Instant, locks the
     * phone field, optionally prefills addresses from the earlier order, then loads the client's
     * recent addresses as suggestions.
     */
    private void setupFromCallLog() {
        if (isAdded()) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Zistené číslo zákazníka", BaseTransientBottomBar.LENGTH_SHORT).show();
        }
        // Checking Instant runs setupPbxButtons while clientPhone is still null, so it is called
        // again below once the phone is assigned.
        toggleOrderTypeGroup.check(R.id.toggleOrderTypeInstant);
        loadingView.setVisibility(View.GONE);
        clientPhone = originClientPhone;
        // The phone is shown only when the taxi service setting allows it; otherwise a fixed
        // placeholder is shown, while clientPhone still carries the real number for the order.
        if (userViewModel.getItem().getValue().getTaxiservice().isShowClientPhoneDriverDispatch()) {
            etClientPhone.setText(clientPhone);
        } else {
            etClientPhone.setText("SKRYTÉ");
        }
        btnClearPhone.setEnabled(false);
        // The clear and PBX buttons are disabled so the passed number cannot be replaced;
        // setupPbxButtons only ever disables the PBX button, so it stays off.
        btnPbxPhone.setEnabled(false);
        setupPbxButtons();

        if (screenType == StreetOrderScreenType.ORDERS) {
            // Takes the first BOARD waypoint; if there is none the field stays empty and
            // boardAddress stays null.
            WaypointDto board = originWaypointList.stream().filter(e -> e.getType().equals(WaypointEnum.TypeEnum.BOARD)).findFirst().orElse(null);
            if (board != null) {
                etBoard.setText(board.getAddress());
                // Only coordinates and text are copied, which is all createStreetOrder reads from
                // a picked address.
                boardAddress = new GeocodeResponse.AddressResult();
                boardAddress.setLatitude(board.getLatitude());
                boardAddress.setLongitude(board.getLongitude());
                boardAddress.setText(board.getAddress());
            }
            if (showDestAddress) {
                WaypointDto dest = originWaypointList.stream().filter(e -> e.getType().equals(WaypointEnum.TypeEnum.DESTINATION)).findFirst().orElse(null);
                if (dest != null) {
                    etDestination.setText(dest.getAddress());
                    destAddress = new GeocodeResponse.AddressResult();
                    destAddress.setLatitude(dest.getLatitude());
                    destAddress.setLongitude(dest.getLongitude());
                    destAddress.setText(dest.getAddress());
                }
            }
        }
        // Uses clientPhone as set above, so it must run after the assignment.
        getClientLastWaypoints();
    }

    // reorders waypoints by vertical drag
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        // The helper reports drags one neighbour at a time: dragging A down over B in [A, B] gives
        // from 0 to 1 and the list becomes [B, A]. Both rows are rebound after the move so their
        // content matches their new positions; returning true accepts the move.
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            Collections.swap(streetWaypointAdapter.getLocalDataSet(), fromPosition, toPosition);
            streetWaypointAdapter.notifyItemMoved(fromPosition, toPosition);
            streetWaypointAdapter.notifyItemChanged(fromPosition, false);
            streetWaypointAdapter.notifyItemChanged(toPosition, false);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }
    };

    /**
     * Needs fine or coarse location permission, otherwise shows a snackbar asking to turn on GPS
     * and stops. The last known location can be null with no recent fix, which leaves the boarding
     * field untouched and shows a snackbar; the listener is tied to the activity's lifecycle.
     */
    private void setupInitBoard() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Zapnite GPS", Snackbar.LENGTH_LONG).show();
            return;
        }
        fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    setupInitBoard(location);
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Nepodarilo sa zistiť vašu polohu", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A fresh Subscriber is built for every subscription because an RxJava 1 Subscriber stays
     * unsubscribed once its subscription is cancelled.
     */
    private Subscriber<CharSequence> getSubscriberBoard() {
        return new Subscriber<CharSequence>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // An error ends the stream, so no more searches run for this field until the next
                // resubscription.
                Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(CharSequence s) {
                searchAddress(s.toString(), adapterBoard);
            }
        };
    }

    private Subscriber<CharSequence> getSubscriberDest() {
        return new Subscriber<CharSequence>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(CharSequence s) {
                searchAddress(s.toString(), adapterDest);
            }
        };
    }

    /**
     * Called with the adapter of the field being typed in; the adapter's identity decides which
     * picked address is cleared, since the text no longer matches it. With the local switch on,
     * the place service is asked and each result's display name becomes the suggestion text;
     * otherwise the geocoding service is asked.
     */
    private void searchAddress(String s, GeocodeSearchAdapter adapter) {
        if (adapter == adapterBoard) {
            boardAddress = null;
        } else {
            destAddress = null;
        }
        if (s.isEmpty()) {
            adapter.setLocalDataSet(new ArrayList<>());
            adapter.notifyDataSetChanged();
            return;
        }
        // One progress indicator serves every request; the first response to arrive hides it, even
        // while another request is still pending.
        progressIndicator.setVisibility(View.VISIBLE);
        if (switchLocalAddress.isChecked()) {
            Call<List<PlaceDto>> call = placeService.findGeo(s);
            call.enqueue(new Callback<List<PlaceDto>>() {
                @Override
                public void onResponse(Call<List<PlaceDto>> call, Response<List<PlaceDto>> response) {
                    // Callbacks can arrive after the dialog has closed; isAdded stops them from
                    // touching views or the context.
                    if (!isAdded()) return;
                    progressIndicator.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        List<GeocodeResponse.AddressResult> list = response.body().stream().map(e -> {
                            GeocodeResponse.AddressResult addressResult = new GeocodeResponse.AddressResult();
                            addressResult.setLatitude(e.getLatitude());
                            addressResult.setLongitude(e.getLongitude());
                            addressResult.setText(e.getDisplayName());
                            return addressResult;
                        }).collect(Collectors.toList());
                        adapter.setLocalDataSet(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<List<PlaceDto>> call, Throwable t) {
                    if (!isAdded()) return;
                    progressIndicator.setVisibility(View.GONE);
                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresy", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            String key = MyApplication.getInstance().getGeocodeKeyApi();
            // When a location is known, the search is biased towards it, with coordinates sent as
            // strings, for example 48.14 becomes "48.14"; without one the unbiased query is used.
            Location lastLocation = currentLocationViewModel.getSelectedItem().getValue();
            Call<GeocodeResponse> call = lastLocation == null
                    ? geocodeService.search(key, s)
                    : geocodeService.search(key, s, "" + lastLocation.getLatitude(), "" + lastLocation.getLongitude());
            call.enqueue(new Callback<GeocodeResponse>() {
                @Override
                public void onResponse(Call<GeocodeResponse> call, Response<GeocodeResponse> response) {
                    if (!isAdded()) return;
                    progressIndicator.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        List<GeocodeResponse.AddressResult> list = response.body().getData();
                        adapter.setLocalDataSet(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<GeocodeResponse> call, Throwable t) {
                    if (!isAdded()) return;
                    progressIndicator.setVisibility(View.GONE);
                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresy", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reverse-geocodes the position and uses the first result as the boarding address; an empty or
     * missing list leaves the field as it was. This runs asynchronously after onViewCreated has
     * created subscriptionBoard, which the handler below unsubscribes and replaces with the same
     * skip(1) pattern.
     */
    private void setupInitBoard(@NonNull Location location) {
        if (location == null) return;
        progressIndicator.setVisibility(View.VISIBLE);
        String key = MyApplication.getInstance().getGeocodeKeyApi();
        Call<GeocodeResponse> call = geocodeService.reverse(key, location.getLatitude(), location.getLongitude());
        call.enqueue(new Callback<GeocodeResponse>() {
            @Override
            public void onResponse(Call<GeocodeResponse> call, Response<GeocodeResponse> response) {
                if (!isAdded()) return;
                progressIndicator.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    List<GeocodeResponse.AddressResult> list = response.body().getData();
                    boolean isEmptyList = list == null || list.size() <= 0;
                    if (!isEmptyList) {
                        GeocodeResponse.AddressResult addressResult = list.get(0);
                        boardAddress = addressResult;
                        subscriptionBoard.unsubscribe();
                        etBoard.setText(addressResult.getText());
                        etBoard.setSelection(0);
                        subscriptionBoard = observableBoard.skip(1).subscribe(getSubscriberBoard());
                    }
                } else {
                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresu", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GeocodeResponse> call, Throwable t) {
                if (!isAdded()) return;
                progressIndicator.setVisibility(View.GONE);
                Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa načítať adresy", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * At most two intermediate waypoints: with zero or one in the list a new empty one is added,
     * with two a snackbar is shown instead.
     */
    private void addWaypoint() {
        if (streetWaypointAdapter.getLocalDataSet().size() >= 2) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Maximálny počet prejazdových bodov 2", Toast.LENGTH_SHORT).show();
            return;
        } else {
            streetWaypointAdapter.addWaypoint();
        }
    }

    /**
     * Checks, in order, both addresses, the order type, at least one time for TIME, and
     * coordinates on every waypoint, then shows the loading overlay and sends the order.
     * streetType is ACCEPT from the accept button and NEW from the new-order button.
     */
    private void createStreetOrder(OrderEnum.StreetType streetType) {
        if (boardAddress == null || destAddress == null) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Vyberte adresy", Toast.LENGTH_SHORT).show();
            return;
        }
        CreateStreetOrder.CreateWaypointDto board = CreateStreetOrder.CreateWaypointDto.builder()
                .latitude(boardAddress.getLatitude())
                .longitude(boardAddress.getLongitude())
                .address(boardAddress.getText())
                .build();
        CreateStreetOrder.CreateWaypointDto dest = CreateStreetOrder.CreateWaypointDto.builder()
                .latitude(destAddress.getLatitude())
                .longitude(destAddress.getLongitude())
                .address(destAddress.getText())
                .build();
        OrderEnum.Type type;
        // With no button checked the group returns no id, which falls to the default and sends
        // STREET.
        switch (toggleOrderTypeGroup.getCheckedButtonId()) {
            case R.id.toggleOrderTypeInstant:
                type = OrderEnum.Type.INSTANT;
                break;
            case R.id.toggleOrderTypeStreet:
                type = OrderEnum.Type.STREET;
                break;
            case R.id.toggleOrderTypeTime:
                type = OrderEnum.Type.TIME;
                break;
            default:
                type = OrderEnum.Type.STREET;
                break;
        }
        // A TIME order needs at least one date in dateTimes, which are sent: the single pick
        // puts itself there, a multi-time selection replaces them.
        if (type == OrderEnum.Type.TIME && dateTimes.isEmpty()) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Vyberte dátum a čas", Toast.LENGTH_SHORT).show();
            return;
        }

        // The adapter's own list is validated and sent; a waypoint added but never filled has null
        // coordinates and blocks sending.
        List<CreateStreetOrder.CreateWaypointDto> waypoints = streetWaypointAdapter.getLocalDataSet();
        if (waypoints.stream().anyMatch(e -> e.getLatitude() == null || e.getLongitude() == null)) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Vyplňte všetky prejazdové body", Toast.LENGTH_SHORT).show();
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        // dateTimes is empty for every type but TIME, because the toggle listener clears it, so
        // only TIME orders send times. A note of zero length is sent as null, while whitespace is
        // sent as typed.
        CreateStreetOrder streetOrder = CreateStreetOrder.builder()
                .boardWaypoint(board)
                .destWaypoint(dest)
                .waypoints(waypoints)
                .type(type)
                .filter(filterDto)
                .clientPhone(clientPhone)
                .streetType(streetType)
                .dateTimes(dateTimes.stream().map(MultiTimeDto::getDateTime).collect(Collectors.toList()))
                .note(TextUtils.isEmpty(etNote.getText().toString()) ? null : etNote.getText().toString())
                .build();
        orderService.createStreetOrder(streetOrder).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
            @Override
            public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                // Success needs both an HTTP success code and a result status other than FAILED.
                if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                    if (isAdded()) {
                        Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Objednávka vytvorená", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes, unless already gone, and the returned user replaces the
                    // current one in the shared view model.
                    if (isAdded()) {
                        // On success the loading overlay stays visible because the dialog is being
                        // removed; only the failure paths hide it.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    userViewModel.setItem(response.body().getData());
                } else {
                    if (isAdded()) {
                        Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa vytvoriť objednávku", Toast.LENGTH_SHORT).show();
                    }
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                if (isAdded()) {
                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa vytvoriť objednávku", Toast.LENGTH_SHORT).show();
                }
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the client service, with no arguments, for the client of the driver's PBX call. On
     * success the order becomes Instant, the phone is set, and the client's known addresses fill
     * both suggestion lists; on any failure the dialog returns to Street with no phone.
     */
    private void getUserByPbxPhone() {
        loadingView.setVisibility(View.VISIBLE);
        clientService.getUserByPbxPhoneV2().enqueue(new Callback<MessageAwareSimpleResult<DriverClientDto>>() {
            @Override
            public void onResponse(Call<MessageAwareSimpleResult<DriverClientDto>> call, Response<MessageAwareSimpleResult<DriverClientDto>> response) {
                if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                    if (isAdded()) {
                        Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Zistené číslo zákazníka", BaseTransientBottomBar.LENGTH_SHORT).show();
                    }
                    // Checking Instant triggers setupPbxButtons before the phone is stored, so it
                    // is called again after clientPhone is assigned.
                    toggleOrderTypeGroup.check(R.id.toggleOrderTypeInstant);
                    loadingView.setVisibility(View.GONE);
                    clientPhone = response.body().getData().getPhone();
                    if (userViewModel.getItem().getValue().getTaxiservice().isShowClientPhoneDriverDispatch()) {
                        etClientPhone.setText(response.body().getData().getPhone());
                    } else {
                        etClientPhone.setText("SKRYTÉ");
                    }
                    // Unlike the call-log mode, a phone found here can be cleared again by the
                    // user.
                    btnClearPhone.setEnabled(true);
                    setupPbxButtons();

                    List<GeocodeResponse.AddressResult> list = response.body().getData().getWaypoints().stream()
                            .map(e -> {
                                GeocodeResponse.AddressResult addressResult = new GeocodeResponse.AddressResult();
                                addressResult.setLatitude(e.getLatitude());
                                addressResult.setLongitude(e.getLongitude());
                                addressResult.setText(e.getAddress());
                                return addressResult;
                            })
                            .collect(Collectors.toList());
                    adapterBoard.setLocalDataSet(list);
                    adapterBoard.notifyDataSetChanged();
                    adapterDest.setLocalDataSet(list);
                    adapterDest.notifyDataSetChanged();
                    // Focusing the boarding field makes its focus listener put adapterBoard into
                    // the shared list, so the client's addresses show at once.
                    etBoard.requestFocus();
                } else {
                    if (isAdded()) {
                        Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa získať číslo zákazníka", Toast.LENGTH_SHORT).show();
                    }
                    toggleOrderTypeGroup.check(R.id.toggleOrderTypeStreet);
                    etClientPhone.setText(null);
                    clientPhone = null;
                    btnClearPhone.setEnabled(false);
                    loadingView.setVisibility(View.GONE);
                    setupPbxButtons();
                }
            }

            @Override
            public void onFailure(Call<MessageAwareSimpleResult<DriverClientDto>> call, Throwable t) {
                if (isAdded()) {
                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa získať číslo zákazníka", Toast.LENGTH_SHORT).show();
                }
                toggleOrderTypeGroup.check(R.id.toggleOrderTypeStreet);
                loadingView.setVisibility(View.GONE);
                etClientPhone.setText(null);
                clientPhone = null;
                btnClearPhone.setEnabled(false);
                setupPbxButtons();
            }
        });
    }

    /**
     * Fetches the recent addresses for clientPhone and offers them as suggestions for both fields;
     * an unsuccessful response or a failure only hides the loading overlay.
     */
    private void getClientLastWaypoints() {
        loadingView.setVisibility(View.VISIBLE);
        clientService.getClientLastWaypoints(clientPhone).enqueue(new Callback<List<DriverClientDto.Waypoint>>() {
            @Override
            public void onResponse(Call<List<DriverClientDto.Waypoint>> call, Response<List<DriverClientDto.Waypoint>> response) {
                loadingView.setVisibility(View.GONE);
                if (!response.isSuccessful()) {
                    return;
                } else {
                    List<GeocodeResponse.AddressResult> list = response.body().stream()
                            .map(e -> {
                                GeocodeResponse.AddressResult addressResult = new GeocodeResponse.AddressResult();
                                addressResult.setLatitude(e.getLatitude());
                                addressResult.setLongitude(e.getLongitude());
                                addressResult.setText(e.getAddress());
                                return addressResult;
                            })
                            .collect(Collectors.toList());
                    adapterBoard.setLocalDataSet(list);
                    adapterBoard.notifyDataSetChanged();
                    adapterDest.setLocalDataSet(list);
                    adapterDest.notifyDataSetChanged();
                    etBoard.requestFocus();
                }
            }

            @Override
            public void onFailure(Call<List<DriverClientDto.Waypoint>> call, Throwable t) {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens a date picker on the chosen dateTime, or on today. The picker uses zero-based months,
     * so March, value 3, is passed as 2, and month + 1 turns it back.
     */
    private void datePicker() {
        ZonedDateTime dateTimeDefStart = ZonedDateTime.now();
        ZonedDateTime dateTimeDefCurrent = dateTime != null ? dateTime : dateTimeDefStart;
        int year = dateTimeDefCurrent.getYear();
        int month = dateTimeDefCurrent.getMonthValue() - 1;
        int day = dateTimeDefCurrent.getDayOfMonth();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picked date gets the current clock time with seconds at zero, or, after an
                // earlier pick, that pick's hour and minute. Year, month and day are set in that
                // order, so with today on 31 January, picking 15 February first becomes 28 or 29
                // February and then 15 February.
                ZonedDateTime dateTime = ZonedDateTime.now()
                        .withYear(year)
                        .withMonth(month + 1)
                        .withDayOfMonth(dayOfMonth)
                        .withSecond(0);
                if (StreetOrderDialogFragment.this.dateTime != null) {
                    dateTime = dateTime.withSecond(0)
                            .withHour(StreetOrderDialogFragment.this.dateTime.getHour())
                            .withMinute(StreetOrderDialogFragment.this.dateTime.getMinute());
                }
                timePicker(dateTime);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Opens the time picker on the hour and minute carried by the date from datePicker.
     */
    private void timePicker(ZonedDateTime _dateTime) {
        int hour = _dateTime.getHour();
        int minute = _dateTime.getMinute();
        TimePickerDialogCustom timePickerDialog = new TimePickerDialogCustom(getActivity(), new TimePickerDialogCustom.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hourOfDay, int minute) {
                // A result earlier than now is refused and clears all time state: at 14:30,
                // picking 14:00 on the same day resets dateTime and dateTimes and disables the
                // multi-time button.
                if (_dateTime.withHour(hourOfDay).withMinute(minute).isBefore(ZonedDateTime.now())) {
                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Dátum a čas nemôže byť v minulosti", Toast.LENGTH_SHORT).show();
                    dateTime = null;
                    dateTimes.clear();
                    etDateTime.setText(null);
                    btnMultiTime.setEnabled(false);
                    setupMultiBadge();
                } else {
                    // A valid pick replaces dateTimes with this one checked entry, shows it in the
                    // short localized format, and enables the multi-time button; that button is
                    // only enabled here, so dateTime is non-null whenever the multi-time dialog
                    // opens.
                    dateTime = _dateTime.withHour(hourOfDay).withMinute(minute);
                    dateTimes.clear();
                    dateTimes.add(new MultiTimeDto(dateTime, true));
                    etDateTime.setText(dateTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)));
                    btnMultiTime.setEnabled(true);
                    setupMultiBadge();
                }
            }
        }, hour, minute);
        timePickerDialog.show();
    }


    /**
     * Needs a non-null dateTime, used for the title and passed to the adapter with the current
     * dateTimes. The list starts empty and is read on OK, where only its checked entries replace
     * dateTimes; checking none leaves a TIME order with no times, which createStreetOrder refuses.
     * Cancel keeps dateTimes unchanged.
     */
    private void openMultiTimePicker() {
        View multiTimePickerView = getLayoutInflater().inflate(R.layout.dialog_multi_time_picker, null);
        List<MultiTimeDto> list = new ArrayList<>();
        RecyclerView recyclerView = multiTimePickerView.findViewById(R.id.rv);
        MultiTimeAdapter adapter = new MultiTimeAdapter(dateTime, dateTimes, list, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle("Multičasovka " + dateTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)));
        builder.setView(multiTimePickerView);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", (dialog, which) -> {
            dateTimes.clear();
            dateTimes.addAll(list.stream().filter(e -> e.isChecked()).collect(Collectors.toList()));
            setupMultiBadge();
            dialog.dismiss();
        });
        builder.setNegativeButton("Zrušiť", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Detaching first keeps repeated calls from attaching the badge twice. The badge is attached
     * only for the Time type and shows the count of times, hidden at zero; for example three
     * selected times show 3.
     */
    private void setupMultiBadge() {
        BadgeUtils.detachBadgeDrawable(badgeMultiTime, btnMultiTime);
        if (toggleOrderTypeGroup.getCheckedButtonId() == R.id.toggleOrderTypeTime) {
            BadgeUtils.attachBadgeDrawable(badgeMultiTime, btnMultiTime);
            badgeMultiTime.setNumber(dateTimes.size());
            if (dateTimes.size() > 0) {
                badgeMultiTime.setVisible(true);
            } else {
                badgeMultiTime.setVisible(false);
            }
        }
    }

    /**
     * All toggles edit a copy of the filter, so cancelling leaves filterDto unchanged. On OK the
     * copy replaces filterDto and the badge shows the number of active filters, hidden when that
     * number is zero.
     */
    private void openFilterDialog() {
        FilterDto tempFilterDto = new FilterDto(filterDto);
        View filterDialogView = getLayoutInflater().inflate(R.layout.dialog_filter, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setView(filterDialogView);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", (dialog, which) -> {
            this.filterDto = tempFilterDto;
            BadgeUtils.attachBadgeDrawable(badgeFilter, btnFilter);
            long activeFilters = this.filterDto.countActiveFilters();
            badgeFilter.setNumber((int) activeFilters);
            if (activeFilters > 0) {
                badgeFilter.setVisible(true);
            } else {
                badgeFilter.setVisible(false);
            }
        });
        builder.setNegativeButton("Zrušiť", (dialog, which) -> {
        });

        // Each group maps button ids to values; unchecking a button stores the group's default,
        // ANY for the enum filters and 0 for the person count.
        FlexboxLayout paymentTerminal = filterDialogView.findViewById(R.id.togglePaymentTerminal);
        Map<Integer, FilterEnum.PaymentTerminal> paymentTerminalValues = new HashMap<>();
        paymentTerminalValues.put(R.id.togglePaymentTerminalYes, FilterEnum.PaymentTerminal.YES);
        setupToggleGroup(paymentTerminal, paymentTerminalValues, tempFilterDto::setPaymentTerminal, tempFilterDto::getPaymentTerminal, FilterEnum.PaymentTerminal.ANY);

        FlexboxLayout maxPerson = filterDialogView.findViewById(R.id.toggleMaxPerson);
        Map<Integer, Integer> maxPersonValues = new HashMap<>();
        maxPersonValues.put(R.id.toggleMaxPerson3, 3);
        maxPersonValues.put(R.id.toggleMaxPerson4, 4);
        maxPersonValues.put(R.id.toggleMaxPerson5, 5);
        maxPersonValues.put(R.id.toggleMaxPerson6, 6);
        setupToggleGroup(maxPerson, maxPersonValues, tempFilterDto::setMaxPerson, tempFilterDto::getMaxPerson, 0);

        FlexboxLayout childrenChair = filterDialogView.findViewById(R.id.toggleChildrenChair);
        Map<Integer, FilterEnum.ChildrenChair> childrenChairValues = new HashMap<>();
        childrenChairValues.put(R.id.toggleChildrenChairBooster, FilterEnum.ChildrenChair.BOOSTER);
        childrenChairValues.put(R.id.toggleMaxPersonSeat, FilterEnum.ChildrenChair.SEAT);
        setupToggleGroup(childrenChair, childrenChairValues, tempFilterDto::setChildrenChair, tempFilterDto::getChildrenChair, FilterEnum.ChildrenChair.ANY);

        FlexboxLayout animal = filterDialogView.findViewById(R.id.toggleAnimal);
        Map<Integer, FilterEnum.Animal> animalValues = new HashMap<>();
        animalValues.put(R.id.toggleAnimalSmall, FilterEnum.Animal.SMALL);
        animalValues.put(R.id.toggleAnimalMedium, FilterEnum.Animal.MEDIUM);
        animalValues.put(R.id.toggleAnimalBig, FilterEnum.Animal.BIG);
        setupToggleGroup(animal, animalValues, tempFilterDto::setAnimal, tempFilterDto::getAnimal, FilterEnum.Animal.ANY);

        FlexboxLayout luggage = filterDialogView.findViewById(R.id.toggleLuggage);
        Map<Integer, FilterEnum.Luggage> luggageValues = new HashMap<>();
        luggageValues.put(R.id.toggleLuggageSmall, FilterEnum.Luggage.SMALL);
        luggageValues.put(R.id.toggleLuggageMedium, FilterEnum.Luggage.MEDIUM);
        luggageValues.put(R.id.toggleLuggageBig, FilterEnum.Luggage.BIG);
        setupToggleGroup(luggage, luggageValues, tempFilterDto::setLuggage, tempFilterDto::getLuggage, FilterEnum.Luggage.ANY);

        FlexboxLayout specialTransport = filterDialogView.findViewById(R.id.toggleSpecialTransport);
        Map<Integer, FilterEnum.SpecialTransport> specialTransportValues = new HashMap<>();
        specialTransportValues.put(R.id.toggleSpecialTransportChair, FilterEnum.SpecialTransport.CHAIR);
        specialTransportValues.put(R.id.toggleSpecialTransportOld, FilterEnum.SpecialTransport.OLD);
        setupToggleGroup(specialTransport, specialTransportValues, tempFilterDto::setSpecialTransport, tempFilterDto::getSpecialTransport, FilterEnum.SpecialTransport.ANY);

        builder.show();
    }

    /**
     * Turns a plain layout of MaterialButtons into a single-choice group that can also have
     * nothing checked. Children that are not MaterialButtons are ignored, and each button starts
     * checked when the getter's value equals its mapped value.
     */
    public static <T> void setupToggleGroup(ViewGroup viewGroup, Map<Integer, T> values, Consumer<T> setter, Supplier<T> getter, T defaultValue) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof MaterialButton) {
                MaterialButton button = (MaterialButton) child;
                button.setCheckable(true);
                // MaterialButton toggles its checked state before this listener runs, so isChecked
                // is already the new state. For the animal group, tapping Medium unchecks Small
                // and Big and stores MEDIUM; tapping Medium again unchecks it and stores ANY.
                button.setOnClickListener(v -> {
                    int siblingCount = viewGroup.getChildCount();
                    for (int j = 0; j < siblingCount; j++) {
                        View sibling = viewGroup.getChildAt(j);
                        if (sibling instanceof MaterialButton && sibling.getId() != button.getId()) {
                            ((MaterialButton) sibling).setChecked(false);
                        }
                    }
                    if (button.isChecked()) {
                        setter.accept(values.get(button.getId()));
                    } else {
                        setter.accept(defaultValue);
                    }
                });
                T currentValue = getter.get();
                if(currentValue != null && currentValue.equals(values.get(button.getId()))) button.setChecked(true);
            }
        }
    }

    /**
     * Sets the create buttons from the order type and phone. Instant with a phone enables both,
     * Time with a phone enables only New, Street enables only Accept, and without a phone Instant
     * and Time enable neither. isStreet, isMy and isOther record which roles are in play so the
     * service's create-button setting can disable them below.
     */
    private void setupPbxButtons() {
        boolean hasClientPhone = clientPhone != null;
        // The multi-time button is turned off on every call, so after any type or phone change a
        // new single time must be picked before multi-time can be opened.
        btnMultiTime.setEnabled(false);
        boolean isStreet = false, isMy = false, isOther = false;
        if (toggleOrderTypeGroup.getCheckedButtonId() == R.id.toggleOrderTypeInstant) {
            if (hasClientPhone) {
                btnNewOrder.setEnabled(true);
                btnAcceptOrder.setEnabled(true);
                isOther = true;
                isMy = true;
            } else {
                btnNewOrder.setEnabled(false);
                btnAcceptOrder.setEnabled(false);
            }
        } else if (toggleOrderTypeGroup.getCheckedButtonId() == R.id.toggleOrderTypeTime) {
            if (hasClientPhone) {
                btnNewOrder.setEnabled(true);
                btnAcceptOrder.setEnabled(false);
                isOther = true;
            } else {
                btnNewOrder.setEnabled(false);
                btnAcceptOrder.setEnabled(false);
            }
        } else if (toggleOrderTypeGroup.getCheckedButtonId() == R.id.toggleOrderTypeStreet) {
            btnNewOrder.setEnabled(false);
            btnAcceptOrder.setEnabled(true);
            isStreet = true;
        }
        // The user from the view model must be present. Without dispatcher rights New survives
        // only for Time and Accept only for Street, and the PBX button is turned off in that case.
        UserDto user = userViewModel.getItem().getValue();
        // without driver dispatching only street and time orders stay available
        if (user.getTaxiservice() == null || !user.getTaxiservice().isDispatcher() || !user.getTaxiservice().isDriverDispatching()) {
            if (toggleOrderTypeGroup.getCheckedButtonId() != R.id.toggleOrderTypeTime) {
                btnNewOrder.setEnabled(false);
                isOther = false;
            }
            if (toggleOrderTypeGroup.getCheckedButtonId() != R.id.toggleOrderTypeStreet) {
                btnAcceptOrder.setEnabled(false);
                isStreet = false;
            }
            btnPbxPhone.setEnabled(false);
        }
        // The service setting can only disable buttons here: for example, with a phone on Instant
        // for a dispatching driver both buttons start enabled, and a setting that rejects the "my"
        // role turns Accept off.
        if (user.getTaxiservice() != null) {
            TaxiserviceSettingsEnum.ShowStreetOrderCreateBtn showStreetOrderCreateBtn = user.getTaxiservice().getShowStreetOrderCreateBtn();
            if (isStreet && !TaxiserviceSettingsEnum.ShowStreetOrderCreateBtn.isStreet(showStreetOrderCreateBtn)) {
                btnAcceptOrder.setEnabled(false);
            }
            if (isMy && !TaxiserviceSettingsEnum.ShowStreetOrderCreateBtn.isMy(showStreetOrderCreateBtn)) {
                btnAcceptOrder.setEnabled(false);
            }
            if (isOther && !TaxiserviceSettingsEnum.ShowStreetOrderCreateBtn.isOther(showStreetOrderCreateBtn)) {
                btnNewOrder.setEnabled(false);
            }
        }
        // With a phone, Instant and Time are offered and Street is hidden; without one, Street is
        // offered and Instant is hidden. The last line leaves Time visible in either case.
        if (hasClientPhone) {
            toggleOrderTypeTime.setVisibility(View.VISIBLE);
            toggleOrderTypeStreet.setVisibility(View.GONE);
            toggleOrderTypeInstant.setVisibility(View.VISIBLE);
        } else {
            toggleOrderTypeTime.setVisibility(View.GONE);
            toggleOrderTypeStreet.setVisibility(View.VISIBLE);
            toggleOrderTypeInstant.setVisibility(View.GONE);
        }
        toggleOrderTypeTime.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the status dialog at once and fills its fields when the response arrives. The query
     * carries the location from the view model and the boarding coordinates, each as nulls when
     * unknown.
     */
    private void openTaxiStatus() {
        View v = getLayoutInflater().inflate(R.layout.dialog_taxiservice_status_info, null);
        MaterialTextView tvAvgWaitingTime = v.findViewById(R.id.tvAvgWaitingTime);
        MaterialTextView tvAvgWaitingTimeMy = v.findViewById(R.id.tvAvgWaitingTimeMy);
        MaterialTextView tvPlanning5 = v.findViewById(R.id.tvPlanning5);
        MaterialTextView tvPlanning15 = v.findViewById(R.id.tvPlanning15);
        MaterialTextView tvPlanning30 = v.findViewById(R.id.tvPlanning30);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setView(v);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
        Location clientMarkerLocation = currentLocationViewModel.getSelectedItem().getValue();
        Double clientLatitude = null;
        Double clientLongitude = null;
        if (clientMarkerLocation != null) {
            clientLatitude = clientMarkerLocation.getLatitude();
            clientLongitude = clientMarkerLocation.getLongitude();
        }
        Double addressLatitude = null;
        Double addressLongitude = null;
        if (boardAddress != null) {
            addressLatitude = boardAddress.getLatitude();
            addressLongitude = boardAddress.getLongitude();
        }
        Call<TaxiserviceStatusInfo> call = taxiserviceService.getTaxiserviceStatusInfo(clientLatitude, clientLongitude, addressLatitude, addressLongitude);
        call.enqueue(new Callback<TaxiserviceStatusInfo>() {
            @Override
            public void onResponse(Call<TaxiserviceStatusInfo> call, Response<TaxiserviceStatusInfo> response) {
                if (!response.isSuccessful()) {
                    // Without an activity there is nowhere to show the error, so the result is
                    // dropped.
                    if (getActivity() == null) return;
                    CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                    return;
                }
                TaxiserviceStatusInfo info = response.body();
                tvAvgWaitingTime.setText(info.getAvgWaitingTime() + " min");
                // The driver's own average is set only when the service returns one; otherwise the
                // layout's text stays.
                if (info.getAvgWaitingTimeMy() != null)
                    tvAvgWaitingTimeMy.setText(info.getAvgWaitingTimeMy() + " min");
                tvPlanning5.setText("" + info.getPlanningInfo().getPlanning5count());
                tvPlanning15.setText("" + info.getPlanningInfo().getPlanning15count());
                tvPlanning30.setText("" + info.getPlanningInfo().getPlanning30count());
            }

            @Override
            public void onFailure(Call<TaxiserviceStatusInfo> call, Throwable t) {
                if (getActivity() == null) return;
                CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDetach();
        this.context = null;
    }

    @Override
    public void onClick(View buttonView) {
        switch (buttonView.getId()) {
            case R.id.btnTaxiStatus:
                openTaxiStatus();
                break;
            case R.id.btnClose:
                // Closing pops the activity's back stack, so the dialog is expected to have been
                // added through a back-stack transaction.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.btnPickDestLocality:
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);
                    etDestination.clearFocus();
                } catch (Exception e) {
                }
                FragmentTransaction ftDest = getParentFragmentManager().beginTransaction();
                PickLocalityDialog pickLocalityDialogDest = new PickLocalityDialog();
                // Both locality buttons listen under the same key with this fragment as lifecycle
                // owner; a new registration replaces the previous one for that key, so the button
                // pressed last decides whether the result fills the boarding or the destination
                // field.
                getParentFragmentManager().setFragmentResultListener("locality", this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        // The result must carry a LocalityPickerDto under "locality"; a missing
                        // value leaves the address unchanged. A picked locality is applied with
                        // the same unsubscribe, set text and skip(1) resubscribe steps as a tapped
                        // suggestion.
                        LocalityPickerDto localityPickerDto = (LocalityPickerDto) result.getSerializable("locality");
                        if (localityPickerDto != null) {
                            GeocodeResponse.AddressResult addressResult = GeocodeResponse.AddressResult.builder()
                                    .text(localityPickerDto.getName())
                                    .latitude(localityPickerDto.getLatitude())
                                    .longitude(localityPickerDto.getLongitude())
                                    .build();
                            destAddress = addressResult;
                            subscriptionDest.unsubscribe();
                            etDestination.setText(addressResult.getText());
                            etDestination.setSelection(0);
                            subscriptionDest = observableDest.skip(1).subscribe(getSubscriberDest());
                        }
                    }
                });
                pickLocalityDialogDest.show(ftDest, "picklocality");
                break;
            case R.id.btnPickBoardLocality:
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);
                    etBoard.clearFocus();
                } catch (Exception e) {
                }
                FragmentTransaction ftBoard = getParentFragmentManager().beginTransaction();
                PickLocalityDialog pickLocalityDialog = new PickLocalityDialog();
                getParentFragmentManager().setFragmentResultListener("locality", this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        LocalityPickerDto localityPickerDto = (LocalityPickerDto) result.getSerializable("locality");
                        if (localityPickerDto != null) {
                            GeocodeResponse.AddressResult addressResult = GeocodeResponse.AddressResult.builder()
                                    .text(localityPickerDto.getName())
                                    .latitude(localityPickerDto.getLatitude())
                                    .longitude(localityPickerDto.getLongitude())
                                    .build();
                            boardAddress = addressResult;
                            subscriptionBoard.unsubscribe();
                            etBoard.setText(addressResult.getText());
                            etBoard.setSelection(0);
                            subscriptionBoard = observableBoard.skip(1).subscribe(getSubscriberBoard());
                        }
                    }
                });
                pickLocalityDialog.show(ftBoard, "picklocality");
                break;
            case R.id.btnAddWaypoint:
                addWaypoint();
                break;
            case R.id.btnAcceptOrder:
                createStreetOrder(OrderEnum.StreetType.ACCEPT);
                break;
            case R.id.btnNewOrder:
                createStreetOrder(OrderEnum.StreetType.NEW);
                break;
            case R.id.btnPbxPhone:
                getUserByPbxPhone();
                break;
            case R.id.btnDateTime:
                datePicker();
                break;
            case R.id.btnMultiTime:
                openMultiTimePicker();
                break;
            case R.id.btnFilter:
                openFilterDialog();
                break;
            case R.id.btnPosition:
                // Locates the driver again and replaces the boarding address with the
                // reverse-geocoded result.
                setupInitBoard();
                break;
        }
    }


    /**
     * Entry modes read in onCreate: DEFAULT starts from the current position, DISPATCH from a PBX
     * lookup, CALLOG from a passed phone, and ORDERS from a passed phone plus earlier waypoints.
     */
    public enum StreetOrderScreenType {
        DEFAULT, DISPATCH, CALLOG, ORDERS;
    }
}
