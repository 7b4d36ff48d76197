/*
 * Shows the taxi services a driver may choose and switches to the one picked. onCreateView starts
 * the adapter with an empty list so binding works before any data arrives, then requests the
 * available services. A successful reply replaces the adapter's data set. A pick first checks the
 * driver's current work status in the activity-scoped UserViewModel, then posts the change. On
 * success the reply, shaped like the list, redraws the rows, and the host activity, bound as
 * Listener in onAttach, is notified. Failed or unsuccessful requests show a snackbar.
 */
package com.renlelix.taxximodriverv2.map.picktaxiservice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.taxiservice.AvailableTaxiserviceForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.taxiservice.TaxiserviceForPickerDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeTaxiserviceDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PickTaxiserviceFragment extends Fragment implements View.OnClickListener, IToolbarTitle {

    /**
     * Created with each fragment instance from the shared Retrofit instance.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);
    private Listener listener;
    private RecyclerView recyclerView;
    private PickTaxiserviceAdapter adapter;
    /**
     * Scoped to the activity, so it sees the same user state as other screens hosted by that
     * activity.
     */
    private UserViewModel userViewModel;

    /**
     * Supplies the toolbar title through IToolbarTitle.
     */
    @Override
    public String getTitle() {
        return "Taxislužby";
    }

    public static PickTaxiserviceFragment newInstance() {
        return new PickTaxiserviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_taxiservice, container, false);

        // Shows the back icon while this screen is up; onDestroy switches back to the hamburger
        // icon.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackIcon();
        }

        // The provider is keyed on the activity, so every view creation gets the same
        // UserViewModel instance back.
        this.userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);

        recyclerView = view.findViewById(R.id.rv);
        // An empty list keeps getItemCount working before the first reply, and taps are routed to
        // changeTaxiservice.
        adapter = new PickTaxiserviceAdapter(AvailableTaxiserviceForPickerDto.builder().taxiserviceAvailableList(new ArrayList<>()).build(), new PickTaxiserviceAdapter.Listener() {
            @Override
            public void onTaxiserviceClick(final TaxiserviceForPickerDto taxiserviceForPickerDto) {
                changeTaxiservice(taxiserviceForPickerDto);
            }
        }, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Runs on every view creation, so coming back to this screen reloads the list.
        this.getAvailableTaxiservice();

        return view;
    }

    private void getAvailableTaxiservice() {

        userService.getTaxiAvailableForPicker()
                .enqueue(new Callback<AvailableTaxiserviceForPickerDto>() {
                    @Override
                    public void onResponse(Call<AvailableTaxiserviceForPickerDto> call, Response<AvailableTaxiserviceForPickerDto> response) {
                        // An unsuccessful reply leaves the previous list in place; the message
                        // appears only while an activity is attached.
                        if (!response.isSuccessful()) {
                            if (getActivity() != null) {
                                Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                            }
                            return;
                        }
                        // The body replaces both the list and the active service, so the
                        // highlighting follows what the server reports.
                        adapter.setLocalDataSet(response.body());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<AvailableTaxiserviceForPickerDto> call, Throwable t) {
                        if (getActivity() != null) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Sends the chosen service id to the server, unless the driver's current shift blocks the
     * change.
     */
    private void changeTaxiservice(final TaxiserviceForPickerDto item) {

        // A change is refused while the driver has a taxi service whose work status is anything
        // other than OFFLINE. Example: a current service reporting OFFLINE passes, and so does
        // having no service at all. Any other status shows the message and sends no request.
        if(userViewModel.getItem().getValue().getTaxiservice()!=null && !userViewModel.getItem().getValue().getTaxiservice().getWorkStatus().equals(DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE)) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Najprv ukončite pracovnú zmenu", Snackbar.LENGTH_LONG).show();
            return;
        }

        userService.changeTaxiservice(DriverChangeTaxiserviceDto.builder().taxiserviceId(item.getId()).build())
                .enqueue(new Callback<AvailableTaxiserviceForPickerDto>() {
                    @Override
                    public void onResponse(Call<AvailableTaxiserviceForPickerDto> call, Response<AvailableTaxiserviceForPickerDto> response) {
                        // The reply can arrive after the driver has left this screen.
                        if (getActivity() == null) return;
                        if (!response.isSuccessful()) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // The activity is notified first. The reply then carries the new active
                        // service, so the picked row is highlighted and its button hidden.
                        listener.onSuccessPickTaxiservice();
                        adapter.setLocalDataSet(response.body());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<AvailableTaxiserviceForPickerDto> call, Throwable t) {
                        if (getActivity() == null) return;
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Oooops !!!", Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host activity cannot receive the success callback, instead
        // of failing later inside a network reply.
        if (getActivity() == null || !(getActivity() instanceof Listener)) {
            throw new RuntimeException("must omplement listener");
        }
        this.listener = (Listener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detach.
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

        // Restores the hamburger icon that onCreateView replaced with the back icon, but only when
        // the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHamburgerIcon();
        }

    }

    /**
     * Implemented by the host activity and called once a taxi service change succeeds.
     */
    public interface Listener {
        public void onSuccessPickTaxiservice();
    }

}
