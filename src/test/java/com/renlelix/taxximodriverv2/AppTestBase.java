package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.service.MyFirebaseMessagingService;
import com.renlelix.taxximodriverv2.utils.MyPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Response;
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

    @Before
    public void setUpApp() throws Exception {
        StubServer.start();
        StubServer.reset();
        app = ApplicationProvider.getApplicationContext();
        // singletons outlive the test that made them
        clearStatic(MyPreferenceManager.class, "mInstance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        RetrofitClientInstance.setRetrofit(null);
        FirebaseAuth.getInstance().signOut();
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
    protected void push(Map<String, String> data) {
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
}
