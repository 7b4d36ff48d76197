/*
 * Checks logging out from MainActivity's drawer, once accepted and once refused while a shift is
 * open. logout clicks the drawer item and confirms in the latest dialog. serverKeepsTheFcmToken
 * asks the server through checkFcm whether it still holds this installation's current messaging
 * token. The accepted test signs in again before that check, since the logout leaves no current
 * user.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renlelix.taxximodriverv2.enums.ErrorMessageEnum;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.service.LocationForegroundService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: logging out from the drawer of MainActivity.
 */
public class LogoutTest extends AppTestBase {

    /** Confirms the logout in the drawer's confirmation sheet. */
    private void logout(MainActivity main) {
        click(main, R.id.menu_logout);
        // The confirmation sheet is the latest dialog, and it must be showing before its confirm
        // button is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btnConfirm).performClick();
    }

    /** Whether the server still sends this installation's pushes to the driver. */
    private boolean serverKeepsTheFcmToken() {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The returned boolean is the server's answer for that token.
        return call(api(IUserService.class).checkFcm(UpdateFcmTokenDto.builder().token(token).build()));
    }

    /** Job 5: PUT logout, the sign-in service signed out, the location service stopped, SplashActivity. */
    @Test
    public void logoutSignsOutAndReturnsToTheSplash() {
        MainActivity main = openMain();
        logout(main);

        // peek keeps the intent recorded for the getNextStartedActivity on the next line.
        waitFor("SplashActivity to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The logout must also stop LocationForegroundService.
        assertEquals(LocationForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        signIn();
        // False means the logout also took this installation's token off the server.
        assertFalse(serverKeepsTheFcmToken());
    }

    /** Job 5: while a shift is open the server refuses, and its message shows. */
    @Test
    public void openShiftRefusesTheLogout() {
        onlineDriver();
        MainActivity main = openMain();
        logout(main);

        waitFor("the refusal", () -> snackbarText(main) != null);
        // The snackbar shows the enum constant's name as it stands.
        assertEquals(ErrorMessageEnum.LOGOUT_WORKLOG_EXISTS.name(), snackbarText(main));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // A refused logout leaves the token on the server as well as the user signed in.
        assertTrue(serverKeepsTheFcmToken());
    }
}
