package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.renlelix.taxximodriverv2.login.LoginFragment;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 3 and 4: the login form, then the terms, reaching MainActivity with the map.
 */
public class LoginTest extends AppTestBase {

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
        waitFor("the looper", () -> true);
        assertNotNull(((EditText) splash.findViewById(R.id.etPassword)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void loginAndTermsReachMainActivityWithTheMap() {
        SplashActivity splash = loginForm();
        ((EditText) splash.findViewById(R.id.etEmail)).setText(EMAIL);
        ((EditText) splash.findViewById(R.id.etPassword)).setText(PASSWORD);
        click(splash, R.id.btnLogin);

        waitFor("the terms dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchMaterial) terms.findViewById(R.id.switchVop)).setChecked(true);
        ((SwitchMaterial) terms.findViewById(R.id.switchPrivacyPolicy)).setChecked(true);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(EMAIL, ((UserDto) intent.getSerializableExtra("userDto")).getEmail());
        MainActivity main = launch(MainActivity.class, intent);
        waitFor("the map", () -> map(main) != null && map(main).getView() != null);
    }
}
