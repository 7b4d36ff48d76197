/*
 * Walks the settings screen reached from the drawer. Each test opens it through openSettings,
 * which waits for the preference list's adapter and checks the toolbar title, then clicks rows by
 * preference key. Dark mode, a new environment and a changed password all end with
 * assertRestartedAtTheSplash: the next started activity is SplashActivity and MainActivity is
 * finishing. The password and feedback sheets are dialogs whose refusals appear as snackbars in
 * the dialog's own window, read by sheetSnackbar.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Job 6: the settings screen from the drawer (xml/preferences) and its two sheets.
 */
public class SettingsTest extends AppTestBase {

    private SettingsFragment openSettings(MainActivity main) {
        click(main, R.id.menu_settings);
        // The fragment is added before its list is ready, so the adapter is waited for too;
        // clickPreference needs it.
        waitFor("the settings", () -> center(main) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) center(main);
        waitFor("the preference list", () -> settings.getListView() != null && settings.getListView().getAdapter() != null);
        assertEquals("Nastavenia", main.getToolbar().getTitle().toString());
        return settings;
    }

    /** Clicks the preference's row in the list. */
    private void clickPreference(SettingsFragment settings, String key) {
        RecyclerView list = settings.getListView();
        // The preference adapter maps a key to its row; a key with no row gives a negative
        // position, and the assert then fails naming the key.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        assertTrue("row of " + key, position >= 0);
        // row gives the list's view at that position, clicked as a tap on the preference.
        row(list, position).performClick();
    }

