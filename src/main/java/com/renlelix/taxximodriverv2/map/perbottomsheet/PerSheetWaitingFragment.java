/*
 * Shows the waiting-for-customer state of the current order in the map's persistent bottom sheet
 * and lets the driver advance the order to its next status. After the view exists, it reads the
 * first order of the user in the activity-scoped UserViewModel, shows the boarding address in the
 * parent MapFragment's labels and wires the support button. The next button asks for confirmation,
 * then sends the last location from CurrentLocationViewModel with the order id. The user returned
 * by the server replaces the one in the view model.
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
import com.renlelix.taxximodriverv2.model.dto.position.DriverActualPositionDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.time.ZonedDateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PerSheetWaitingFragment extends Fragment implements View.OnClickListener, IFabMenu {

    private BottomSheetDialog fabDialog;

    private UserViewModel userViewModel;
    private CurrentLocationViewModel currentLocationViewModel;

    /**
     * Created per fragment instance and also handed to the support button setup in setupScreen.
     */
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);

    private MaterialButton btnNext;
    private MaterialButton btnSupport;
    private View rootView;

    /**
     * Held between onAttach and onDetach; confirmGoNextStatus does nothing while it is null.
     */
    private Context context;

    public static PerSheetWaitingFragment newInstance() {
        return new PerSheetWaitingFragment();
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
        View view = inflater.inflate(R.layout.fragment_persheet_waiting, container, false);

        rootView = view.findViewById(R.id.rootView);

        btnNext = view.findViewById(R.id.btnPSheetWaitingNextBtn);
        btnNext.setOnClickListener(this::onClick);

        // Only looked up here; its click behaviour is assigned in setupScreen through
        // CommonUtils.setupSupportBtn.
        btnSupport = view.findViewById(R.id.btnSupport);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view models are fetched in onViewCreated, after onCreateView, and before
        // setupScreen, which reads the user from them.
        currentLocationViewModel = new ViewModelProvider(requireActivity()).get(CurrentLocationViewModel.class);
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        setupScreen();
    }

    private void setupScreen() {
        // Expects the view model to already hold a user whose order list has at least one entry;
        // get(0) on an empty list throws IndexOutOfBoundsException.
        UserDto userDto = userViewModel.getItem().getValue();
        // The first order is treated as the active one, both here and when the status request is
        // built. The second label shows the address of its first BOARD waypoint, or an empty
        // string when it has none.
        OrderDetailDto orderDetailDto = userDto.getOrderList().get(0);

        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo().setText("Čakám zákazníka");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo2().setText(
                orderDetailDto.getWaypointList().stream()
                        .filter(waypointDto -> waypointDto.getType() == WaypointEnum.TypeEnum.BOARD)
                        .map(WaypointDto::getAddress)
                        .findFirst()
                        .orElse(""));
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo3().setText("");
        ((MapFragment) getParentFragment()).getProgressIndicatorDummy().setVisibility(View.VISIBLE);

        CommonUtils.setupSupportBtn(this.btnSupport, (MainActivity) getActivity(), orderDetailDto, orderService);

    }

    private void confirmGoNextStatus() {
        if (context == null) return;

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        final MaterialButton confirmButton = bottomSheetDialog.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userViewModel.setLoading(LoadingEnum.LOADING);
                // Disabled before the request so the next status cannot be sent twice. It is
                // re-enabled on a missing location, an error response or a failure, and it stays
                // disabled after success.
                btnNext.setEnabled(false);
                bottomSheetDialog.dismiss();

                // The most recent location published to the shared model; without it no request is
                // made, and the button and loading state are restored.
                final Location location = currentLocationViewModel.getSelectedItem().getValue();
                if (location == null) {
                    btnNext.setEnabled(true);
                    userViewModel.setLoading(LoadingEnum.NONE);
                    Snackbar.make(rootView, "Zapnite GPS", Snackbar.LENGTH_LONG).show();
                    return;
                }

                // The position is stamped with the device's current time and the float speed is
                // widened to double; the order id comes from the first order in the user's list.
                orderService.goNextStatus(OrderGoNextStatusDto.builder()
                        .actualPositionDto(DriverActualPositionDto.builder()
                                .latitude(location.getLatitude())
                                .longitude(location.getLongitude())
                                .bearing(location.getBearing())
                                .recordedAt(ZonedDateTime.now())
                                .speed((double) location.getSpeed())
                                .build())
                        .orderId(userViewModel.getItem().getValue().getOrderList().get(0).getId())
                        .build()).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                    @Override
                    public void onResponse(@NonNull Call<MessageAwareSimpleResult<UserDto>> call, @NonNull Response<MessageAwareSimpleResult<UserDto>> response) {
                        // An HTTP success still takes the else branch when the body status is
                        // FAILED, and any other status advances the order. For example, a 200
                        // response with status FAILED shows the error and re-enables the button.
                        if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                            Snackbar.make(rootView, "Jazda začatá", Snackbar.LENGTH_LONG).show();
                            // Passes LoadingEnum.NONE together with the new user instead of
                            // calling setLoading separately as the other branches do.
                            userViewModel.setItem(response.body().getData(), LoadingEnum.NONE);
                        } else {
                            if(getActivity() != null) {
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
                        // REFRESH_NEED is chosen when ErrorUtils.isRefreshNeed flags the
                        // throwable; otherwise loading is simply cleared.
                        userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                    }
                });
            }
        });

        bottomSheetDialog.show();
    }

    @Override
    public void openFabMenu() {
        // Unlike the on-break sheet, this state offers a fab menu, which is built from the
        // activity and the parent fragment.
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
        this.context = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnPSheetWaitingNextBtn) confirmGoNextStatus();
    }
}
