/*
 * Screen where the driver picks a vehicle and starts a shift. onCreateView builds the adapter on
 * an empty placeholder list, hides the start button and requests the available vehicles; the reply
 * fills the adapter. Choosing a card shows the button, which opens a bottom sheet asking for
 * mileage. Confirming sends the vehicle id, mileage and current location to startWork, and on
 * success stores the returned user in the activity-scoped UserViewModel and leaves the screen. The
 * toolbar shows a back icon while the view exists, and the hamburger icon is restored in
 * onDestroy.
 */
package com.renlelix.taxximodriverv2.map.startwork;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.iface.ILoadingActivity;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.CurrentLocationViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.user.DriverStartWorkDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.AvailableVehicleForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.VehicleForPickerDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartWorkFragment extends Fragment implements View.OnClickListener, IToolbarTitle {

    private UserViewModel userViewModel;
    private CurrentLocationViewModel currentLocationViewModel;
    private View rootView;
    private ExtendedFloatingActionButton btnStartWork;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private PickVehicleAdapter adapter;
    /**
     * Built when the fragment instance is created, so each instance has its own service proxy.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);

    @Override
    public String getTitle() {
        // Returned to the host through IToolbarTitle for the toolbar text.
        return "Začať zmenu";
    }

    public static StartWorkFragment newInstance() {
        StartWorkFragment fragment = new StartWorkFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_start_work, container, false);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackIcon();
        }
        searchView = root.findViewById(R.id.searchView);
        // Scoping to the activity shares these view models with other screens of the same
        // activity. This is how the shift result and the GPS position pass between them.
        userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);
        currentLocationViewModel = new ViewModelProvider(getActivity()).get(CurrentLocationViewModel.class);
        btnStartWork = root.findViewById(R.id.fab);
        // Hidden until a vehicle is chosen. The button is assigned before the adapter is built,
        // because the adapter constructor already calls the listener.
        btnStartWork.hide();
        btnStartWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWorkDialog();
            }
        });
        recyclerView = root.findViewById(R.id.rv);
        // The placeholder empty list gives the adapter something to count and filter before the
        // reply arrives.
        adapter = new PickVehicleAdapter(AvailableVehicleForPickerDto.builder().vehicleAvailableList(new ArrayList<>()).build(), new PickVehicleAdapter.Listener() {
            @Override
            public void onVehicleClick(VehicleForPickerDto item) {
                // A null vehicle keeps the button hidden, and any chosen vehicle makes it visible.
                if (item == null) {
                    btnStartWork.hide();
                } else {
                    btnStartWork.hide();
                    btnStartWork.show();
                }
            }
        }, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        rootView = root.findViewById(R.id.rootView);
        // Runs each time the view is created, so returning to this screen fetches the list again.
        getAvailableVehicle();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Filtering on every change and on submit keeps the list in step with the text. Returning
        // false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                adapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.getFilter().filter(s);
                return false;
            }
        });
    }

    private void getAvailableVehicle() {
        // Kept for the reply, which can arrive after the driver has left this screen.
        final ILoadingActivity loadingActivity = (ILoadingActivity) getActivity();
        loadingActivity.showLoading(LoadingEnum.LOADING);
        userService.getVehicleAvailableForPicker().enqueue(new Callback<AvailableVehicleForPickerDto>() {
            @Override
            public void onResponse(Call<AvailableVehicleForPickerDto> call, Response<AvailableVehicleForPickerDto> response) {
                // Every path clears the loading state. The snackbar is only shown while the
                // fragment is still attached.
                if (!response.isSuccessful()) {
                    if (getActivity() != null)
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                    loadingActivity.showLoading(LoadingEnum.NONE);
                    return;
                }
                // Only the vehicle list from the reply is applied; the adapter's current selection
                // stays as it was. Setting the list also resets any active search query.
                adapter.setLocalDataSet(response.body().getVehicleAvailableList());
                adapter.notifyDataSetChanged();
                loadingActivity.showLoading(LoadingEnum.NONE);

            }

            @Override
            public void onFailure(Call<AvailableVehicleForPickerDto> call, Throwable throwable) {
                if (getActivity() != null)
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                loadingActivity.showLoading(LoadingEnum.NONE);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the navigation icon that onCreateView replaced with the back icon.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showHamburgerIcon();
    }

    private void startWorkDialog() {
        final VehicleForPickerDto vehicle = adapter.getVehicleActual();
        // Nothing opens until a vehicle has been chosen in the adapter.
        if (vehicle == null)
            return;
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_start_work);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);

        TextInputEditText etVehicleMileages = bottomSheetDialog.findViewById(R.id.etVehicleMileages);
        TextInputLayout etNoteLay = bottomSheetDialog.findViewById(R.id.etNoteLay);
        // Only mileage is asked for here, so the note field is hidden.
        etNoteLay.setVisibility(View.GONE);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Last position published to the shared view model. Null means no position is
                // known yet, and the driver is asked to turn on GPS.
                final Location location = currentLocationViewModel.getSelectedItem().getValue();
                if (location == null) {
                    Snackbar.make(v, "Zapnite GPS", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // A mileage that is not a number keeps the dialog open with a prompt.
                if (!CommonUtils.checkMileages(etVehicleMileages, v)) {
                    return;
                }

                // The loading state is set and the sheet closed before the request is sent, so
                // after a failure the driver must tap the start button again.
                userViewModel.setLoading(LoadingEnum.LOADING);
                bottomSheetDialog.dismiss();
                // Empty mileage is sent as null.
                userService.startWork(
                        DriverStartWorkDto.builder()
                                .vehicleId(vehicle.getId())
                                .mileages(TextUtils.isEmpty(etVehicleMileages.getText()) ?
                                        null : Double.parseDouble(etVehicleMileages.getText().toString()))
                                .latitude(location.getLatitude())
                                .longitude(location.getLongitude())
                                .build()
                ).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {

                    @Override
                    public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                        userViewModel.setLoading(LoadingEnum.NONE);
                        // The attempt counts as failed on a non-2xx reply or on a body whose
                        // status is FAILED. The error message is then built from the response.
                        if (!response.isSuccessful() || response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                            if (getActivity() != null)
                                CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        if (getActivity() != null) {
                            CommonUtils.snackBarSuccess(getActivity(), "Zmena začatá", Snackbar.LENGTH_LONG).show();
                            // Leaves this screen after success; it is skipped if the fragment is
                            // already detached.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        // Runs even when detached, so observers of the shared user state still
                        // receive the started shift.
                        userViewModel.setItem(response.body().getData());
                    }

                    @Override
                    public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                        if (getActivity() != null)
                            CommonUtils.snackBarError(getActivity(), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                        // When the error calls for a refresh, the screen is left and observers get
                        // REFRESH_NEED; otherwise the loading state just returns to NONE.
                        boolean refreshNeed = ErrorUtils.isRefreshNeed(t);
                        if (refreshNeed && getActivity() != null)
                            getActivity().getSupportFragmentManager().popBackStack();
                        userViewModel.setLoading(refreshNeed ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
                    }
                });
            }
        });

        bottomSheetDialog.show();
    }
}
