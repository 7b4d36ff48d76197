/*
 * Shows the bottom-sheet state for an accepted order while the driver heads to the pickup point,
 * inside a parent MapFragment. Once the view exists, it gets the activity-scoped user and location
 * view models. It passes each location update, together with the first order and btnNext, to
 * CommonUtils.checkNearWaypoint, and it fills the parent's info lines with the first BOARD
 * waypoint address. Pressing btnNext opens a confirmation sheet. Confirming sends goNextStatus for
 * the first order: success stores the returned user in UserViewModel, while failure re-enables
 * btnNext and resets loading. The context held between onAttach and onDetach gates the dialog.
 */
package com.renlelix.taxximodriverv2.map.perbottomsheet;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.iface.IFabMenu;
import com.renlelix.taxximodriverv2.map.FabActionBottomSheetDialog;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.model.CurrentLocationViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PerSheetAcceptedFragment extends Fragment implements View.OnClickListener, IFabMenu {

    /**
     * Set in onAttach and cleared in onDetach; confirmGoNextStatus returns early while it is null,
     * so no dialog is built for a detached fragment.
     */
    private Context context;

    private UserViewModel userViewModel;
    private CurrentLocationViewModel currentLocationViewModel;
    private MaterialButton btnSupport;
    private MaterialButton perSheetAcceptedNextBtn;

    private MaterialButton btnNext;
    private View rootView;
    private BottomSheetDialog fabDialog;
    long mLastClickCallTime = 0;

    public static PerSheetAcceptedFragment newInstance() {
        return new PerSheetAcceptedFragment();
    }

    /**
     * Retrofit proxy created once per fragment instance, used both for the support button setup
     * and for goNextStatus.
     */
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);

    public PerSheetAcceptedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_persheet_accepted, container, false);

        // btnNext clicks go to this fragment's onClick, which routes them to the confirmation
        // dialog.
        btnNext = (MaterialButton) result.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this::onClick);
        rootView = result.findViewById(R.id.view);
        btnSupport = result.findViewById(R.id.btnSupport);

        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both view models are scoped to the activity, so fragments of the same activity share
        // these instances.
        userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);
        currentLocationViewModel = new ViewModelProvider(getActivity()).get(CurrentLocationViewModel.class);
        // The observer is tied to the view lifecycle, so it stops with the view. Each update reads
        // the first order again, which expects a user value with a non-empty order list while this
        // sheet is shown.
        currentLocationViewModel.getSelectedItem().observe(getViewLifecycleOwner(), (Location item) -> {
            CommonUtils.checkNearWaypoint(item, userViewModel.getItem().getValue().getOrderList().get(0), getActivity(), btnNext);
        });
        // Runs after the view models are set, because setupScreen reads userViewModel.
        setupScreen();
    }

    private void setupScreen() {
        // Only the first order is shown, and an empty order list throws here. The second info line
        // gets the address of the first waypoint of type BOARD, or an empty string when there is
        // none.
        OrderDetailDto orderDetailDto = userViewModel.getItem().getValue().getOrderList().get(0);
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo().setText("Na ceste po zákazníka");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo2().setText(orderDetailDto.getWaypointList().stream().filter(a -> a.getType() == WaypointEnum.TypeEnum.BOARD).map(WaypointDto::getAddress).findFirst().orElse(""));
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo3().setText("");
        ((MapFragment) getParentFragment()).getProgressIndicatorDummy().setVisibility(View.VISIBLE);
        // Support button wiring is handed to CommonUtils with the host activity, the shown order
        // and the service; the cast expects the host to be a MainActivity.
        CommonUtils.setupSupportBtn(btnSupport, (MainActivity) getActivity(), orderDetailDto, orderService);
    }


    private void confirmGoNextStatus() {
        if (context == null) {
            return;
        }
        // A fresh confirmation sheet is built on each press; a tap outside it closes it without
        // sending anything.
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.bottom_dialog_confirm_simple);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        MaterialButton btnConfirm = (MaterialButton) dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is set and btnNext disabled before the request, so a second confirmation
                // cannot be opened while one is pending; every failure path below undoes both.
                userViewModel.setLoading(LoadingEnum.LOADING);
                btnNext.setEnabled(false);
                dialog.dismiss();
                // Only the order id is sent; the response carries the updated user.
                orderService.goNextStatus(OrderGoNextStatusDto.builder().orderId(userViewModel.getItem().getValue().getOrderList().get(0).getId()).build()).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                    @Override
                    public void onResponse(@NonNull Call<MessageAwareSimpleResult<UserDto>> call, @NonNull Response<MessageAwareSimpleResult<UserDto>> response) {
                        // Success needs an HTTP 2xx and a body whose status is not FAILED. On
                        // success btnNext is not re-enabled here, and setItem stores the returned
                        // user and ends loading in one call.
                        if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                            Snackbar.make(rootView, "Som na mieste", Snackbar.LENGTH_LONG).show();
                            userViewModel.setItem(response.body().getData(), LoadingEnum.NONE);
                        } else {
                            if (getActivity() != null) { //aby to nespadlo, ked nebol predtym viazany
                                Snackbar.make(rootView, ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                            }
                            btnNext.setEnabled(true);
                            userViewModel.setLoading(LoadingEnum.NONE);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<MessageAwareSimpleResult<UserDto>> call, @NonNull Throwable t) {
                        btnNext.setEnabled(true);
                        Snackbar.make(rootView, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                        // A failure that ErrorUtils marks as needing a refresh leaves loading at
                        // REFRESH_NEED instead of NONE.
                        userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public void openFabMenu() {
        // Each call builds a new FAB action sheet for the activity and the parent fragment.
        new FabActionBottomSheetDialog(getActivity(), getParentFragment()).show();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks from btnSupport or btnNext both open the same confirmation; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.btnSupport:
            case R.id.btnNext: //confirm v popupe
                confirmGoNextStatus();
                break;
        }
    }
}
