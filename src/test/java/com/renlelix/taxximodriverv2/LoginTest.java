/*
 * Drives SplashActivity's sign-in path through the login form and the terms dialog until
 * MainActivity shows the map. loginForm launches SplashActivity and waits until its fragment
 * container holds LoginFragment. Three tests type into that form, while the terms test signs in
 * first so the dialog comes without the form. Robolectric only records started activities, so each
 * test takes the recorded intent and launches MainActivity with it itself. The wrong-password test
 * takes its expected text from FirebaseAuth rather than holding its own copy.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.renlelix.taxximodriverv2.enums.ServiceKeyEnum;
import com.renlelix.taxximodriverv2.login.LoginFragment;
import com.renlelix.taxximodriverv2.model.dto.VopPrivacyPolicyResponseDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IUserService;

import org.junit.Test;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 3 and 4: the login form, then the terms, reaching MainActivity with the map.
 */
public class LoginTest extends AppTestBase {

    /**
     * Returns only once the form is in place, so a caller can find etEmail and etPassword at once;
     * the wait tests which fragment sits in R.id.fragment rather than looking for any view.
     */
    private SplashActivity loginForm() {
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the login form", () -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment);
        return splash;
    }

    @Test
    public void emptyFieldIsRefused() {
        SplashActivity splash = loginForm();
        ((EditText) splash.findViewById(R.id.etEmail)).setText(EMAIL);
        click(splash, R.id.btnLogin);
        // The condition is true at once, so the wait only gives the click's posted work a turn
        // before the password field's error is read.
        waitFor("the looper", () -> true);
        assertNotNull(((EditText) splash.findViewById(R.id.etPassword)).getError());
        // No current user shows that the empty password stopped the form before any sign-in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void loginAndTermsReachMainActivityWithTheMap() {
        SplashActivity splash = loginForm();
        ((EditText) splash.findViewById(R.id.etEmail)).setText(EMAIL);
        ((EditText) splash.findViewById(R.id.etPassword)).setText(PASSWORD);
        click(splash, R.id.btnLogin);

        // The dialog is found as the latest dialog of type AlertDialog; a newer dialog of another
        // type would keep the wait going.
        waitFor("the terms dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchMaterial) terms.findViewById(R.id.switchVop)).setChecked(true);
        ((SwitchMaterial) terms.findViewById(R.id.switchPrivacyPolicy)).setChecked(true);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // peekNextStartedActivity leaves the intent recorded, so the getNextStartedActivity on the
        // next line can still take it.
        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(EMAIL, ((UserDto) intent.getSerializableExtra("userDto")).getEmail());
        // MainActivity reads its user from this intent, so it is launched with the very intent
        // SplashActivity built.
        MainActivity main = launch(MainActivity.class, intent);
        waitFor("the map", () -> map(main) != null && map(main).getView() != null);
    }

    /** Job 3: a wrong password is refused with the sign-in service's message, and the form stays. */
    @Test
    public void wrongPasswordShowsTheMessage() {
        signIn();
        // Signing out right after signing in leaves no current user, so SplashActivity shows the
        // login form.
        FirebaseAuth.getInstance().signOut();
        SplashActivity splash = loginForm();
        ((EditText) splash.findViewById(R.id.etEmail)).setText(EMAIL);
        ((EditText) splash.findViewById(R.id.etPassword)).setText("zle-heslo");
        click(splash, R.id.btnLogin);

        waitFor("the message", () -> snackbarText(splash) != null);
        // A second sign-in with the same wrong pair supplies the message the snackbar must repeat
        // word for word.
        assertEquals(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "zle-heslo").getException().getMessage(),
                snackbarText(splash));
        // The login button is enabled again after the failure, so the driver can try once more
        // from the same form.
        assertTrue(splash.findViewById(R.id.btnLogin).isEnabled());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Job 4: for a driver signed in before, the terms dialog's confirm is enabled only while both
     * switches are on; the first acceptance keeps the server's geocode key and map service in
     * MyApplication, so the map then opens with the TX_OSM tiles.
     */
    @Test
    public void firstAcceptanceKeepsTheGeocodeKeyAndMapService() {
        // With a user already signed in, SplashActivity opens the terms dialog instead of the
        // form.
        signIn();
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("the terms dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = terms.getButton(AlertDialog.BUTTON_POSITIVE);
        SwitchMaterial vop = terms.findViewById(R.id.switchVop);
        SwitchMaterial privacyPolicy = terms.findViewById(R.id.switchPrivacyPolicy);
        // The confirm button follows both switches. It is disabled with both off and with only one
        // on, enabled with both on, and disabled again when one goes off, so neither switch alone
        // enables it.
        assertFalse(confirm.isEnabled());
        vop.setChecked(true);
        assertFalse(confirm.isEnabled());
        privacyPolicy.setChecked(true);
        assertTrue(confirm.isEnabled());
        vop.setChecked(false);
        assertFalse(confirm.isEnabled());
        vop.setChecked(true);
        // Still null before the click, so the map service checked below can only come from this
        // acceptance.
        assertNull(MyApplication.getInstance().getMapService());
        confirm.performClick();

        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The terms answer is fetched again from the server, so the kept geocode key is compared
        // with what the server sends.
        VopPrivacyPolicyResponseDto accepted = call(api(IUserService.class).getVopPrivacyPolicy());
        assertTrue(accepted.isOk());
        assertEquals(accepted.getGeocodeKey(), MyApplication.getInstance().getGeocodeKeyApi());
        assertEquals(ServiceKeyEnum.ServiceName.TX_OSM, MyApplication.getInstance().getMapService().getServiceName());

        MainActivity main = launch(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        waitFor("the map", () -> map(main) != null && map(main).getView() != null);
        MapView mapView = map(main).getView().findViewById(R.id.map);
        // The map's online tile source points at the url_map string resource.
        assertEquals(app.getString(R.string.url_map), ((OnlineTileSourceBase) mapView.getTileProvider().getTileSource()).getBaseUrl());
    }
}
