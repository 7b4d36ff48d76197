/*
 * Shows the driver's on-break state in the map's persistent bottom sheet and lets the driver end
 * the break. When the view is built, it writes the status text into the parent MapFragment's
 * labels and hides that fragment's progress indicator and floating action button. Tapping the
 * go-online button opens a confirmation sheet. Confirming calls the user service, and on success
 * the returned user goes into the activity-scoped UserViewModel, which also carries the loading
 * state while the request runs.
 */
package com.renlelix.taxximodriverv2.map.perbottomsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.iface.IFabMenu;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PerSheetOnBreakFragment extends Fragment implements View.OnClickListener, IFabMenu {

    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance that other
     * fragments of that activity use; it is assigned in onCreateView before setupScreen or any
     * click can run.
     */
    private UserViewModel userViewModel;

    /**
     * Created when the fragment is constructed, so each instance has its own service proxy for the
     * go-online call.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);

    private MaterialButton btnGoOnline;

    /**
     * Set in onAttach and cleared in onDetach; null means the fragment is detached and no dialog
     * is built.
     */
    private Context context;

    public static PerSheetOnBreakFragment newInstance() {
        return new PerSheetOnBreakFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_persheet_onbreak, container, false);

        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        btnGoOnline = view.findViewById(R.id.btnGoOnline);
        // The method reference routes taps to onClick below, which dispatches on the view id.
        btnGoOnline.setOnClickListener(this::onClick);
        setupScreen();
        return view;
    }

    /**
     * Casts the parent to MapFragment, so this fragment must be hosted as a child of MapFragment
     * or the cast throws. The fab is hidden to match openFabMenu, which has no action in this
     * state.
     */
    private void setupScreen() {
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo().setText("Na prestávke");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo2().setText("");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo3().setText("");
        ((MapFragment) getParentFragment()).getProgressIndicatorDummy().setVisibility(View.INVISIBLE);
        ((MapFragment) getParentFragment()).getFab().hide();

    }

    private void confirmGoOnline() {
        if (context == null) return;
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        final MaterialButton confirmButton = bottomSheetDialog.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading is set before the dialog closes and the request starts; both callbacks
                // below reset it.
                userViewModel.setLoading(LoadingEnum.LOADING);
                bottomSheetDialog.dismiss();
                userService.goOnline().enqueue(new Callback<UserDto>() {
                    @Override
                    public void onResponse(@NonNull Call<UserDto> call, @NonNull Response<UserDto> response) {
                        // Cleared first so that the error path and the success path both leave
                        // loading off.
                        userViewModel.setLoading(LoadingEnum.NONE);
                        if (!response.isSuccessful()) {
                            // The callback may arrive after the fragment is detached, so the
                            // snackbar is shown only while an activity is still present.
                            if(getActivity() != null) {
                                CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                            }
                            return;
                        }

                        if(getActivity() != null) {
                            CommonUtils.snackBarSuccess(getActivity(), "Prestávka ukončená", Snackbar.LENGTH_LONG).show();
                        }


                        // Publishing the returned user lets observers of the shared view model
                        // react to the new state; this runs even if the fragment has since been
                        // detached.
                        userViewModel.setItem(response.body());
                    }

                    @Override
                    public void onFailure(Call<UserDto> call, Throwable t) {
                        if(getActivity() != null) {
                            CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                        }
                        // A throwable that ErrorUtils.isRefreshNeed flags turns into REFRESH_NEED
                        // instead of simply clearing the loading state.
                        userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                    }
                });
            }
        });

        bottomSheetDialog.show();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnGoOnline){
            confirmGoOnline();
        }
    }

    @Override
    public void openFabMenu() {

    }
}
