/*
 * Runs the driver app's launch sequence. It applies the stored dark-mode choice and asks the
 * server for the minimal supported version. It then either blocks with an update sheet or creates
 * the notification channel and requests runtime permissions. Once permissions are granted, it logs
 * in with the Firebase user's messaging token, or shows the login form when no Firebase user
 * exists; the form reports back through onLoginSuccess. A successful login leads to a terms and
 * privacy consent check, which stores map settings on the application before opening MainActivity.
 * Each step starts from the previous step's asynchronous callback, and isDirectLogin records
 * whether the chain ran without a detour.
 */
package com.renlelix.taxximodriverv2;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renlelix.taxximodriverv2.enums.ServiceKeyEnum;
import com.renlelix.taxximodriverv2.login.LoginFragment;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.model.dto.VersionDto;
import com.renlelix.taxximodriverv2.model.dto.VopPrivacyPolicyResponseDto;
import com.renlelix.taxximodriverv2.model.dto.order.NewOrderDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.ISettingsService;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LoginFragment.Listener so the login form hands its result into the same consent check
 * as the automatic login.
 */
public class SplashActivity extends AppCompatActivity implements LoginFragment.Listener {


    private TextView tvName;
    private FirebaseAuth firebaseAuth;
    /**
     * Formats the server's forced-update deadline as day.month.year hours:minutes, on a 24-hour
     * clock because of HH.
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /**
     * Starts true and is cleared by every detour: a failed request, the login form or the consent
     * dialog. startHomeActivity forwards the launching intent's newOrder extra only while it is
     * still true, so the order passes on only when launch went straight to the home screen.
     */
    private boolean isDirectLogin = true;
    /**
     * Both service proxies come from the shared Retrofit instance and are created when the
     * activity object is constructed, before onCreate runs.
     */
    private IUserService loginService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);
    private ISettingsService settingService = RetrofitClientInstance.getRetrofitInstance().create(ISettingsService.class);


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so this activity is inflated with the stored
        // theme; when the preference was never written it defaults to light mode.
        boolean boolDarkMode = MyApplication.getInstance().getMyPreferenceManager().getBoolean("darkMode", false);
        AppCompatDelegate.setDefaultNightMode(boolDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        firebaseAuth = FirebaseAuth.getInstance();
        // Everything after this point is driven by callbacks, and this version check starts the
        // chain.
        checkMinimalVersion();
    }

    /**
     * call api to check minimal version
     */
    private void checkMinimalVersion() {
        // The call is enqueued, so on Android the callbacks run on the main thread after the reply
        // arrives, which lets them touch views directly.
        settingService.getVersion(ServiceKeyEnum.System.DRIVER).enqueue(new Callback<VersionDto>() {
            @Override
            public void onResponse(Call<VersionDto> call, Response<VersionDto> response) {
                // A non-2xx reply shows an indefinite snackbar whose action repeats the whole
                // version check; nothing else proceeds until a check succeeds.
                if (!response.isSuccessful()) {
                    isDirectLogin = false;
                    Snackbar.make(findViewById(android.R.id.content), ErrorUtils.createMessage(response, SplashActivity.this), BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAction("Znova", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkMinimalVersion();
                                }
                            })
                        .show();
                    return;
                }
                VersionDto dto = response.body();
                // The server's minimal version arrives as a string and is compared with the fixed
                // number 106. A minimal version of 105 or 106 continues to permissions, while 107
                // opens an update sheet, forced or optional depending on isForce.
                if (106 >= Integer.parseInt(dto.getMinimalVersion())) {
                    createNotificationChannel();
                    askPermissions(requestPermissionLauncher);
                } else {
                    if (dto.isForce()) {
                        showForceUpdateDialog();
                    } else {
                        showOptionalUpdateDialog(dto);
                    }
                }
            }

            @Override
            public void onFailure(Call<VersionDto> call, Throwable t) {
                isDirectLogin = false;
                // Network or conversion failures get the same retry snackbar, with the message
                // built from the throwable instead of the response.
                Snackbar.make(findViewById(android.R.id.content), ErrorUtils.createMessage(t), BaseTransientBottomBar.LENGTH_INDEFINITE)
                    .setAction("Znova", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkMinimalVersion();
                        }
                    })
                    .show();
            }
        });
    }

    /**
     * BottomSheet dialog with info that new version is available. Can be close with button
     * @param versionDto dto minimal version
     */
    private void showOptionalUpdateDialog(VersionDto versionDto) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(SplashActivity.this);
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_optional_update);
        // With both cancel paths disabled, the sheet can only be left through its two buttons.
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        TextView tvText = bottomSheetDialog.findViewById(R.id.tvText);
        // The deadline is the forceTime converted to a local date-time and printed with the
        // formatter field.
        tvText.setText("Je dostupná nová verzia aplikácie, aktualizujte si ju prosím v Google Play. Verziu aplikácie, ktorú práve používate, nebudete môcť používať po tomto dátume: " + versionDto.getForceTime().toLocalDateTime().format(formatter));
        MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the store app through the market scheme first; if no activity handles
                    // it, the ActivityNotFoundException falls back to the store's web page. The
                    // sheet stays open either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
            }
        });

        MaterialButton btnLater = bottomSheetDialog.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Later" closes the sheet and continues the same path as an up-to-date version.
                bottomSheetDialog.dismiss();
                createNotificationChannel();
                askPermissions(requestPermissionLauncher);
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * BottomSheet that info about new version, can not be close with button, user must update the current version
     */
    private void showForceUpdateDialog() {
        // Unlike the optional sheet, no button here continues the launch; with cancelling
        // disabled, the only action is opening the store listing, so the launch chain stops at
        // this sheet.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(SplashActivity.this);
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_force_update);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(false);

        MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same store-app-then-web fallback as the optional sheet.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Notification channel for app
     */
    private void createNotificationChannel() {
        // Notifications must target the id taxximo; creating it again on a later launch with the
        // same id does not add a second channel.
        NotificationChannel channel = new NotificationChannel("taxximo", "taxximo", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("taxximo");
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The system prompt is shown only when at least one listed permission is missing, and the
     * launcher's callback then decides whether login continues. If all are already granted, login
     * starts at once.
     */
    private void askPermissions(ActivityResultLauncher<String[]> multiplePermissionLauncher) {
        if (!hasPermissions(PERMISSIONS)) {
            multiplePermissionLauncher.launch(PERMISSIONS);
        } else {
            checkLogin();
        }
    }

    /**
     * Returns false at the first permission not granted and true when every one is granted, which
     * includes an empty array; a null array gives false.
     */
    private boolean hasPermissions(String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checked together by hasPermissions and requested together by the launcher, so a denial of
     * any one of the four stops the launch at the settings dialog.
     */
    final String[] PERMISSIONS = {
        Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * Registered in a field initializer, which meets the rule that registerForActivityResult is
     * called before the activity is started; registering later, such as from a network callback,
     * would throw.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> grantResults) {
                // Gathers every permission whose result is false. An empty result map leaves the
                // set empty too, so it is treated like full approval and proceeds to login.
                Set<String> deniedPermissions = new HashSet<>();
                for (Map.Entry<String, Boolean> entry : grantResults.entrySet()) {
                    if (entry.getValue().equals(false)) {
                        deniedPermissions.add(entry.getKey());
                    }
                }

                if (deniedPermissions.isEmpty()) {
                    checkLogin();
                } else {
                    createDialogPermRequired();
                }
            }
        });

    /**
     * If is user already login, call login api, if not, open {@link LoginFragment}
     */
    private void checkLogin() {
        // Without a signed-in Firebase user, the login form is shown and isDirectLogin is cleared;
        // otherwise the existing session is used to authenticate with the backend.
        if (firebaseAuth.getCurrentUser() == null) {
            isDirectLogin = false;
            openLoginFragment();
        } else {
            callLoginApi();
        }
    }

    /**
     * Open {@link LoginFragment} to show login form
     */
    private void openLoginFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Skips the transaction when the fragment manager is already destroyed, since committing
        // on it would throw; a late network callback can arrive after the activity is torn down.
        if (fm.isDestroyed()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Replace rather than add, so repeated calls after several failures still leave a single
        // login form in the container.
        ft.replace(R.id.fragment, LoginFragment.newInstance());
        ft.commit();
    }

    private void startHomeActivity(UserDto userDto) {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.putExtra("userDto", userDto);
        // Copies newOrder only when the flag is still true and the launching intent carries that
        // extra; the cast expects it to have been stored as a NewOrderDto.
        if (isDirectLogin && getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("newOrder") != null) {
            intent.putExtra("newOrder", (NewOrderDto) getIntent().getExtras().get("newOrder"));
        }
        startActivity(intent);
        // finish removes the splash screen from the back stack, so Back on the home screen does
        // not return here.
        finish();
    }

    /**
     * Dialog with link to app details
     * Because of permission must be enabled in device settings
     */
    private void createDialogPermRequired() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Oprávnenia");
        builder.setMessage("Tieto povolenia sú potrebné pre správne fungovanie aplikácie. Prosím povoľte ich v nastaveniach");
        builder.setNegativeButton("Zrušiť", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel closes every activity in this task, ending the app, because the launch
                // cannot continue without the permissions.
                finishAffinity();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens this app's system details page, where permissions can be granted by hand;
                // NEW_TASK lets that screen run outside the task that finishAffinity closes next.
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getApplicationContext().getPackageName()));
                settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
                finishAffinity();
            }
        });
        builder.show();
    }

    /**
     * Call for auth with firebase token and update firebase token
     */
    private void callLoginApi() {
        // The FCM registration token is fetched first because the backend login request sends it
        // in its body.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // If no token can be obtained, the existing session is not used and the login form
                // is shown instead.
                if (!task.isSuccessful()) {
                    isDirectLogin = false;
                    openLoginFragment();
                    Snackbar.make(findViewById(android.R.id.content), "Oooops", BaseTransientBottomBar.LENGTH_LONG).show();
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                loginService.login(UpdateFcmTokenDto.builder().token(token).build()).enqueue(new Callback<UserDto>() {
                    @Override
                    public void onResponse(Call<UserDto> call, Response<UserDto> response) {
                        // Login failures keep the user here with an indefinite retry. The retry
                        // goes back through checkLogin, so a Firebase sign-out in the meantime
                        // leads to the form rather than another login call.
                        if (!response.isSuccessful()) {
                            isDirectLogin = false;
                            Snackbar.make(findViewById(android.R.id.content), "Oooops, vyskytla sa chyba", BaseTransientBottomBar.LENGTH_INDEFINITE)
                                .setAction("Znova", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        checkLogin();
                                    }
                                })
                                .show();
                            return;
                        }
                        // A successful automatic login takes the same route as a form login, into
                        // the consent check.
                        onLoginSuccess(response.body());
                    }

                    @Override
                    public void onFailure(Call<UserDto> call, Throwable t) {
                        isDirectLogin = false;
                        Snackbar.make(findViewById(android.R.id.content), "Oooops, vyskytla sa chyba", BaseTransientBottomBar.LENGTH_INDEFINITE)
                            .setAction("Znova", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkLogin();
                                }
                            })
                            .show();
                    }
                });
            }
        });
    }

    /**
     * Check if driver approve VOP and Privacy Policy
     * @param userDto logged in user
     */
    private void checkVopPrivacyPolicy(UserDto userDto) {
        loginService.getVopPrivacyPolicy().enqueue(new Callback<VopPrivacyPolicyResponseDto>() {
            @Override
            public void onResponse(Call<VopPrivacyPolicyResponseDto> call, Response<VopPrivacyPolicyResponseDto> response) {
                // A failed consent lookup falls back to the login form instead of offering a
                // retry.
                if (!response.isSuccessful()) {
                    isDirectLogin = false;
                    Snackbar.make(findViewById(android.R.id.content), "Auth failed", BaseTransientBottomBar.LENGTH_LONG).show();
                    openLoginFragment();
                    return;
                }

                // When the terms are already accepted, the geocode key and map service from this
                // reply are stored on the application object before MainActivity starts.
                if (response.body().isOk()) {
                    MyApplication application = (MyApplication)getApplicationContext();
                    application.setGeocodeKeyApi(response.body().getGeocodeKey());
                    application.setMapService(response.body().getMapService());
                    startHomeActivity(userDto);
                    return;
                }

                isDirectLogin = false;
                // Kept so the map settings from this reply can still be stored after the
                // acceptance request, whose reply has no body.
                VopPrivacyPolicyResponseDto vopPrivacyPolicy = response.body();
                // Cancelling is disabled and there is no negative button, so the dialog can be
                // left only by confirming.
                AlertDialog dialogVopPrivacyPolicy = new MaterialAlertDialogBuilder(SplashActivity.this)
                    .setCancelable(false)
                    .setView(R.layout.fragment_vop_privacy_policy_dialog)
                    .setPositiveButton("Potvrdiť", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // replaced below so the click does not dismiss the dialog
                        }
                    })
                    .setTitle("VOP a Privacy Policy")
                    .show();

                // The click listener is swapped after show, because getButton returns the button
                // only then. The dialog-level listener would dismiss on every click, while this
                // one keeps the dialog open until acceptance succeeds and the home screen starts.
                dialogVopPrivacyPolicy.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginService.updateVopPrivacyPolicy().enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                // On failure only a snackbar appears; the dialog stays open, so
                                // the button can be pressed again.
                                if (!response.isSuccessful()) {
                                    Snackbar.make(findViewById(android.R.id.content), "Oooops", BaseTransientBottomBar.LENGTH_LONG).show();
                                    return;
                                }
                                MyApplication application = (MyApplication)getApplicationContext();
                                application.setGeocodeKeyApi(vopPrivacyPolicy.getGeocodeKey());
                                application.setMapService(vopPrivacyPolicy.getMapService());
                                startHomeActivity(userDto);
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Snackbar.make(findViewById(android.R.id.content), "Oooops", BaseTransientBottomBar.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                TextView tvVop = dialogVopPrivacyPolicy.findViewById(R.id.tvVop);
                SwitchMaterial switchVop = dialogVopPrivacyPolicy.findViewById(R.id.switchVop);
                SwitchMaterial switchPrivacyPolicy = dialogVopPrivacyPolicy.findViewById(R.id.switchPrivacyPolicy);
                switchVop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each switch listener also reads the other switch, so confirm is enabled
                        // only while both are on and turns off again when either is switched off.
                        if (isChecked && switchPrivacyPolicy.isChecked()) {
                            dialogVopPrivacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            dialogVopPrivacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                });
                switchPrivacyPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked && switchVop.isChecked()) {
                            dialogVopPrivacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            dialogVopPrivacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                });

                // Confirm stays disabled until the switches are toggled on, whatever their initial
                // state in the layout.
                dialogVopPrivacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                // The terms text comes from a string resource rendered as HTML in legacy mode.
                tvVop.setText(Html.fromHtml(getResources().getString(R.string.vop), Html.FROM_HTML_MODE_LEGACY));
            }

            @Override
            public void onFailure(Call<VopPrivacyPolicyResponseDto> call, Throwable t) {
                isDirectLogin = false;
                openLoginFragment();
                Snackbar.make(findViewById(android.R.id.content), "Oooops", BaseTransientBottomBar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared by the login form and the automatic login, so either way the user reaches
     * MainActivity only through the consent check.
     */
    @Override
    public void onLoginSuccess(UserDto userDto) {
        checkVopPrivacyPolicy(userDto);
    }
}