    /** MainActivity opened with the given user, as SplashActivity hands it over. */
    private MainActivity openMainWith(UserDto user) {
        // The "userDto" extra carries the user the activity starts with.
        return launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("userDto", user));
    }

    /** The text of the snackbar shown now in the sheet, or null. */
    private static String sheetSnackbar(Dialog sheet) {
        // A snackbar in a dialog sits in the dialog's own window, so searching the activity's
        // window would not find it.
        TextView text = sheet.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void assertRestartedAtTheSplash(Activity main) {
        // getNextStartedActivity takes the intent, so it can be checked only once per start.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Job 6: the dark mode switch turns night mode on and restarts the app at the splash. */
    @Test
    public void darkModeRestartsTheAppInNightMode() {
        MainActivity main = openMain();
        SettingsFragment settings = openSettings(main);
        clickPreference(settings, "darkMode");

        // The click turns the stored darkMode preference on, and night mode is set as the
        // process-wide default.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("darkMode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertRestartedAtTheSplash(main);
    }

    /**
     * Job 6: the environment shows only for a user allowed to switch it; choosing another one
     * restarts the app at the splash with the app's server built anew for it.
     */
    @Test
    public void environmentShowsOnlyWhenTheUserMaySwitchIt() {
        signIn();
        UserDto user = userInfo();
        // The flag is cleared on the user handed to this MainActivity only; the later openMain
        // shows the option again.
        user.setSwitchEnvironmentApp(false);
        SettingsFragment hidden = openSettings(openMainWith(user));
        assertFalse(hidden.findPreference("environment").isVisible());

        MainActivity main = openMain();
        SettingsFragment settings = openSettings(main);
        clickPreference(settings, "environment");
        waitFor("the environment choice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick with the second row's view, position 1 and id 1 picks the second
        // choice, which the wait shows stored as DEV.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        waitFor("the chosen environment", () -> "DEV".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("environment", null)));
        assertRestartedAtTheSplash(main);
        // The Retrofit instance is built again after the change, so its base URL host follows the
        // chosen environment.
        assertEquals("dev-server.example", RetrofitClientInstance.getRetrofitInstance().baseUrl().host());
    }

    /**
     * Job 6: the floating icon switch sends the driver to the overlay permission screen and then
     * shows whether that permission was given.
     */
    @Test
    public void floatingIconFollowsTheOverlayPermission() {
        MainActivity main = openMain();
        SettingsFragment settings = openSettings(main);
        SwitchPreferenceCompat floating = settings.findPreference("floatingIcon");
        assertFalse(floating.isChecked());

        clickPreference(settings, "floatingIcon");
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // A cancelled result while the permission is still missing keeps the switch off.
        shadowOf(main).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertFalse(floating.isChecked());

        clickPreference(settings, "floatingIcon");
        overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        // ShadowSettings sets what Settings.canDrawOverlays returns; with the same cancelled
        // result the switch now turns on, so it follows the permission and not the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertTrue(floating.isChecked());
    }

    /**
     * Job 6: changing the password refuses empty or differing fields and a wrong old password,
     * then re-authenticates, sets the new one and signs out to the splash.
     */
    @Test
    public void changePasswordReauthenticatesUpdatesAndSignsOut() {
        String email = "heslo.zmena@taxi.example";
        // The old password signs the account in before MainActivity opens, so the sheet has a
        // current user to re-authenticate.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "stare-heslo");
        MainActivity main = openMainWith(userInfo());
        clickPreference(openSettings(main), "changePassword");
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText oldPassword = sheet.findViewById(R.id.etOldPassword);
        EditText newPassword = sheet.findViewById(R.id.etNewPassword);
        EditText newPassword2 = sheet.findViewById(R.id.etNewPassword2);

        newPassword.setText("nove-heslo");
        newPassword2.setText("nove-heslo");
        sheet.findViewById(R.id.btnConfirm).performClick();
        // With the old password empty the sheet refuses before checking anything else.
        waitFor("the empty field refusal", () -> "Vyplňte polia".equals(sheetSnackbar(sheet)));

        oldPassword.setText("stare-heslo");
        newPassword2.setText("ine-heslo");
        sheet.findViewById(R.id.btnConfirm).performClick();
        // The old password is filled but the two new ones differ, so the mismatch refusal shows.
        waitFor("the mismatch refusal", () -> "Heslá sa nezhodujú".equals(sheetSnackbar(sheet)));

        oldPassword.setText("zle-heslo");
        newPassword2.setText("nove-heslo");
        sheet.findViewById(R.id.btnConfirm).performClick();
        // A wrong old password gives a message naming the account's email; the confirm button is
        // enabled again and the user stays signed in.
        waitFor("the wrong old password refusal", () -> sheetSnackbar(sheet) != null && sheetSnackbar(sheet).contains(email));
        assertTrue(sheet.findViewById(R.id.btnConfirm).isEnabled());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());

        oldPassword.setText("stare-heslo");
        // The right old password lets the change through: the user is signed out, the app restarts
        // at the splash with a toast, and only the new password signs in.
        sheet.findViewById(R.id.btnConfirm).performClick();
        waitFor("the sign-out", () -> FirebaseAuth.getInstance().getCurrentUser() == null);
        assertRestartedAtTheSplash(main);
        assertEquals("Heslo bolo zmenené, znova sa prihláste", ShadowToast.getTextOfLatestToast());
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "stare-heslo").isSuccessful());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "nove-heslo").isSuccessful());
    }

    /**
     * Job 6: feedback refuses an empty text and sends the text through POST /driver/feedback,
     * also when the driver leaves the app before the reply.
     */
    @Test
    public void feedbackIsSent() {
        MainActivity main = openMain();
        clickPreference(openSettings(main), "feedback");
        Dialog sheet = ShadowDialog.getLatestDialog();

        // An empty text is refused in the sheet and nothing reaches the server.
        sheet.findViewById(R.id.btnConfirm).performClick();
        waitFor("the empty field refusal", () -> "Vyplňte polia".equals(sheetSnackbar(sheet)));
        assertTrue(Dispatcher.feedback(EMAIL).isEmpty());

        ((EditText) sheet.findViewById(R.id.etFeedback)).setText("Mapa by mohla mať väčšie písmo.");
        sheet.findViewById(R.id.btnConfirm).performClick();
        // On success the sheet closes and the confirmation snackbar shows in the activity's
        // window.
        waitFor("the confirmation", () -> "Feedback odoslaný".equals(snackbarText(main)));
        assertFalse(sheet.isShowing());
        assertEquals(List.of("Mapa by mohla mať väčšie písmo."), Dispatcher.feedback(EMAIL));

        // The settings fragment is still the center screen, so its row is clicked again for a
        // second sheet.
        clickPreference((SettingsFragment) center(main), "feedback");
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.etFeedback)).setText("Ďakujem.");
        // The second send is held while the driver leaves; once waitForCalls lets it finish, the
        // server still records the text after the first one.
        StubServer.answersHeld(() -> {
            again.findViewById(R.id.btnConfirm).performClick();
            leave(main);
        });
        waitForCalls();
        assertEquals(List.of("Mapa by mohla mať väčšie písmo.", "Ďakujem."), Dispatcher.feedback(EMAIL));
    }
}
