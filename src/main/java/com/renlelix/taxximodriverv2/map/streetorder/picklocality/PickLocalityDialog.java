/*
 * Shows a dialog listing localities fetched from the server and returns the one the user taps to
 * the parent fragment manager as a fragment result. onCreateDialog builds the view, attaches an
 * empty adapter and starts an asynchronous request. When the response arrives, getLocalities fills
 * whichever adapter the field holds at that moment. Failures and unsuccessful responses only show
 * a snackbar, and only while the fragment is attached to an activity.
 */
package com.renlelix.taxximodriverv2.map.streetorder.picklocality;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.model.dto.LocalityPickerDto;
import com.renlelix.taxximodriverv2.networking.ILocalityService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PickLocalityDialog extends DialogFragment {
    private PickLocalityAdapter adapter;
    /**
     * The service proxy is built once per dialog instance from the shared Retrofit instance.
     */
    private ILocalityService localityService = RetrofitClientInstance.getRetrofitInstance().create(ILocalityService.class);
    private RecyclerView recyclerView;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated without a parent because the AlertDialog hosts the view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pick_locality, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Lokality");
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        // A tap stores the locality as a Serializable under the key "locality" and publishes it
        // with the request key "locality", so a listener registered on the parent fragment manager
        // for that key receives it; the dialog then closes.
        adapter = new PickLocalityAdapter(new ArrayList<LocalityPickerDto>(), new PickLocalityAdapter.Listener() {
            @Override
            public void onLocalityClick(LocalityPickerDto data) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("locality", data);
                getParentFragmentManager().setFragmentResult("locality", bundle);
                dismiss();
            }
        },
        getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Starts before the dialog is returned; the adapter stays empty until the response
        // arrives.
        getLocalities();

        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only when the fragment has a view from onCreateView. It overwrites the fields set
        // in onCreateDialog with a new adapter whose listener ignores taps, then requests the list
        // again.
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        adapter = new PickLocalityAdapter(new ArrayList<LocalityPickerDto>(), new PickLocalityAdapter.Listener() {
            @Override
            public void onLocalityClick(LocalityPickerDto locality) {
            }
        },
        getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        getLocalities();
    }

    private void getLocalities() {
        localityService.getLocalities().enqueue(new Callback<List<LocalityPickerDto>>() {
            @Override
            public void onResponse(Call<List<LocalityPickerDto>> call, Response<List<LocalityPickerDto>> response) {
                // Retrofit on Android delivers this callback on the main thread, so the adapter
                // can be updated directly. A response outside the 2xx range leaves the list as it
                // was.
                if(!response.isSuccessful()) {
                    // getActivity is null once the fragment is detached, and the snackbar is
                    // skipped in that case.
                    if(getActivity() != null) {
                        Snackbar.make(
                                getActivity().findViewById(android.R.id.content),
                                "Oooops !!!",
                                Snackbar.LENGTH_LONG).show();
                    }
                    return;
                }
                // Hands over the response list itself, then redraws every row.
                adapter.setLocalDataSet(response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<LocalityPickerDto>> call, Throwable t) {
                if(getActivity() != null) {
                    Snackbar.make(
                            getActivity().findViewById(android.R.id.content),
                            "Oooops !!!",
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }


}
