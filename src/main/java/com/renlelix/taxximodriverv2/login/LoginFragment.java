/*
 * Runs a login chain: the button calls login, which checks the fields and starts the Firebase
 * sign-in; its success calls callLoginApi, which fetches the FCM token and sends it to the server.
 * Every failure step ends in loginFailed, and the server's success ends at the host's Listener.
 * The button's enabled state is the only thing guarding against a second chain while one runs. The
 * listener is set in onAttach and cleared in onDetach, so each callback checks it or the activity
 * before use.
 */
package com.renlelix.taxximodriverv2.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login form. Signs in to Firebase with e-mail and password, then logs in to the server with the
 * FCM token, as SplashActivity does for a user that is already signed in, and hands the user to
 * the host activity, which must implement Listener.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Built when the fragment object is constructed, from whatever Retrofit instance
     * RetrofitClientInstance returns at that moment.
     */
    private IUserService loginService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);
    private Listener listener;
    private TextInputEditText etEmail;
    private TextInputEditText etPassword;
    private MaterialButton btnLogin;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        etEmail = view.findViewById(R.id.etEmail);
        etPassword = view.findViewById(R.id.etPassword);
        btnLogin = view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        return view;
    }

    /**
     * An empty field is marked and nothing is sent. The button stays disabled while a login runs.
     */
    private void login() {
        // A null Editable counts as empty, so the checks below still mark the field. The e-mail is
        // trimmed, so "  " becomes "" and is rejected, but the password is kept exactly as typed.
        String email = etEmail.getText() == null ? "" : etEmail.getText().toString().trim();
        String password = etPassword.getText() == null ? "" : etPassword.getText().toString();
        if (TextUtils.isEmpty(email)) {
            etEmail.setError("Zadajte e-mail");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError("Zadajte heslo");
            return;
        }

        // Disabled before any asynchronous work starts. loginFailed turns it back on; a successful
        // login leaves it off, since the host takes over from there.
        btnLogin.setEnabled(false);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    // The sign-in exception's own message is shown when it has text; otherwise the
                    // fixed fallback is shown.
                    loginFailed(task.getException() != null && !TextUtils.isEmpty(task.getException().getMessage())
                            ? task.getException().getMessage() : "Prihlásenie zlyhalo");
                    return;
                }
                // Reached only after the Firebase sign-in succeeded, so the token and the server
                // call follow the sign-in.
                callLoginApi();
            }
        });
    }

    /**
     * The FCM token is the body of the login call, which returns the user.
     */
    private void callLoginApi() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    loginFailed("Oooops");
                    return;
                }

                String token = task.getResult();
                loginService.login(UpdateFcmTokenDto.builder().token(token).build()).enqueue(new Callback<UserDto>() {
                    @Override
                    public void onResponse(Call<UserDto> call, Response<UserDto> response) {
                        // A non-2xx answer gets its message from ErrorUtils, built from the
                        // response and the activity.
                        if (!response.isSuccessful()) {
                            loginFailed(ErrorUtils.createMessage(response, getActivity()));
                            return;
                        }
                        // The listener is cleared once the fragment is detached.
                        if (listener != null) {
                            // The body goes to the host unchanged.
                            listener.onLoginSuccess(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<UserDto> call, Throwable t) {
                        loginFailed(ErrorUtils.createMessage(t));
                    }
                });
            }
        });
    }

    /**
     * Shows the message and lets the user try again. Skipped once the fragment has left its
     * activity.
     */
    private void loginFailed(String message) {
        // Callbacks can arrive after the fragment has left its activity. In that case no snackbar
        // is shown and the button is not re-enabled.
        if (getActivity() == null) return;
        btnLogin.setEnabled(true);
        // Attached to the activity's content view, so the message can show wherever the form sits
        // in the layout.
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, BaseTransientBottomBar.LENGTH_LONG).show();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity is checked here, not the context argument. A host without Listener
        // fails as soon as the fragment attaches, rather than at the end of a login.
        if (getActivity() == null || !(getActivity() instanceof Listener)) {
            throw new RuntimeException("must implement listener");
        }
        this.listener = (Listener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Without this, a late server answer could reach an activity that no longer hosts the
        // fragment.
        this.listener = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnLogin) {
            login();
        }
    }

    /**
     * Retrofit's enqueue delivers its callbacks on the Android main thread, so onLoginSuccess runs
     * there.
     */
    public interface Listener {
        void onLoginSuccess(UserDto userDto);
    }
}
