/*
 * Shows the bottom-sheet state while a customer is being carried, inside a parent MapFragment. The
 * ACTIVE waypoint with the lowest ordering sets btnNext's label (end ride at a DESTINATION, pass
 * the point otherwise) and the address line. Each location update goes, with the first order and
 * btnNext, to CommonUtils.checkNearWaypoint. btnNext confirms and sends goNextStatus with the
 * current GPS fix. btnWaiting confirms and toggles waiting on the server, writes the returned
 * waiting into the first order, and refreshes the parent's waiting display and this sheet's
 * buttons. Both dialogs depend on the context held between onAttach and onDetach.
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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.iface.IFabMenu;
import com.renlelix.taxximodriverv2.map.FabActionBottomSheetDialog;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.model.CurrentLocationViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaitingDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.position.DriverActualPositionDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.time.ZonedDateTime;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PerSheetInProgressFragment extends Fragment implements View.OnClickListener, IFabMenu {

    /**
     * Set in onAttach and cleared in onDetach. It builds both dialogs, serves as the
     * FragmentActivity for the location view model, and gives the root view for the toggleWaiting
     * snackbars.
     */
    private Context context;

    private UserViewModel userViewModel;
    private CurrentLocationViewModel currentLocationViewModel;
    /**
     * Starts or stops waiting; shown only by setupCakacka's conditions.
     */
    private MaterialButton btnWaiting;

    public static PerSheetInProgressFragment newInstance() {
        return new PerSheetInProgressFragment();
    }

    /**
     * Retrofit order service proxy created once per fragment instance, used for goNextStatus and
     * toggleWaiting.
     */
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);

    public PerSheetInProgressFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private MaterialButton btnNext;
    private View rootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_persheet_inprogress, container, false);

        // rootView anchors the goNextStatus snackbars and the toggleWaiting network-failure
        // snackbar.
        rootView = result.findViewById(R.id.rootView);
        btnNext = (MaterialButton) result.findViewById(R.id.btnNext);
        btnWaiting = result.findViewById(R.id.btnWaiting);

        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
        // The cast expects the attached context to be a FragmentActivity; it is set because
        // onAttach runs before the view is created.
        currentLocationViewModel = new ViewModelProvider((FragmentActivity) context).get(CurrentLocationViewModel.class);
        // The observer is tied to the view lifecycle; each update reads the first order again, so
        // a user value with a non-empty order list is expected while this sheet is shown.
        currentLocationViewModel.getSelectedItem().observe(getViewLifecycleOwner(), (Location item) -> {
            CommonUtils.checkNearWaypoint(item, userViewModel.getItem().getValue().getOrderList().get(0), getActivity(), btnNext);
        });
        // Runs after the view model lookups, because setupScreen and setupCakacka read
        // userViewModel.
        setupScreen();

        // Both buttons go to this fragment's onClick, which dispatches by id.
        btnNext.setOnClickListener(this);
        btnWaiting.setOnClickListener(this);
    }

    private void setupScreen() {

        // Sorting by ordering before filtering makes findFirst return the ACTIVE waypoint with the
        // lowest ordering. For example, with orderings 1, 2 and 3 where 2 and 3 are ACTIVE, the
        // waypoint with ordering 2 is chosen. With no ACTIVE waypoint a RuntimeException is
        // thrown, so this screen expects one to exist.
        WaypointDto currentWaypoint = userViewModel.getItem().getValue().getOrderList().get(0).getWaypointList().stream()
                .sorted(Comparator.comparing(WaypointDto::getOrdering))
                .filter(w -> w.getStatus().equals(WaypointEnum.StatusEnum.ACTIVE))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("WTF"));
        // At a DESTINATION the next step ends the ride; any other type means passing through a
        // point.
        if (currentWaypoint.getType().equals(WaypointEnum.TypeEnum.DESTINATION)) {
            btnNext.setText("Ukončiť jazdu");
        } else {
            btnNext.setText("Prejazd bodom");
        }
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo().setText("Veziem zákazníka");
        ((MapFragment) getParentFragment()).getPerSheetTvMainInfo2().setText(currentWaypoint.getAddress());
        // Runs last among the setup steps, and it may disable btnNext while waiting is running.
        setupCakacka();
    }

    /**
     * Sets btnWaiting from the current user. The button shows only when the order list is
     * non-empty, the first order is IN_PROGRESS and the taxi service allows waiting. With no
     * actual waiting it gets a play icon and btnNext is enabled; with waiting running it gets a
     * stop icon and btnNext is disabled, so the ride cannot move on until waiting stops. When the
     * button is hidden, btnNext's enabled state is left unchanged.
     */
    private void setupCakacka() {
        UserDto item = userViewModel.getItem().getValue();
        if (!CollectionUtils.isEmpty(item.getOrderList()) && item.getOrderList().get(0).getStatus().equals(OrderEnum.Status.IN_PROGRESS) && item.getTaxiservice().getAllowWaiting()) {
            btnWaiting.setVisibility(View.VISIBLE);
            // A null actual waiting means no waiting is running for the first order.
            if (item.getOrderList().get(0).getActualWaiting() == null) {
                btnWaiting.setIconResource(R.drawable.ic_baseline_play_arrow_24);
                btnNext.setEnabled(true);
            } else {
                btnWaiting.setIconResource(R.drawable.ic_baseline_stop_24);
                btnNext.setEnabled(false);
            }
        } else {
            btnWaiting.setVisibility(View.GONE);
        }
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
                // Loading is set and btnNext disabled before the GPS check, so both paths below
                // must undo them unless the request succeeds.
                userViewModel.setLoading(LoadingEnum.LOADING);
                btnNext.setEnabled(false);
                dialog.dismiss();

                // The last location held by the view model is the position sent. Without one no
                // request is made, loading and btnNext are reset, and the driver is asked to turn
                // on GPS.
                Location currentLocation = currentLocationViewModel.getSelectedItem().getValue();
                if (currentLocation == null) {
                    btnNext.setEnabled(true);
                    userViewModel.setLoading(LoadingEnum.NONE);
                    Snackbar.make(rootView, "Zapnite GPS", Snackbar.LENGTH_LONG).show();
                } else {
                    // Sends the order id with a position snapshot: latitude, longitude, bearing,
                    // and speed widened from float to double. recordedAt is the device's current
                    // zoned time at confirmation, not the time of the fix.
                    orderService.goNextStatus(OrderGoNextStatusDto.builder().
                            actualPositionDto(DriverActualPositionDto.builder()
                                    .latitude(currentLocation.getLatitude())
                                    .longitude(currentLocation.getLongitude())
                                    .bearing(currentLocation.getBearing())
                                    .recordedAt(ZonedDateTime.now())
                                    .speed((double) currentLocation.getSpeed())
                                    .build()
                            )
                            .orderId(userViewModel.getItem().getValue().getOrderList().get(0).getId()).build())
                            .enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                                @Override
                                public void onResponse(@NonNull Call<MessageAwareSimpleResult<UserDto>> call, @NonNull Response<MessageAwareSimpleResult<UserDto>> response) {
                                    // Success needs an HTTP 2xx and a body whose status is not
                                    // FAILED. On success btnNext stays disabled here, and setItem
                                    // stores the returned user and ends loading.
                                    if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                        Snackbar.make(rootView, "Jazda ukončená", Snackbar.LENGTH_LONG).show();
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
                                    // A failure that ErrorUtils marks as needing a refresh leaves
                                    // loading at REFRESH_NEED instead of NONE.
                                    userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                                }
                            });
                }

            }
        });
        dialog.show();
    }

    /**
     * Confirms, then toggles waiting on the server for the first order. The returned WaitingDto is
     * the new state, and null means waiting has ended.
     */
    private void toggleWaiting() {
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
                userViewModel.setLoading(LoadingEnum.LOADING);
                // btnWaiting is disabled while the toggle request is pending, and both callbacks
                // re-enable it.
                btnWaiting.setEnabled(false);
                dialog.dismiss();

                // Only the first order's id is sent; the server decides whether this starts or
                // stops waiting.
                orderService.toggleWaiting(userViewModel.getItem().getValue().getOrderList().get(0).getId())
                        .enqueue(new Callback<MessageAwareSimpleResult<WaitingDto>>() {
                            @Override
                            public void onResponse(@NonNull Call<MessageAwareSimpleResult<WaitingDto>> call, @NonNull Response<MessageAwareSimpleResult<WaitingDto>> response) {
                                // These resets come before the detached checks below, so they
                                // happen in every outcome, even after the fragment has left.
                                btnWaiting.setEnabled(true);
                                userViewModel.setLoading(LoadingEnum.NONE);

                                if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                    // The returned waiting is written into the first order held by
                                    // UserViewModel rather than passed through setItem. The
                                    // parent's setupWaiting and this sheet's setupCakacka are
                                    // therefore called explicitly to show the change.
                                    userViewModel.getItem().getValue().getOrderList().get(0).setActualWaiting(response.body().getData());
                                    // A sheet gone by now leaves the stopwatch to the map's next
                                    // setup from the user.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    ((MapFragment) getParentFragment()).setupWaiting();
                                    setupCakacka();

                                    // Anchored to the activity's content view rather than
                                    // rootView. The message says waiting ended when the returned
                                    // data is null and started otherwise.
                                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Čakačka " + (response.body().getData() == null ? "ukončená" : "zapnutá"), Snackbar.LENGTH_LONG).show();
                                } else {
                                    if (getActivity() == null) { //aby to nespadlo, ked nebol predtym viazany
                                        return;
                                    }
                                    // Server or HTTP errors only show a message; the stored
                                    // waiting and buttons keep their previous state.
                                    Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                                }

                            }

                            @Override
                            public void onFailure(@NonNull Call<MessageAwareSimpleResult<WaitingDto>> call, @NonNull Throwable t) {
                                btnWaiting.setEnabled(true);
                                // Loading is reset to NONE first, so a detached fragment that
                                // returns below leaves it at NONE even when a refresh would be
                                // needed.
                                userViewModel.setLoading(LoadingEnum.NONE);
                                if (getActivity() == null) { //aby to nespadlo, ked nebol predtym viazany
                                    return;
                                }
                                Snackbar.make(rootView, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                                // While attached, a failure that ErrorUtils marks as needing a
                                // refresh replaces NONE with REFRESH_NEED.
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
        // btnWaiting opens the waiting toggle and btnNext the next-status confirmation; any other
        // id does nothing.
        switch (v.getId()) {
            case R.id.btnWaiting:
                toggleWaiting();
                break;
            case R.id.btnNext: //confirm v popupe
                confirmGoNextStatus();
                break;
        }
    }
}
