/*
 * Hosts the driver's main screen: a three-panel layout with a navigation panel at the start, a
 * fragment container in the center and a chat panel at the end, plus a toolbar and a loading
 * overlay. User state arrives from the launching intent or from the login call in getUserInfoApi
 * and goes into UserViewModel; its observer stores the current order id in preferences, passes the
 * chat data to ChatViewModel, fills the navigation header and opens the map once. A local
 * broadcast receiver, registered from the first onResume until onDestroy, dispatches on the action
 * name to update the location, show a new-order sheet, play sounds and show dialogs, append chat
 * messages or change worklog approval status. While the activity is resumed, a handler asks the
 * server every five minutes whether this device's FCM token is still the active one. Drawer items
 * push fragments onto the back stack, and a back-stack listener keeps the toolbar title, icons and
 * up indicator in step.
 */
package com.renlelix.taxximodriverv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.discord.panels.OverlappingPanelsLayout;
import com.discord.panels.PanelState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renlelix.taxximodriverv2.chat.ChatFragment;
import com.renlelix.taxximodriverv2.component.neworder.NewOrderBottomSheetFragment;
import com.renlelix.taxximodriverv2.enums.BroadcastTypeEnum;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.enums.MessageBadgeEnum;
import com.renlelix.taxximodriverv2.enums.WorklogEnum;
import com.renlelix.taxximodriverv2.iface.ILoadingActivity;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.iface.TaxximoSocketInterface;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.map.payment.OrderPaymentFragment;
import com.renlelix.taxximodriverv2.map.picktaxiservice.PickTaxiserviceFragment;
import com.renlelix.taxximodriverv2.map.pickvehicle.PickVehicleFragment;
import com.renlelix.taxximodriverv2.map.streetorder.StreetOrderDialogFragment;
import com.renlelix.taxximodriverv2.model.ChatViewModel;
import com.renlelix.taxximodriverv2.model.CurrentLocationViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.TaxiserviceStatusInfo;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.model.dto.WsMessage;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessagePublicDto;
import com.renlelix.taxximodriverv2.model.dto.order.NewOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.model.dto.user.WorklogRequestApprovalDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.VehicleForPickerDto;
import com.renlelix.taxximodriverv2.networking.ITaxiserviceService;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.orderhistory.OrderHistoryDetailFragment;
import com.renlelix.taxximodriverv2.orderhistory.OrderHistoryFragment;
import com.renlelix.taxximodriverv2.orderlist.OrderListFragment;
import com.renlelix.taxximodriverv2.report.ReportReceiptFragment;
import com.renlelix.taxximodriverv2.service.LocationForegroundService;
import com.renlelix.taxximodriverv2.utils.BackStackUtils;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.osmdroid.config.Configuration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback target for its fragments: the pick-taxiservice, pick-vehicle and reloadOrders callbacks
 * all end in getUserInfoApi, and order-history clicks push a detail fragment onto the center
 * container.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, MapFragment.Listener, OrderPaymentFragment.Listener, PickVehicleFragment.Listener, PickTaxiserviceFragment.Listener, OrderHistoryFragment.Listener, ILoadingActivity {
    private static final String TAG = "MainActivity";
    /**
     * Retrofit proxies are built once per activity instance from the instance
     * RetrofitClientInstance returns; userService handles login, FCM checks and logout.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);
    private ITaxiserviceService taxiserviceService = RetrofitClientInstance.getRetrofitInstance().create(ITaxiserviceService.class);
    /**
     * Overwritten by every BROADCAST_NEW_MY_LOCATION broadcast, in the same step that pushes the
     * location into currentLocationViewModel.
     */
    private Location mLastLocation;
    TaxximoSocketInterface taxximoSocketInterface;
    private CurrentLocationViewModel currentLocationViewModel;
    private Snackbar exitAppSnackbar;
    private UserViewModel userViewModel;
    /**
     * Holds only the most recently created player; each player releases itself through its own
     * completion listener, so replacing the field does not leak the earlier one's resources once
     * it finishes playing.
     */
    private MediaPlayer mediaPlayer;
    private ChatViewModel chatViewModel;
    private View loadingLayout;
    private Button btnLoadingRepeat;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so checkFcm and its UI calls run there.
     */
    private Handler handlerCheckFcm = new Handler();
    /**
     * 5 * 60 * 1000 = 300000 ms between FCM token checks, and also the delay before the first
     * check after each resume.
     */
    private static final int delayCheckFcm = 5 * 60 * 1000; //5mins in milliseconds
    /**
     * Recreated on every onResume and kept in this field so onPause can remove exactly the
     * runnable that is still pending.
     */
    private Runnable runnableCheckFcm;

    /**
     * Created hidden in onCreate and attached to the chat toolbar item in onCreateOptionsMenu;
     * message broadcasts show it, and opening the end panel hides it again.
     */
    private BadgeDrawable badgeChat;
    private FirebaseAuth mAuth;
    /**
     * Reassigned in onClick, always to getSupportFragmentManager(), so it refers to the same
     * manager the back-stack listener was registered on.
     */
    private FragmentManager fm;
    private OverlappingPanelsLayout overlappingPanels;
    private MaterialToolbar toolbar;

    public MaterialToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is applied before super.onCreate so the activity inflates in the chosen
        // theme straight away; the "darkMode" preference defaults to light.
        boolean nightMode = MyApplication.getInstance().getMyPreferenceManager().getBoolean("darkMode", false);
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is restoring this activity. Instead of rebuilding
        // state, the app restarts from SplashActivity in a cleared task. Because finish() is
        // called inside onCreate, the system skips onResume, so the receiver and the FCM timer are
        // never set up for this instance, and onDestroy's flag check keeps it from unregistering.
        if (savedInstanceState != null) {
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        Context ctx = getApplicationContext();
        //osmdroid configuration
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the support action bar is what lets onCreateOptionsMenu inflate into
        // it and keeps getSupportActionBar() non-null below.
        setSupportActionBar(toolbar);

        overlappingPanels = findViewById(R.id.overlapping_panels);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button starts out as the menu icon; onOptionsItemSelected decides whether
        // pressing it opens the start panel or acts as back.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24);

        // The screen stays on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Firebase Auth object declaration
        mAuth = FirebaseAuth.getInstance();

        // listener pre zmenu fragmentu, nastavi title a podla fragmentu zobrazi alebo skryje ikony
        fm = getSupportFragmentManager();
        // Runs after every back-stack change, including pops, and re-derives the toolbar state
        // from whichever fragment now counts as current.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The last fragment in the manager's list is taken as the visible screen. That
                // list also holds the CHAT panel fragment and any NEW_ORDER sheet, so whatever was
                // added most recently decides.
                Fragment currentFragment = fm.getFragments().get(fm.getFragments().size() - 1);
                // IToolbarTitle fragments supply their own title and whether the chat and status
                // icons show. This relies on toolbarMenu already having been set by
                // onCreateOptionsMenu.
                if (currentFragment instanceof IToolbarTitle) {
                    toolbar.setTitle(((IToolbarTitle) currentFragment).getTitle());
                    toolbarMenu.findItem(R.id.menu_toolbar_chat).setVisible(((IToolbarTitle) currentFragment).showIcons());
                    toolbarMenu.findItem(R.id.menu_taxi_status).setVisible(((IToolbarTitle) currentFragment).showIcons());
                } else {
                    // Any other fragment gets a blank title and both toolbar icons.
                    toolbar.setTitle("");
                    toolbarMenu.findItem(R.id.menu_toolbar_chat).setVisible(true);
                    toolbarMenu.findItem(R.id.menu_taxi_status).setVisible(true);
                }
                // The payment screen hides the up button; any other screen shows it again, with
                // the drawer icon signalling "no back stack" and the arrow signalling that back
                // pops a fragment.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (currentFragment instanceof OrderPaymentFragment) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                } else if (BackStackUtils.hasBackStack(fm)) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_24);
                } else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24);
                }
            }
        });


        //set live data
        chatViewModel = new ViewModelProvider(this).get(ChatViewModel.class);
        // These view models are scoped to the activity, so fragments that request the same classes
        // with the activity as owner share these instances.
        currentLocationViewModel = new ViewModelProvider(this).get(CurrentLocationViewModel.class);
        userViewModel = new ViewModelProvider(this).get(UserViewModel.class);
        //live data for loading
        userViewModel.getShowLoading().observe(this, new Observer<LoadingEnum>() {
            @Override
            public void onChanged(LoadingEnum showLoading) {
                showLoading(showLoading);
            }
        });
        // Runs for the initial user from the intent and again after each successful login in
        // getUserInfoApi.
        userViewModel.getItem().observe(this, new Observer<UserDto>() {
            @Override
            public void onChanged(UserDto userDto) {
                // The first order in the user's list is treated as the current one. When the list
                // is empty, the saved order id and both saved route values are cleared so nothing
                // from a finished ride carries over.
                if (!CollectionUtils.isEmpty(userDto.getOrderList())) {
                    //ulozim id aktualnej objednavky
                    MyApplication.getInstance().getMyPreferenceManager().saveData("actualOrderId", userDto.getOrderList().get(0).getId());
                } else {
                    MyApplication.getInstance().getMyPreferenceManager().clearData("actualOrderId");
                    MyApplication.getInstance().getMyPreferenceManager().clearData("routeDistance");
                    MyApplication.getInstance().getMyPreferenceManager().clearData("routeDuration");
                }

                // The chat view model is replaced with the full message set from the server each
                // time the user refreshes.
                chatViewModel.setItem(userDto.getMessageAllDto());

                setupNavHeader();

                // The map is opened only when no fragment tagged MAP exists, so later refreshes
                // keep the existing map instead of recreating it.
                if (getSupportFragmentManager().findFragmentByTag("MAP") == null) {
                    openFragment(FragmentEnum.MAP);
                }
            }
        });

        // The launching activity supplies the first user under "userDto"; putting it into the view
        // model feeds the observer above.
        UserDto userDto = (UserDto) getIntent().getSerializableExtra("userDto");
        userViewModel.setItem(userDto);

        loadingLayout = findViewById(R.id.loading_layout);
        btnLoadingRepeat = findViewById(R.id.btnLoadingRepeat);
        // Retry re-runs the whole token-plus-login flow; getUserInfoApi hides this button again
        // while it works.
        btnLoadingRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserInfoApi();
            }
        });

        // startForegroundService obliges the service to call startForeground shortly after it
        // starts, or Android stops it.
        startLocationService();

        // The filter lists exactly the actions the receiver below handles. Each action string is
        // an enum constant's name, so valueOf can map it back.
        broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_NEW_MY_LOCATION.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_NEW_ORDER.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_ABORT_ORDER.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_CLIENT_ABORT_ORDER.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_NEW_MESSAGE_PUBLIC.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_NEW_MESSAGE_DISPDRIVER.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_NEW_MESSAGE_ORDER.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_BREAK_CONFIRMED.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_BREAK_DECLINED.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_OFFLINE_CONFIRMED.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_OFFLINE_DECLINED.name());
        broadcastIntentFilter.addAction(BroadcastTypeEnum.BROADCAST_SHOW_LOADING.name());
        // The receiver only exists and works after the view models and views above are set,
        // because onResume registers it later in the lifecycle.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                // A broadcast with no extras is dropped entirely, whatever its action, including
                // SHOW_LOADING.
                if (b == null) {
                    return;
                }
                // An action with no matching enum constant makes valueOf throw; the exception is
                // swallowed and the action stays UNKNOWN, which reaches the default branch and is
                // logged.
                BroadcastTypeEnum broadcastType = BroadcastTypeEnum.UNKNOWN;
                try {
                    broadcastType = BroadcastTypeEnum.valueOf(intent.getAction());
                } catch (Exception ignore) {
                }
                switch (broadcastType) {
                    case BROADCAST_NEW_MY_LOCATION: {
                        // The location is kept locally and also pushed to currentLocationViewModel
                        // so observers of that view model, such as the map, receive it.
                        Location location = (Location) b.get("location");
                        mLastLocation = location;
                        currentLocationViewModel.selectItem(location);
                        break;
                    }
                    case BROADCAST_NEW_ORDER: {
                        // The order payload travels under "data" and is shown as the new-order
                        // bottom sheet.
                        NewOrderDto newOrderDto = (NewOrderDto) intent.getExtras().get("data");
                        showNewOrderDialog(newOrderDto);
                        break;
                    }
                    case BROADCAST_ABORT_ORDER: {
                        // A fresh player is created for every alert and released in its own
                        // completion listener once the sound ends.
                        mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.notif_abort);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                        // The dialog cannot be dismissed by tapping outside it; OK calls
                        // getUserInfoApi so the screen picks up the cancelled order from the
                        // server.
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //check order api
                                        getUserInfoApi();
                                    }
                                })
                                .setTitle("Jazda zrušená dispečerom")
                                .show();
                        break;
                    }
                    case BROADCAST_CLIENT_ABORT_ORDER: {
                        // Handled the same way as the abort case above; only the dialog title
                        // differs.
                        mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.notif_abort);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //check order api
                                        getUserInfoApi();
                                    }
                                })
                                .setTitle("Jazda zrušená zákazníkom")
                                .show();
                        break;
                    }
                    case BROADCAST_NEW_MESSAGE_PUBLIC:
                        // A public message shows the badge, records the PUBLIC badge type, appends
                        // the message to the list inside the current chat value and re-posts that
                        // same object so LiveData observers are notified. This needs the chat
                        // value set earlier by the user observer.
                        MessagePublicDto messagePublicDto = (MessagePublicDto) intent.getExtras().get("data");
                        badgeChat.setVisible(true);
                        chatViewModel.setBadgeItem(MessageBadgeEnum.PUBLIC);

                        //add message to message list
                        chatViewModel.getItem().getValue().getMessagePublicList().add(messagePublicDto);
                        chatViewModel.getItem().postValue(chatViewModel.getItem().getValue());

                        // The indefinite snackbar stays until its OK action is pressed; the empty
                        // action handler works because Snackbar dismisses itself when its action
                        // is clicked.
                        Snackbar.make(findViewById(android.R.id.content), "Nová správa (verejná)", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();

                        mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.notif_new_message);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                        break;
                    case BROADCAST_NEW_MESSAGE_DISPDRIVER:
                        // The same flow as the public message, but appended to the
                        // dispatcher-driver list with the DISP badge type.
                        MessageDispDriverDto messageDispDriverDto = (MessageDispDriverDto) intent.getExtras().get("data");
                        badgeChat.setVisible(true);
                        chatViewModel.setBadgeItem(MessageBadgeEnum.DISP);

                        //add message to message list
                        chatViewModel.getItem().getValue().getMessageDispDriverList().add(messageDispDriverDto);
                        chatViewModel.getItem().postValue(chatViewModel.getItem().getValue());

                        Snackbar.make(findViewById(android.R.id.content), "Nová správa (dispečer)", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();

                        mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.notif_new_message);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                        break;
                    case BROADCAST_NEW_MESSAGE_ORDER:
                        MessageOrderDto messageOrderDto = (MessageOrderDto) intent.getExtras().get("data");
                        badgeChat.setVisible(true);
                        // The badge is marked with the message's order id before the order is
                        // looked up, so it is set even when no chat order matches.
                        chatViewModel.setBadgeOrderItem(messageOrderDto.getOrderId());

                        //add message to message list
                        for (MessageAllDto.Order o : chatViewModel.getItem().getValue().getOrderList()) {
                            if (o.getId().equals(messageOrderDto.getOrderId())) {
                                o.getMessageOrderList().add(messageOrderDto);
                                chatViewModel.getItem().postValue(chatViewModel.getItem().getValue());
                                Snackbar.make(findViewById(android.R.id.content), "Nová správa (objednávka)", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                }).show();
                                break;
                            }
                        }
                        mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.notif_new_message);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                        break;
                    case BROADCAST_WORKLOG_REQUEST_BREAK_CONFIRMED:
                        // The dialog's OK reloads the user from the server; in the meantime, the
                        // local approval entry is updated directly below.
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //check order api
                                        getUserInfoApi();
                                    }
                                })
                                .setTitle("Prestávka schválená")
                                .show();

                        UserDto userDto = userViewModel.getItem().getValue();
                        // The ON_BREAK approval entry is looked up in the current user and changed
                        // in place, without re-posting the user. findFirst().get() requires such
                        // an entry to exist, or Optional.get throws.
                        WorklogRequestApprovalDto arOnBreak = userDto.getWorklogRequestApproval().stream().filter(approvalOnBreak -> approvalOnBreak.getType().equals(WorklogEnum.Status.ON_BREAK)).findFirst().get();
                        arOnBreak.setStatus(WorklogEnum.RequestStatus.CONFIRMED);

                        break;
                    case BROADCAST_WORKLOG_REQUEST_BREAK_DECLINED:
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //check order api
                                        getUserInfoApi();
                                    }
                                })
                                .setTitle("Prestávka zamietnutá")
                                .show();

                        UserDto userDto2 = userViewModel.getItem().getValue();
                        // Same lookup as the confirmed case, this time marking the ON_BREAK
                        // request as DECLINED.
                        WorklogRequestApprovalDto arOnBreak2 = userDto2.getWorklogRequestApproval().stream().filter(approvalOnBreak -> approvalOnBreak.getType().equals(WorklogEnum.Status.ON_BREAK)).findFirst().get();
                        arOnBreak2.setStatus(WorklogEnum.RequestStatus.DECLINED);
                        break;
                    case BROADCAST_WORKLOG_REQUEST_OFFLINE_CONFIRMED:
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //check order api
                                        getUserInfoApi();
                                    }
                                })
                                .setTitle("Ukončenie zmeny schválené")
                                .show();

                        UserDto userDto3 = userViewModel.getItem().getValue();
                        // Here the OFFLINE request entry is looked up and set to CONFIRMED; it
                        // must exist for Optional.get to succeed.
                        WorklogRequestApprovalDto arOffline = userDto3.getWorklogRequestApproval().stream().filter(approvalOffline -> approvalOffline.getType().equals(WorklogEnum.Status.OFFLINE)).findFirst().get();
                        arOffline.setStatus(WorklogEnum.RequestStatus.CONFIRMED);
                        break;
                    case BROADCAST_WORKLOG_REQUEST_OFFLINE_DECLINED:
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //check order api
                                        getUserInfoApi();
                                    }
                                })
                                .setTitle("Ukončenie zmeny zamietnuté")
                                .show();
                        UserDto userDto4 = userViewModel.getItem().getValue();
                        // The OFFLINE request entry is marked DECLINED in place; it must exist for
                        // Optional.get to succeed.
                        WorklogRequestApprovalDto arOffline2 = userDto4.getWorklogRequestApproval().stream().filter(approvalOffline -> approvalOffline.getType().equals(WorklogEnum.Status.OFFLINE)).findFirst().get();
                        arOffline2.setStatus(WorklogEnum.RequestStatus.DECLINED);
                        break;
                    case BROADCAST_SHOW_LOADING:
                        // A missing "show" extra reads as false, so the overlay hides (NONE)
                        // unless the sender passes true explicitly.
                        showLoading(b.getBoolean("show") ? LoadingEnum.LOADING : LoadingEnum.NONE);
                        break;
                    default:
                        Log.d(TAG, "Unknown BROADCAST!!!");
                }
            }
        };

        // The badge is created hidden before the options menu exists, so onCreateOptionsMenu can
        // attach it to the chat item.
        badgeChat = BadgeDrawable.create(this);
        badgeChat.setVisible(false);

        // Drawer entries and btnPickTaxi are all routed to this activity's onClick, which
        // dispatches on the view id.
        findViewById(R.id.menu_order_list).setOnClickListener(this);
        findViewById(R.id.menu_order_history).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);
        findViewById(R.id.menu_report_receipt).setOnClickListener(this);
        findViewById(R.id.menu_logout).setOnClickListener(this);
        findViewById(R.id.menu_about_app).setOnClickListener(this);

        //chat fragment
        FragmentTransaction transaction = fm.beginTransaction();
        // The chat fragment fills the end panel under the tag CHAT, which openChatOrderTab looks
        // it up by. It is not on the back stack, so back presses never remove it.
        transaction.replace(R.id.fragmentEnd, ChatFragment.newInstance(), "CHAT");
        transaction.commit();

        //nastavenie gesture region aby islo potiahnut fragment kdekowlek na stranu
        Display display = getWindowManager().getDefaultDisplay();
        // The display size in pixels becomes one rectangle covering the whole screen; a 1080 x
        // 2340 display, for example, gives Rect(0, 0, 1080, 2340). The panels can therefore be
        // dragged from any point, not just the edges.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        List<Rect> gestureRegions = new ArrayList<>();
        gestureRegions.add(new Rect(0, 0, width, height));
        overlappingPanels.setChildGestureRegions(gestureRegions);

        findViewById(R.id.btnPickTaxi).setOnClickListener(this);

        // Opening the end (chat) panel hides the badge, which counts as the driver having seen the
        // new messages.
        overlappingPanels.registerEndPanelStateListeners(new OverlappingPanelsLayout.PanelStateListener() {
            @Override
            public void onPanelStateChange(PanelState panelState) {
                if (panelState instanceof PanelState.Opened) {
                    badgeChat.setVisible(false);
                }
            }
        });

        // Created once and reused; onBackPressed checks isShown, so a second back press during its
        // short display exits the app.
        exitAppSnackbar = Snackbar.make(findViewById(android.R.id.content), "Stlačte dva krát pre ukončenie aplikácie", Snackbar.LENGTH_SHORT);

        // A new order handed to a freshly created activity under "newOrder" is shown immediately;
        // onNewIntent handles the same key when the activity is already running.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("newOrder") != null) {
            showNewOrderDialog((NewOrderDto) getIntent().getExtras().
                    get("newOrder"));
        }
    }

    /**
     * Deserialises a raw socket message into a WsMessage, ignoring unknown JSON properties and
     * handling java.time fields through JavaTimeModule. A parse failure is rethrown unchecked.
     */
    private void handleWebsocketMessage(String message) {

        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.registerModule(new JavaTimeModule());
        WsMessage wsMessageDto = null;
        try {
            wsMessageDto = objectMapper.readValue(message, WsMessage.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The sheet is added without a container under the tag NEW_ORDER. commitAllowingStateLoss lets
     * the transaction go through even after state has been saved, which can happen because the
     * receiver stays registered after onPause.
     */
    private void showNewOrderDialog(NewOrderDto newOrderDto) {
        NewOrderBottomSheetFragment fragment = NewOrderBottomSheetFragment.newInstance(newOrderDto);
        getSupportFragmentManager().beginTransaction().add(fragment, "NEW_ORDER").commitAllowingStateLoss();
    }

    /**
     * For MAP, this replaces whatever is in the center container with a new MapFragment tagged MAP
     * and does not add it to the back stack, so the map stays the root screen that pushed
     * fragments return to.
     */
    private void openFragment(FragmentEnum fragment) {
        FragmentTransaction transaction = fm.beginTransaction();
        switch (fragment) {
            case MAP:
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.replace(R.id.fragmentCenter, MapFragment.newInstance(), "MAP");
                transaction.commit();
                break;
        }
    }

    /**
     * The application context is used so the service intent is not tied to this activity instance.
     */
    private void startLocationService() {
        Intent serviceIntent = new Intent(this.getApplicationContext(), LocationForegroundService.class);
        startForegroundService(serviceIntent);
    }

    @Override
    public void onSuccessPickTaxiservice() {
        getUserInfoApi();
    }

    @Override
    public void onSuccessPickVehicle(VehicleForPickerDto vehicle) {
        getUserInfoApi();
    }

    /**
     * Shows the overlay, gets the current FCM token and sends it through userService.login, then
     * hands the returned user to the view model. Every failure path (token, HTTP error or network)
     * leaves the overlay up and reveals the retry button, so the overlay only goes away after a
     * successful login.
     */
    private void getUserInfoApi() {
        loadingLayout.setVisibility(View.VISIBLE);
        btnLoadingRepeat.setVisibility(View.GONE);
        // najskor ziskam FMC token a ten posielam spat na server
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Snackbar.make(findViewById(android.R.id.content), "FMC ID failed !!!", Snackbar.LENGTH_LONG).show();
                    btnLoadingRepeat.setVisibility(View.VISIBLE);
                    return;
                }
                String fmcToken = task.getResult();
                userService.login(UpdateFcmTokenDto.builder().token(fmcToken).build()).enqueue(new Callback<UserDto>() {
                    @Override
                    public void onResponse(Call<UserDto> call, Response<UserDto> response) {
                        // A non-2xx response shows the server error built by ErrorUtils and offers
                        // retry without touching the current user.
                        if (!response.isSuccessful()) {
                            Snackbar.make(findViewById(android.R.id.content), ErrorUtils.createMessage(response, MainActivity.this), Snackbar.LENGTH_LONG).show();
                            btnLoadingRepeat.setVisibility(View.VISIBLE);
                            return;
                        }
                        btnLoadingRepeat.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        // The new user triggers the observer in onCreate, which refreshes the
                        // order id, the chat data and the navigation header.
                        userViewModel.setItem(response.body());
                    }

                    @Override
                    public void onFailure(Call<UserDto> call, Throwable t) {
                        btnLoadingRepeat.setVisibility(View.VISIBLE);
                        Snackbar.make(findViewById(android.R.id.content), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });

    }


    @Override
    public void reloadOrders() {
        getUserInfoApi();
    }

    @Override
    public void onItemClick(UUID orderId) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        transaction.add(R.id.fragmentCenter, OrderHistoryDetailFragment.newInstance(orderId));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Asks the server whether this device's current FCM token is still the active one. Only an
     * explicit false shows a lasting warning; token errors, non-2xx responses and network failures
     * are all ignored until the next check.
     */
    private void checkFcm() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String fmcToken = task.getResult();
                userService.checkFcm(UpdateFcmTokenDto.builder().token(fmcToken).build()).enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        if (!response.isSuccessful()) {
                            return;
                        }
                        if (!response.body()) {
                            // The text runs past the default two lines, so the snackbar's text
                            // view is widened to three lines before the snackbar is shown.
                            Snackbar s = Snackbar.make(findViewById(android.R.id.content), "Na tomto zariadení neprijímate objednávky. Ak chcete opäť prijímať objednávky, reštartujte túto Taxximo aplikáciu a predtým sa odhláste na inom zariadení.", Snackbar.LENGTH_INDEFINITE);
                            ((TextView) s.getView().findViewById(R.id.snackbar_text)).setMaxLines(3);
                            s.setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {

                    }
                });
            }
        });
    }

    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastIntentFilter;
    /**
     * onResume runs many times but the receiver is unregistered only in onDestroy. This flag stops
     * a second registration, and the receiver therefore keeps running while the activity is paused
     * or stopped.
     */
    private boolean isReceiverRegistered = false;

    @Override
    protected void onResume() {
        super.onResume();

        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastIntentFilter);
            isReceiverRegistered = true;
        }

        // Each resume posts a new runnable that runs checkFcm and then reposts itself, giving one
        // check every 300000 ms. The first check comes five minutes after resuming, not
        // immediately.
        handlerCheckFcm.postDelayed((runnableCheckFcm = new Runnable() {
            @Override
            public void run() {
                checkFcm();
                handlerCheckFcm.postDelayed(runnableCheckFcm, delayCheckFcm);
            }
        }), delayCheckFcm);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removing the runnable stops the repeating chain, because each run reposts that same
        // runnable object.
        handlerCheckFcm.removeCallbacks(runnableCheckFcm);
    }


    @Override
    protected void onDestroy() {
        // Unregistering happens only if registration happened; any exception from the broadcast
        // manager is swallowed so super.onDestroy still runs.
        if (isReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            } catch (Exception ignored) {
            }
            isReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is resolved in order: first close an open side panel, then pop a pushed fragment,
        // and only then handle exiting. The selected panel is compared by its enum name with
        // "CENTER".
        if (!overlappingPanels.getSelectedPanel().name().equals("CENTER")) {
            overlappingPanels.closePanels();
            return;
        }
        boolean popped = BackStackUtils.popFragment(fm);
        if (popped) {
            return;
        }

        // Exiting takes two presses: the first shows the snackbar, and a second while it is still
        // visible calls finishAndRemoveTask.
        if (exitAppSnackbar.isShown()) {
            finishAndRemoveTask();
        } else {
            exitAppSnackbar.show();
        }
    }

    /**
     * Null until onCreateOptionsMenu runs; the back-stack listener uses it to show or hide the
     * toolbar icons.
     */
    private Menu toolbarMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.toolbarMenu = menu;
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // The badge is anchored to the chat menu item on the toolbar, which is why badgeChat has
        // to exist before the menu is created.
        BadgeUtils.attachBadgeDrawable(badgeChat, toolbar, R.id.menu_toolbar_chat);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With nothing to pop, the home button opens the navigation panel; otherwise it
                // behaves like the back key. Every item, handled or not, still falls through to
                // super.
                if (!BackStackUtils.hasBackStack(fm)) {
                    overlappingPanels.openStartPanel();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.menu_toolbar_chat:
                overlappingPanels.openEndPanel();
                break;
            case R.id.menu_taxi_status:
                openTaxiStatus();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is shown at once with empty fields, which are filled when the status call
     * answers. All four query arguments are passed as null. An average waiting time of 7 displays
     * as "7 min", and each planning count is turned into text by concatenating it with "".
     */
    private void openTaxiStatus() {
        LayoutInflater li = getLayoutInflater();
        View dialogLayout = li.inflate(R.layout.dialog_taxiservice_status_info, null);
        MaterialTextView tvAvgWaitingTime = dialogLayout.findViewById(R.id.tvAvgWaitingTime);
        MaterialTextView tvPlanning5 = dialogLayout.findViewById(R.id.tvPlanning5);
        MaterialTextView tvPlanning15 = dialogLayout.findViewById(R.id.tvPlanning15);
        MaterialTextView tvPlanning30 = dialogLayout.findViewById(R.id.tvPlanning30);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", (di, i) -> {
            di.dismiss();
        });
        builder.show();

        taxiserviceService.getTaxiserviceStatusInfo(null, null, null, null).enqueue(new Callback<TaxiserviceStatusInfo>() {
            @Override
            public void onResponse(Call<TaxiserviceStatusInfo> call, Response<TaxiserviceStatusInfo> response) {
                if (!response.isSuccessful()) {
                    // On an HTTP error the dialog stays open with empty fields and only an error
                    // snackbar appears.
                    CommonUtils.snackBarError(MainActivity.this, ErrorUtils.createMessage(response, MainActivity.this), Snackbar.LENGTH_LONG).show();
                    return;
                }
                TaxiserviceStatusInfo data = response.body();
                tvAvgWaitingTime.setText(data.getAvgWaitingTime() + " min");
                tvPlanning5.setText("" + data.getPlanningInfo().getPlanning5count());
                tvPlanning15.setText("" + data.getPlanningInfo().getPlanning15count());
                tvPlanning30.setText("" + data.getPlanningInfo().getPlanning30count());

            }

            @Override
            public void onFailure(Call<TaxiserviceStatusInfo> call, Throwable t) {
                CommonUtils.snackBarError(MainActivity.this, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills the navigation header from the current user: the full name as first name, a space,
     * then last name, followed by the email, with a placeholder text when no taxiservice is
     * assigned.
     */
    private void setupNavHeader() {
        TextView tvName = findViewById(R.id.tvNavHeaderName);
        TextView tvEmail = findViewById(R.id.tvNavHeaderEmail);
        TextView tvTaxi = findViewById(R.id.tvNavHeaderTaxiActive);

        tvName.setText(userViewModel.getItem().getValue().getFirstName() + " " + userViewModel.getItem().getValue().getLastName());
        tvEmail.setText(userViewModel.getItem().getValue().getEmail());
        tvTaxi.setText((userViewModel.getItem().getValue().getTaxiservice() == null) ? "-žiadna taxislužba-" : userViewModel.getItem().getValue().getTaxiservice().getName());
    }

    /**
     * Asks for confirmation in a bottom sheet; only the confirm button calls the server's logout.
     */
    private void logout() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userService.logout().enqueue(new Callback<MessageAwareSimpleResult<Void>>() {
                    @Override
                    public void onResponse(Call<MessageAwareSimpleResult<Void>> call, Response<MessageAwareSimpleResult<Void>> response) {
                        bottomSheetDialog.dismiss();
                        // Logout counts as successful only for a 2xx response whose status is not
                        // FAILED. The app then signs out of Firebase, stops the location service,
                        // finishes every activity in the task affinity and starts again at
                        // SplashActivity.
                        if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                            FirebaseAuth.getInstance().signOut();
                            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                            stopService(new Intent(getApplicationContext(), LocationForegroundService.class));
                            finishAffinity();
                            startActivity(intent);
                            return;
                        }
                        // Any other response keeps the user signed in and shows the error text
                        // built from the response.
                        Snackbar.make(findViewById(android.R.id.content), ErrorUtils.createMessage(response, getApplicationContext()), Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<MessageAwareSimpleResult<Void>> call, Throwable t) {
                        bottomSheetDialog.dismiss();
                        Snackbar.make(findViewById(android.R.id.content), "Oooops, vyskytla sa chyba", Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });
        bottomSheetDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Each drawer screen is added on top of the center container rather than replacing it, so
        // the map stays underneath. Each gets a back-stack entry so back or the up arrow returns
        // to the map, and the panels are closed so the new screen is visible.
        switch (view.getId()) {
            case R.id.menu_logout:
                logout();
                break;
            case R.id.menu_order_list:
                fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.add(R.id.fragmentCenter, OrderListFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                overlappingPanels.closePanels();
                break;
            case R.id.menu_report_receipt:
                fm = getSupportFragmentManager();
                transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.add(R.id.fragmentCenter, ReportReceiptFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                overlappingPanels.closePanels();
                break;
            case R.id.menu_order_history:
                fm = getSupportFragmentManager();
                transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.add(R.id.fragmentCenter, OrderHistoryFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                overlappingPanels.closePanels();
                break;
            case R.id.menu_about_app:
                fm = getSupportFragmentManager();
                transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.add(R.id.fragmentCenter, AboutAppFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                overlappingPanels.closePanels();
                break;
            case R.id.menu_settings:
                fm = getSupportFragmentManager();
                transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.add(R.id.fragmentCenter, new SettingsFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                overlappingPanels.closePanels();
                break;
            // The taxi picker is pushed the same way; after a successful pick, the fragment
            // reports back through onSuccessPickTaxiservice.
            case R.id.btnPickTaxi:
                fm = getSupportFragmentManager();
                transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.add(R.id.fragmentCenter, PickTaxiserviceFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();

                overlappingPanels.closePanels();
                break;
        }
    }

    @Override
    public void showLoading(LoadingEnum showLoading) {
        // LOADING shows the overlay and leaves the retry button as it was; REFRESH_NEED also
        // reveals retry; any other value hides the overlay but leaves the retry button's
        // visibility untouched.
        if (showLoading == LoadingEnum.LOADING) {
            loadingLayout.setVisibility(View.VISIBLE);
        } else if (showLoading == LoadingEnum.REFRESH_NEED) {
            loadingLayout.setVisibility(View.VISIBLE);
            btnLoadingRepeat.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the CHAT fragment to the requested order tab and then slides the chat panel open,
     * which also clears the badge through the end-panel listener.
     */
    public void openChatOrderTab(ChatFragment.TabType tabType) {
        ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag("CHAT");
        chatFragment.openOrderTab(tabType);
        overlappingPanels.openEndPanel();
    }

    public void showHamburgerIcon() {

    }


    public void showBackIcon() {

    }

    /**
     * Pops the current back-stack entry, then adds the street-order dialog over the whole content
     * area with its own entry. Both operations are queued on the fragment manager and run in this
     * order.
     */
    public void onCallLogCreateOrderClick(String clientPhone) {
        getSupportFragmentManager().popBackStack();
        StreetOrderDialogFragment streetOrderDialogFragment = StreetOrderDialogFragment.newInstance(StreetOrderDialogFragment.StreetOrderScreenType.CALLOG, clientPhone);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, streetOrderDialogFragment).addToBackStack(null).commit();
    }

    /**
     * Pops the current screen only when asked, then opens the street-order dialog prefilled with
     * the client phone and waypoints, with its own back-stack entry.
     */
    public void onOrderDuplicateOrderClick(String clientPhone, List<WaypointDto> waypointList, boolean popBackStack, boolean showDestAddress) {
        if (popBackStack) {
            getSupportFragmentManager().popBackStack();
        }
        StreetOrderDialogFragment streetOrderDialogFragment = StreetOrderDialogFragment.newInstance(StreetOrderDialogFragment.StreetOrderScreenType.ORDERS, clientPhone, waypointList, showDestAddress);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, streetOrderDialogFragment).addToBackStack(null).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() keeps returning the original intent, so the new order is read from the
        // parameter. The sheet is shown only when the extra is present.
        NewOrderDto order = (NewOrderDto) intent.getSerializableExtra("newOrder");
        super.onNewIntent(intent);
        if (order != null) {
            showNewOrderDialog(order);
        }
    }

    /**
     * openFragment acts only on MAP.
     */
    private enum FragmentEnum {
        MAP,
        IDLE
    }
}
