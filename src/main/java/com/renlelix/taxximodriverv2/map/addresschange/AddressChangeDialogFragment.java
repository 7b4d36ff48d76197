/*
 * A dialog for editing the waypoint route of the current user's first order. When the view is
 * created it copies that order's waypoints into newWaypoints, sorted by ordering, and the adapter
 * edits that same list in place. The buttons add a waypoint before the destination, close the
 * dialog, or send the whole list to the server. Dragging swaps only ACTIVE waypoints. On success
 * the user returned by the server replaces the one in the activity-scoped UserViewModel; on
 * failure the controls are re-enabled.
 */
package com.renlelix.taxximodriverv2.map.addresschange;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.model.CurrentLocationViewModel;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.UpdateWaypointDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressChangeDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Built once in the constructor from the shared Retrofit instance.
     */
    private IOrderService orderService;

    private UserViewModel userViewModel;
    private CurrentLocationViewModel currentLocationViewModel;

    private RecyclerView rv;
    private AddressChangeAdapter adapter;
    private MaterialButton btnUpdateAddress;
    private ImageButton btnClose;
    private ExtendedFloatingActionButton btnAddWaypoint;
    private CheckBox chbLocalAddress;
    /**
     * Shared with the adapter. Deletes, inserts, drags and suggestion picks all change this one
     * list, and it is what gets submitted.
     */
    private List<WaypointDto> newWaypoints;
    /**
     * The order being edited; it is sent along with the updated waypoints.
     */
    private UUID orderId;

    private View loadingView;
    private Context context;

    public AddressChangeDialogFragment() {
        orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.address_change_dialog_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both view models are scoped to the activity, so they hold the same user and location
        // that the activity's other screens use.
        userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);

        currentLocationViewModel = new ViewModelProvider(getActivity()).get(CurrentLocationViewModel.class);

        loadingView = view.findViewById(R.id.loading_layout);

        // Assumes a user is already loaded; the order list is read from it straight away.
        UserDto user = userViewModel.getItem().getValue();

        // With no order there is nothing to edit, so the dialog closes before any view is wired.
        if (CollectionUtils.isEmpty(user.getOrderList())) {
            dismiss();
            return;
        }
        // Only the first order in the list is edited.
        OrderDetailDto order = user.getOrderList().get(0);
        orderId = order.getId();

        chbLocalAddress = (CheckBox) view.findViewById(R.id.chbLocalAddress);

        btnAddWaypoint = (ExtendedFloatingActionButton) view.findViewById(R.id.btnAddWaypoint);
        btnAddWaypoint.setOnClickListener(this);

        btnUpdateAddress = (MaterialButton) view.findViewById(R.id.btnUpdateAddress);
        btnUpdateAddress.setOnClickListener(this);


        rv = (RecyclerView) view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        newWaypoints = new ArrayList<>();

        ObjectMapper objectMapper = new ObjectMapper();

        // deep copy of the waypoints via JSON so the order's own list stays untouched
        try {
            String waypointsJson = objectMapper.writeValueAsString(order.getWaypointList());
            newWaypoints = objectMapper.readValue(waypointsJson, new TypeReference<List<WaypointDto>>(){});
            // Sorting puts the list in route order. For example, orderings 2, 0, 1 become 0, 1, 2,
            // so row 0 is the pickup. A failure while copying or sorting lands in the catch and
            // closes the dialog.
            newWaypoints.sort(Comparator.comparing((WaypointDto waypoint) -> waypoint.getOrdering()));
        } catch (Exception e) {
            dismiss();
            return;
        }

        // The context field was set in onAttach, which runs before this method. onDelete removes
        // the waypoint object from the list and then notifies the removal at the given row.
        adapter = new AddressChangeAdapter(newWaypoints, new AddressChangeAdapter.Listener() {
            @Override
            public void onClick(GeocodeResponse.AddressResult address) {

            }

            @Override
            public void onDelete(WaypointDto waypoint, int position) {
                newWaypoints.remove(waypoint);
                adapter.notifyItemRemoved(position);
            }
        }, context, currentLocationViewModel.getSelectedItem().getValue(), chbLocalAddress);
        rv.setAdapter(adapter);

        // drag to reorder active waypoints
        ItemTouchHelper mIth = new ItemTouchHelper(simpleCallback);
        mIth.attachToRecyclerView(rv);

        btnClose = (ImageButton) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
    }

    /**
     * Allows up and down drags only; 0 turns swiping off. The field is initialised when the
     * fragment is built, before onViewCreated attaches it.
     */
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,0) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Both the dragged row and the target must be ACTIVE. A null status also blocks the
            // move here, unlike in the adapter, where it counts as editable.
            if (newWaypoints.get(toPosition).getStatus() != WaypointEnum.StatusEnum.ACTIVE) return false;
            if (newWaypoints.get(fromPosition).getStatus() != WaypointEnum.StatusEnum.ACTIVE) return false;

            // A long drag calls this once per step, so each call swaps two neighbours in the list.
            Collections.swap(newWaypoints, fromPosition, toPosition);
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);


            // Both rows are rebound so hint, icon and delete visibility match their new positions.
            // For example, a row dragged into last place becomes the destination and loses delete.
            recyclerView.getAdapter().notifyItemChanged(fromPosition, false);
            recyclerView.getAdapter().notifyItemChanged(toPosition, false);

            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    };

    private void addWaypoint() {
        // The route holds at most 6 waypoints; at 6 a message is shown and nothing is added.
        if (newWaypoints.size() >= 6) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Prekročený maximálny počet adries", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Inserting at size - 1 keeps the destination last. With 3 waypoints the new one goes to
        // index 2 and the destination moves to 3.
        int newIndex = newWaypoints.size() - 1;
        newWaypoints.add(newIndex,
                WaypointDto.builder()
                .status(WaypointEnum.StatusEnum.ACTIVE)
                .build());
        // The new waypoint is ACTIVE but has no coordinates until a suggestion is picked for it.
        adapter.notifyItemInserted(newIndex);
    }

    private void updateAddress() {
        // A route needs at least a pickup and a destination.
        if (newWaypoints.size() < 2) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Vyberte aspoň 2 adresy", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Every waypoint needs both coordinates, and a typed address gets them only from a picked
        // suggestion. Submission stops at the first one that lacks them.
        boolean isNull = newWaypoints.stream().anyMatch(w -> w.getLongitude() == null || w.getLatitude() == null);
        if (isNull) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Adresa nie je správne vyplnená", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Controls are disabled and the loading view shown while the request is pending, so the
        // route cannot be submitted twice or the dialog closed mid-request.
        btnUpdateAddress.setEnabled(false);
        btnAddWaypoint.setEnabled(false);
        btnClose.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);

        List<UpdateWaypointDto> updatedWaypointList = new ArrayList<>();

        // The list is sent in its current order, without an ordering value of its own. A null
        // status is sent as ACTIVE.
        for (WaypointDto wp : newWaypoints) {
            updatedWaypointList.add(UpdateWaypointDto.builder()
                    .address(wp.getAddress())
                    .latitude(wp.getLatitude())
                    .longitude(wp.getLongitude())
                    .status(wp.getStatus() != null ? wp.getStatus() : WaypointEnum.StatusEnum.ACTIVE)
                    .build());
        }

        Call<MessageAwareSimpleResult<UserDto>> call = orderService.updateWaypoints(orderId, updatedWaypointList);

        // The call runs asynchronously; Retrofit on Android delivers these callbacks on the main
        // thread.
        call.enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
            @Override
            public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                // A non-2xx response or a FAILED status in the body both count as failure.
                if (!response.isSuccessful() || response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                    // The snackbar needs the context, which is cleared on detach, so it is shown
                    // only while the fragment is attached.
                    if (isAdded()) {
                        Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Nepodarilo sa zmeniť adresy", Snackbar.LENGTH_LONG).show();
                    }
                    // The controls are re-enabled even when detached, so a later retry stays
                    // possible.
                    btnUpdateAddress.setEnabled(true);
                    btnAddWaypoint.setEnabled(true);
                    btnClose.setEnabled(true);
                    loadingView.setVisibility(View.GONE);
                    return;
                }

                if (isAdded()) {
                    Snackbar.make(((FragmentActivity)context).findViewById(android.R.id.content), "Adresy zmenené", Snackbar.LENGTH_LONG).show();
                }

                // The user returned by the server is published after closing, so observers of the
                // view model pick up the changed order. A dialog already gone is not closed.
                if (isAdded()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                userViewModel.setItem(response.body().getData());
            }

            @Override
            public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                // Network or conversion failure, with no server result to apply.
                if (isAdded()) {
                    Snackbar.make(((FragmentActivity)context).findViewById(android.R.id.content), "Nepodarilo sa zmeniť adresy", Snackbar.LENGTH_LONG).show();
                }
                btnUpdateAddress.setEnabled(true);
                btnAddWaypoint.setEnabled(true);
                btnClose.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the snackbar calls; it is non-null only between attach and detach.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnAddWaypoint) {
            addWaypoint();
        } else if (id == R.id.btnUpdateAddress) {
            updateAddress();
        } else if (id == R.id.btnClose) {
            // Closes by popping the activity's back stack, the same way a successful update does.
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
