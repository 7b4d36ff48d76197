/*
 * Lists the vehicles a driver may use and switches to one when its slide completes. The view
 * reuses the taxi-service picker layout and its rv list. It loads the available vehicles on every
 * view creation and replaces the adapter's data on success. A completed slide posts the vehicle
 * id. On success the host activity, bound as Listener in onAttach, receives the picked vehicle and
 * the list redraws from the reply. Every reply handler returns early once no activity is attached,
 * and errors show a snackbar.
 */
package com.renlelix.taxximodriverv2.map.pickvehicle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeVehicleDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.AvailableVehicleForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.vehicle.VehicleForPickerDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PickVehicleFragment extends Fragment implements View.OnClickListener {

    /**
     * Created with each fragment instance from the shared Retrofit instance.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);
    private Listener listener;
    private RecyclerView recyclerView;
    private PickVehicleAdapter adapter;

    public static PickVehicleFragment newInstance() {
        return new PickVehicleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the taxi-service layout, so it relies on that layout containing the rv
        // RecyclerView.
        View view = inflater.inflate(R.layout.fragment_pick_taxiservice, container, false);

        // Back icon while shown; onDestroy restores the hamburger icon.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackIcon();
        }

        recyclerView = view.findViewById(R.id.rv);
        // Empty list first so binding works before the response. A completed slide asks the
        // server to switch to the vehicle.
        adapter = new PickVehicleAdapter(AvailableVehicleForPickerDto.builder().vehicleAvailableList(new ArrayList<>()).build(), new PickVehicleAdapter.Listener() {
            @Override
            public void onVehicleClick(final VehicleForPickerDto vehicleForPickerDto) {
                changeVehicle(vehicleForPickerDto);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Reloads the list each time the view is recreated.
        this.getAvailableVehicle();

        return view;
    }

    private void getAvailableVehicle() {

        userService.getVehicleAvailableForPicker()
                .enqueue(new Callback<AvailableVehicleForPickerDto>() {
                    @Override
                    public void onResponse(Call<AvailableVehicleForPickerDto> call, Response<AvailableVehicleForPickerDto> response) {
                        // The reply can arrive after the driver has left this screen.
                        if (getActivity() == null) return;
                        // An unsuccessful reply keeps the current rows and only shows the message.
                        if (!response.isSuccessful()) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // The body sets both the rows and the active vehicle, which decides which
                        // row hides its slide control.
                        adapter.setLocalDataSet(response.body());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<AvailableVehicleForPickerDto> call, Throwable t) {
                        if (getActivity() == null) return;
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the chosen vehicle id. The reply has the same shape as the list request, so it can
     * replace the adapter data directly.
     */
    private void changeVehicle(final VehicleForPickerDto item) {

        userService.changeVehicle(DriverChangeVehicleDto.builder().vehicleId(item.getId()).build())
                .enqueue(new Callback<AvailableVehicleForPickerDto>() {
                    @Override
                    public void onResponse(Call<AvailableVehicleForPickerDto> call, Response<AvailableVehicleForPickerDto> response) {
                        // The reply can arrive after the driver has left this screen.
                        if (getActivity() == null) return;
                        if (!response.isSuccessful()) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // Passes the locally chosen item, not data from the reply, so the activity
                        // learns the pick even before the list redraws.
                        listener.onSuccessPickVehicle(item);
                        adapter.setLocalDataSet(response.body());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<AvailableVehicleForPickerDto> call, Throwable t) {
                        if (getActivity() == null) return;
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host activity does not implement Listener, instead of
        // failing inside a later network reply.
        if (getActivity() == null || !(getActivity() instanceof Listener)) {
            throw new RuntimeException("must implement listener");
        }
        this.listener = (PickVehicleFragment.Listener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; reply handlers check getActivity first, so they do not reach it
        // afterwards.
        this.listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Applies only when the host is MainActivity, undoing the back icon set in onCreateView.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHamburgerIcon();
        }

    }

    /**
     * Implemented by the host activity to learn which vehicle was picked once the server accepts
     * the change.
     */
    public interface Listener {
        public void onSuccessPickVehicle(VehicleForPickerDto vehicle);
    }

}
