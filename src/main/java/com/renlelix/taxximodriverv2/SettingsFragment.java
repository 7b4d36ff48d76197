/*
 * Shows the driver app's settings screen from an XML preference resource and reacts when the
 * environment, dark-mode or floating-icon preferences change. Two preference click handlers open
 * bottom-sheet dialogs. One reauthenticates the Firebase user with the old password before setting
 * a new one and signing out. The other posts a feedback message through a Retrofit service.
 * Shared-preference changes reach onSharedPreferenceChanged, and environment or dark-mode changes
 * restart the app at SplashActivity. The overlay-permission screen is opened through a result
 * launcher whose callback sets the floating-icon switch back to the permission the system actually
 * grants.
 */
package com.renlelix.taxximodriverv2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.CreateFeedbackDto;
import com.renlelix.taxximodriverv2.networking.IFeedbackService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements IToolbarTitle so the host can read the toolbar text, and ActivityResultCaller for the
 * overlay-permission launcher.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, IToolbarTitle, ActivityResultCaller {
    private Context context;

    /**
     * Built once, when the fragment object is constructed, from whatever Retrofit instance
     * RetrofitClientInstance returns at that moment. Later changes to that instance do not replace
     * this service.
     */
    private IFeedbackService feedbackService = RetrofitClientInstance.getRetrofitInstance().create(IFeedbackService.class);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Registered before the setChecked call at the end of this method, so that call can
        // already reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Scoped to the activity, so the same UserViewModel instance is shared with other
        // fragments of that activity.
        UserViewModel userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);

        firebaseAuth = FirebaseAuth.getInstance();

        environmentPref = findPreference("environment");
        // Assumes the view model already holds a user, because the chained calls dereference its
        // value directly. The environment choice is shown only to users flagged with
        // isSwitchEnvironmentApp.
        if (!userViewModel.getItem().getValue().isSwitchEnvironmentApp()) {
            environmentPref.setVisible(false);
        }

        switchDarkMode = findPreference("darkMode");

        Preference changePasswordPreference = findPreference("changePassword");
        changePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                BottomSheetDialog passwordDialog = new BottomSheetDialog(getActivity());
                passwordDialog.setContentView(R.layout.bottom_dialog_change_password);
                passwordDialog.setCancelable(false);
                passwordDialog.setCanceledOnTouchOutside(true);

                TextInputEditText etOldPassword = passwordDialog.findViewById(R.id.etOldPassword);
                TextInputEditText etNewPassword = passwordDialog.findViewById(R.id.etNewPassword);
                TextInputEditText etNewPassword2 = passwordDialog.findViewById(R.id.etNewPassword2);
                MaterialButton btnConfirm = passwordDialog.findViewById(R.id.btnConfirm);

                // Validation stops before any network work. Empty fields, or a mismatched
                // confirmation, only show a snackbar and leave the button enabled.
                btnConfirm.setOnClickListener(v -> {
                    if (TextUtils.isEmpty(etOldPassword.getText()) || TextUtils.isEmpty(etNewPassword.getText()) || TextUtils.isEmpty(etNewPassword2.getText()))
                    {
                        Snackbar.make(v, "Vyplňte polia", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // Compares the two new passwords exactly, so "abc1" and "abc1 " count as
                    // different.
                    if (!etNewPassword.getText().toString().equals(etNewPassword2.getText().toString()))
                    {
                        Snackbar.make(v, "Heslá sa nezhodujú", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // Disabled so repeated taps cannot start parallel reauthentications. Every
                    // failure path below enables it again.
                    btnConfirm.setEnabled(false);

                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    String oldPassword = etOldPassword.getText().toString();
                    // Assumes a signed-in user. The current email is paired with the typed old
                    // password to build an email/password credential.
                    String email = user.getEmail();

                    AuthCredential credential = EmailAuthProvider.getCredential(email, oldPassword);

                    // Prompt the user to re-provide their sign-in credentials
                    user.reauthenticate(credential)
                            .addOnCompleteListener(task -> {
                                // The new password is set only after reauthentication succeeds.
                                // Firebase rejects password changes for sessions that are not
                                // recent.
                                if (task.isSuccessful()) {

                                    String newPassword = etNewPassword.getText().toString();

                                    user.updatePassword(newPassword).addOnCompleteListener(task1 -> {
                                        if (task1.isSuccessful())
                                        {
                                            // logout from app, heslo zmenené
                                            FirebaseAuth.getInstance().signOut();
                                            // After sign-out, control returns to SplashActivity
                                            // and the current activity is finished, so the driver
                                            // has to log in again with the new password.
                                            Intent intent = new Intent(getActivity(), SplashActivity.class);
                                            startActivity(intent);
                                            getActivity().finish();

                                            Toast.makeText(getActivity(), "Heslo bolo zmenené, znova sa prihláste", Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            // Prefers Firebase's own localized error text and
                                            // falls back to a generic message when none is
                                            // available.
                                            if (task1.getException() != null && task1.getException().getLocalizedMessage() != null) {
                                                Snackbar.make(v, task1.getException().getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                                            }
                                            else {
                                                Snackbar.make(v, "Nepodarilo sa zmeniť heslo", Snackbar.LENGTH_LONG).show();
                                            }
                                            btnConfirm.setEnabled(true);
                                        }
                                    }).addOnFailureListener(e -> {
                                        Snackbar.make(v, e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                                        btnConfirm.setEnabled(true);
                                    });
                                }
                                else {
                                    // Reauthentication failed, for example because the old
                                    // password is wrong. The message is reported the same way and
                                    // the button is enabled again.
                                    if (task.getException() != null && task.getException().getLocalizedMessage() != null) {
                                        Snackbar.make(v, task.getException().getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                                    }
                                    else {
                                        Snackbar.make(v, "Nepodarilo sa zmeniť heslo", Snackbar.LENGTH_LONG).show();
                                    }
                                    btnConfirm.setEnabled(true);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Snackbar.make(v, e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                                        btnConfirm.setEnabled(true);
                                    }
                                });
                });

                passwordDialog.show();
                return true;
            }
        });

        // Same dialog setup as the password sheet, but with a single text field whose content is
        // sent to the feedback service.
        Preference feedback = findPreference("feedback");
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {

                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                bottomSheetDialog.setContentView(R.layout.bottom_dialog_feedback);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setCanceledOnTouchOutside(true);

                TextInputEditText etFeedback = bottomSheetDialog.findViewById(R.id.etFeedback);
                MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);

                btnConfirm.setOnClickListener(v -> {
                   // An empty message is rejected locally and never reaches the server.
                   if (TextUtils.isEmpty(etFeedback.getText())) {
                       Snackbar.make(v, "Vyplňte polia", Snackbar.LENGTH_LONG).show();
                       return;
                   }
                   btnConfirm.setEnabled(false);

                    // The request DTO carries only the message text.
                    CreateFeedbackDto dto = CreateFeedbackDto.builder()
                            .message(etFeedback.getText().toString())
                            .build();

                    // Runs asynchronously. Retrofit on Android delivers the callbacks below on the
                    // main thread.
                    Call<Void> call = feedbackService.createFeedback(dto);
                    call.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // The reply can arrive after the driver has left the settings, with
                            // no activity left to show it.
                            if (getActivity() == null) return;
                            // A non-2xx status counts as failure even though the call completed.
                            // The dialog stays open and the button is enabled again so the driver
                            // can retry.
                            if (!response.isSuccessful()) {
                                Snackbar.make(getActivity().findViewById(android.R.id.content), "Nepodarilo sa odoslať feedback", Snackbar.LENGTH_LONG).show();
                                btnConfirm.setEnabled(true);
                                return;
                            }

                            // Shown on the activity's content view rather than on the dialog,
                            // because the dialog is dismissed right after.
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "Feedback odoslaný", Snackbar.LENGTH_LONG).show();

                            // The button is not enabled again on success, since the dialog closes.
                            bottomSheetDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            // Reached on network errors or when the request cannot be executed.
                            // The same guard and retry handling apply as for a failed status.
                            if (getActivity() == null) return;
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "Nepodarilo sa odoslať feedback", Snackbar.LENGTH_LONG).show();
                            btnConfirm.setEnabled(true);
                        }
                    });
                });

                bottomSheetDialog.show();
                return true;
            }
        });

        switchFloatingIcon = findPreference("floatingIcon");
        // Makes the switch match the real overlay permission. Because the switch then agrees with
        // the permission, neither branch of the floating-icon case opens the permission screen.
        switchFloatingIcon.setChecked(Settings.canDrawOverlays(getActivity()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Switches the toolbar to a back icon while settings are shown. onDestroy restores the
        // hamburger icon.
        if (getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).showBackIcon();

        View view = super.onCreateView(inflater, container, savedInstanceState);

        TypedValue typedValue = new TypedValue();

        int[] attribute = new int[] { android.R.attr.windowBackground };
        // Reads windowBackground from the activity's theme. The next line falls back to
        // transparent when no color is found.
        TypedArray array = getActivity().obtainStyledAttributes(typedValue.data, attribute);
        int color = array.getColor(0, Color.TRANSPARENT);
        array.recycle();

        // Gives the preference list the theme's window background color.
        view.setBackgroundColor(color);

        return view;
    }

    /**
     * Registered as a field initializer, which meets the rule that registerForActivityResult must
     * be called before the fragment is created. The callback ignores the result code and asks the
     * system for the permission directly.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    switchFloatingIcon.setChecked(Settings.canDrawOverlays(getActivity()));
                }
            });

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "environment":

                // NEW_TASK with CLEAR_TOP, followed by finishAffinity, closes every activity in
                // this task and starts fresh at SplashActivity under the newly chosen environment.
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finishAffinity();

                // Runs after the restart has been requested. This fragment's feedbackService keeps
                // the service it created at construction.
                RetrofitClientInstance.setRetrofit(null);
                break;

            case "floatingIcon":

                // The app cannot grant or revoke its own overlay permission, so either mismatch
                // opens the system screen. For example, if the switch is turned on while
                // canDrawOverlays is false, the screen opens; on return the callback sets the
                // switch to whatever the driver chose there.
                if (switchFloatingIcon.isChecked() && !Settings.canDrawOverlays(getActivity())) {
                    Intent overlayIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    mStartForResult.launch(overlayIntent);
                }
                else if (!switchFloatingIcon.isChecked() && Settings.canDrawOverlays(getActivity())) {
                    Intent overlayIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    mStartForResult.launch(overlayIntent);
                }
                break;

            case "darkMode":
                // The mode is taken from the switch. Checked gives MODE_NIGHT_YES and unchecked
                // gives MODE_NIGHT_NO.
                AppCompatDelegate.setDefaultNightMode(!switchDarkMode.isChecked() ?
                        AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);

                // Restarts from SplashActivity and clears the task so every screen is recreated
                // under the new night mode.
                Intent restartIntent = new Intent(getActivity(), SplashActivity.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(restartIntent);
                getActivity().finishAffinity();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with showBackIcon in onCreateView and returns the host toolbar to its menu icon.
        if (getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).showHamburgerIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening only while resumed keeps preference writes made before onResume, such as the
        // launcher callback's setChecked, from reaching onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private ListPreference environmentPref;
    private SwitchPreferenceCompat switchDarkMode;
    private SwitchPreferenceCompat switchFloatingIcon;
    private FirebaseAuth firebaseAuth;

    @Override
    public String getTitle() {
        // Supplies the toolbar text for IToolbarTitle.
        return "Nastavenia";
    }
}
