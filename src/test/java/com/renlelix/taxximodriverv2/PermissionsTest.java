/*
 * Checks SplashActivity's permission request and what follows each answer, with fine location
 * denied before every test. answerPermissions launches the splash, checks the system prompt and
 * the four permissions asked for, and feeds back a result that can refuse fine location alone. The
 * tests then use the refusal dialog's two buttons, or follow a full grant to the login.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.renlelix.taxximodriverv2.login.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 2: the permissions SplashActivity asks for, here with the fine location not yet granted.
 */
public class PermissionsTest extends AppTestBase {

    /**
     * Runs before each test, so the splash finds fine location missing and must ask.
     */
    @Before
    public void revokeLocation() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the app and answers its permission request, refusing the location or not. */
    private SplashActivity answerPermissions(boolean grantLocation) {
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the permission request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // the system's permission prompt
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // The request must name exactly these four permissions, in this order.
        assertArrayEquals(new String[] {Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // One result per requested permission, in the same order; only fine location is refused,
        // and only when grantLocation is false.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean refused = !grantLocation && request.requestedPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION);
            results[i] = refused ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // Robolectric records the request but gives no answer, so the result is handed to the
        // activity directly.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The condition is already true; the wait is there for its looper step, so the result's
        // follow-up has run before the tests look.
        waitFor("the looper", () -> true);
        return splash;
    }

    /** Job 2: a refused permission shows the dialog whose OK opens the app's system settings. */
    @Test
    public void refusalLeadsToTheAppSettings() {
        SplashActivity splash = answerPermissions(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No fragment is added on refusal, so the login does not appear behind the dialog.
        assertTrue(splash.getSupportFragmentManager().getFragments().isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the app to close", splash::isFinishing);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent opens this app's details page through a package: URI and starts in a new
        // task, since the splash is finishing.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Job 2: cancelling that dialog closes the app without going anywhere. */
    @Test
    public void cancellingTheDialogClosesTheApp() {
        SplashActivity splash = answerPermissions(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the app to close", splash::isFinishing);
        // The negative button finishes the splash without starting any activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Job 2: every permission granted at the prompt goes on to the login. */
    @Test
    public void grantingAtThePromptGoesOnToTheLogin() {
        SplashActivity splash = answerPermissions(true);
        waitFor("the login form", () -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
