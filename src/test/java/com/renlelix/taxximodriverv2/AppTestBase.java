package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.model.dto.order.AcceptOrderDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverStartWorkDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.service.LocationForegroundService;
import com.renlelix.taxximodriverv2.service.MyFirebaseMessagingService;
import com.renlelix.taxximodriverv2.utils.MyPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * What every app test starts from: the stub server with its seeded data, the app's own
 * "environment" preference set to LOCAL (the stub server), fresh app singletons, the permissions
 * SplashActivity asks for granted, and helpers that run the main looper while the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String EMAIL = "jan.vodicka@taxi.example";
    protected static final String PASSWORD = "tajne-heslo";

    private static final ExecutorService CALLS = Executors.newCachedThreadPool();

    protected Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private LocationForegroundService locationService;

    @Before
    public void setUpApp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        onStubServer(app);
        StubServer.reset();
        // singletons outlive the test that made them
        clearStatic(MyPreferenceManager.class, "mInstance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // a snackbar still shown when the last test ended would keep every new one waiting
        clearStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        RetrofitClientInstance.setRetrofit(null);
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Starts the stub server and sets the device up for the app as the tests and the start run
     * it: the "environment" preference LOCAL, the permissions SplashActivity asks for granted, and
     * the notification sounds playable.
     */
    static void onStubServer(Application app) {
        StubServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("environment", "LOCAL").commit();
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // the notification sounds play for 300 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Builds, starts and resumes an activity that is closed after the test. */
    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Closes the activity as the system does when the driver leaves it: paused, stopped, destroyed. */
    protected void leave(Activity activity) {
        controllers.stream().filter(c -> c.get() == activity).findFirst().get().pause().stop().destroy();
    }

    /**
     * Runs the main looper, with short real pauses while the server answers, until the condition
     * holds; fails after 10 s.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Signs the driver in to the sign-in service, as the login form does. */
    protected void signIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD);
    }

    /** A Retrofit service of the app, speaking for the signed-in driver. */
    protected static <S> S api(Class<S> service) {
        return RetrofitClientInstance.getRetrofitInstance().create(service);
    }

    /**
     * Runs a call of the app's API off the main thread (the auth header's token is awaited, which
     * the main thread may not do) and returns its body.
     */
    protected static <T> T call(Call<T> call) {
        try {
            Response<T> response = CALLS.submit(call::execute).get();
            assertEquals("HTTP status of " + call.request().url(), 200, response.code());
            return response.body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The driver's user snapshot, through the app's own login call. */
    protected UserDto userInfo() {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        return call(api(IUserService.class).login(UpdateFcmTokenDto.builder().token(token).build()));
    }

    /**
     * Starts the app at its launcher, SplashActivity, with the driver signed in and the terms
     * accepted, and opens the MainActivity it starts, until the map shows.
     */
    protected MainActivity openMain() {
        signIn();
        call(api(IUserService.class).updateVopPrivacyPolicy());
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("SplashActivity to start MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = launch(MainActivity.class, intent);
        waitFor("the map", () -> map(main) != null && map(main).getView() != null);
        return main;
    }

    protected static MapFragment map(MainActivity main) {
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag("MAP");
    }

    /** The fragment in the map's bottom sheet. */
    protected static Fragment sheet(MainActivity main) {
        return map(main).getChildFragmentManager().findFragmentById(R.id.perSheetFragment);
    }

    /** Delivers a push, as the push service would, to the app's messaging service. */
    protected static void push(Map<String, String> data) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** Clicks a view of the activity by id. */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
    }

    /** The text of the snackbar shown now in the activity, or null. */
    protected static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The row of a list at the position, scrolled into view and laid out; fails after 10 s. */
    protected View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor("row " + position + " of the list", () -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The text of a TextView (or EditText) inside the view, by id. */
    protected static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        assertNotNull("view " + parent.getResources().getResourceEntryName(id), view);
        return view.getText().toString();
    }

    /** Starts the driver's shift through the app's API: the seeded vehicle, at the seeded position. */
    protected void onlineDriver() {
        signIn();
        call(api(IUserService.class).startWork(DriverStartWorkDto.builder()
                .vehicleId(10L).mileages(152400d).latitude(48.1486).longitude(17.1077).build()));
    }

    /**
     * Starts the shift unless it runs, lets the dispatcher offer an order and accepts it, through
     * the app's API; returns the order's id.
     */
    protected UUID acceptedOrder() {
        signIn();
        if (userInfo().getTaxiservice().getWorkStatus() == DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE) {
            onlineDriver();
        }
        UUID orderId = UUID.fromString(Dispatcher.newOrder(EMAIL).get("orderId"));
        assertEquals(MessageAwareSimpleResult.Status.OK,
                call(api(IOrderService.class).acceptOrder(new AcceptOrderDto(orderId))).getStatus());
        return orderId;
    }

    /**
     * Gives the GPS a fix a second after the last one (the rate the app asks for), which the app's
     * location service (created here as the system would on the app's start request) hands on to
     * the screens.
     */
    protected void driverAt(double latitude, double longitude) {
        if (locationService == null) {
            locationService = Robolectric.buildService(LocationForegroundService.class).create().get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the dialog shown last (a bottom sheet too) by id. */
    protected static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        View view = dialog.findViewById(id);
        assertNotNull("view " + dialog.getContext().getResources().getResourceEntryName(id) + " in the dialog", view);
        view.performClick();
    }

    /**
     * Runs the main looper until the app's HTTP calls under way are answered and their callbacks
     * have run; fails after 10 s.
     */
    protected void waitForCalls() {
        okhttp3.Dispatcher calls = ((OkHttpClient) RetrofitClientInstance.getRetrofitInstance().callFactory()).dispatcher();
        waitFor("the app's calls", () -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen in MainActivity's center container: the map, or a screen opened over it. */
    protected static Fragment center(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentCenter);
    }

    /**
     * Robolectric's choreographer, unless paused, runs all frames of an animation on the next
     * idle and moves the fake clock on by their length (a 15 s view animation ends at once);
     * paused, the frames follow the fake clock as the looper is run. Reset after each test.
     */
    protected static void framesOnTheFakeClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** The fragment of the type that MainActivity shows now (a screen or a dialog fragment), or null. */
    protected static <F extends Fragment> F shown(MainActivity main, Class<F> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The alert dialog with the title, once it shows; fails after 10 s. */
    protected AlertDialog alert(String title) {
        waitFor("the dialog '" + title + "'", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView view = dialog == null ? null : dialog.findViewById(R.id.alertTitle);
            return dialog instanceof AlertDialog && dialog.isShowing() && view != null && title.contentEquals(view.getText());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Makes the activity's window visible and gives it the input focus, as the window manager does
     * for the app's window on top; under Robolectric the window stays invisible and unfocused, and
     * drop-downs such as the address suggestions show only in a visible, focused window.
     */
    protected static void windowOnTop(Activity activity) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the snackbar shown now in the window go, its action tapped (or, without one, its time
     * run out), before the next one comes: a snackbar waiting for the shown one to leave is held
     * only weakly by SnackbarManager, and a garbage collection meanwhile drops it unseen.
     */
    protected void snackbarGone(Window window) {
        View action = window.getDecorView().findViewById(R.id.snackbar_action);
        if (action != null && action.getVisibility() == View.VISIBLE) {
            action.performClick();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        waitFor("the snackbar to go", () -> window.getDecorView().findViewById(R.id.snackbar_text) == null);
    }
}
