/*
 * Checks how SplashActivity handles the server's minimal version at start-up, with the stub server
 * as the backend. Each test launches the splash screen and waits for one visible outcome: the
 * login form, an update sheet, or a retry snackbar. Dispatcher.setVersion sets the version answer
 * before launch, and StubServer.stop and start make the version request fail and then succeed.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.renlelix.taxximodriverv2.login.LoginFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Job 1: the start-up checks of SplashActivity against the server's minimal version.
 */
public class StartUpTest extends AppTestBase {

    @Test
    public void currentVersionReachesTheLoginForm() {
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the login form", () -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment);
        assertNotNull(splash.findViewById(R.id.etEmail));
    }

    @Test
    public void newerVersionShowsTheUpdateSheet() {
        // Optional update: the flag is false, so the sheet offers "later", and choosing it must
        // still lead on to the login form.
        Dispatcher.setVersion("107", false);
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the optional update sheet", () -> ShadowDialog.getLatestDialog() != null);
        Dialog optional = ShadowDialog.getLatestDialog();
        assertNotNull(optional.findViewById(R.id.btnLater));
        optional.findViewById(R.id.btnLater).performClick();
        waitFor("the login form after 'later'", () -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment);
        assertFalse(optional.isShowing());
        assertTrue(splash.findViewById(R.id.etEmail).isShown());

        // Same version, now forced. The earlier optional dialog is still the latest one, so the
        // wait below looks for a different dialog rather than any dialog at all.
        Dispatcher.setVersion("107", true);
        SplashActivity forced = launch(SplashActivity.class, null);
        waitFor("the forced update sheet", () -> ShadowDialog.getLatestDialog() != optional);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.btnLater));
        // No fragment was added, so a forced update keeps the driver from reaching the login form.
        assertTrue(forced.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void serverErrorOffersRetry() {
        StubServer.stop();
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the retry snackbar", () -> snackbarText(splash) != null);
        // The server is restarted before the snackbar action is clicked, so the retried request
        // succeeds and the login form can appear.
        StubServer.start();
        splash.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        waitFor("the login form after retry", () -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment);
    }
}
