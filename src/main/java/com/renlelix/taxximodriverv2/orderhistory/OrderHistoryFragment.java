/*
 * Shows the order history returned by IOrderService.getOrderHistory as a vertical list. Creating
 * the view switches the MainActivity toolbar to a back icon, builds an OrderHistoryAdapter whose
 * row clicks go to the host, and starts an asynchronous fetch. That fetch fills the adapter and
 * hides the loading indicator. The host activity must implement Listener, which onAttach checks;
 * the listener reference is held only between attach and detach. onDestroy switches the toolbar
 * back to the hamburger icon.
 */
package com.renlelix.taxximodriverv2.orderhistory;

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
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderHistoryFragment extends Fragment implements View.OnClickListener, IToolbarTitle {

    /**
     * Retrofit service built once per fragment instance in the constructor and used by getOrders.
     */
    private IOrderService orderService;
    private RecyclerView recyclerView;
    private View loadingIndicator;
    private OrderHistoryAdapter adapter;
    /**
     * Host activity cast in onAttach; set to null again in onDetach.
     */
    private Listener listener;

    /**
     * The service is created here so it exists before any lifecycle callback runs; newInstance
     * passes no arguments, so the fragment carries no Bundle state.
     */
    public OrderHistoryFragment() {
        orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    }

    public static OrderHistoryFragment newInstance() {
        return new OrderHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only MainActivity gets the icon switch; other hosts are left as they are, and onDestroy
        // reverses the change.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackIcon();
        }

        View view = inflater.inflate(R.layout.fragment_order_history, container, false);

        this.loadingIndicator = view.findViewById(R.id.loadingIndicator);
        this.recyclerView = view.findViewById(R.id.rv);

        // The adapter starts with an empty list. A row click passes only the order id up to the
        // host Listener, while a duplicate click goes straight to MainActivity with the phone and
        // waypoints.
        this.adapter = new OrderHistoryAdapter(getActivity(), new ArrayList(), new OrderHistoryAdapter.Listener() {
            @Override
            public void onItemClick(OrderHistoryDto item) {
                listener.onItemClick(item.getId());
            }

            @Override
            public void onDuplicateOrderClick(String clientPhone, List<WaypointDto> waypointList) {
                ((MainActivity) getActivity()).onOrderDuplicateOrderClick(clientPhone, waypointList, true, true);
            }

        }, getActivity());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(this.adapter);

        // This runs on every onCreateView, so the list is fetched again whenever the view is
        // rebuilt.
        this.getOrders();

        return view;
    }

    /**
     * Shows the loading indicator, then fetches asynchronously; the callbacks hide it once the
     * result or error has been shown.
     */
    private void getOrders() {
        loadingIndicator.setVisibility(View.VISIBLE);

        orderService.getOrderHistory().enqueue(new Callback<List<OrderHistoryDto>>() {
            @Override
            public void onResponse(Call<List<OrderHistoryDto>> call, Response<List<OrderHistoryDto>> response) {
                if (!response.isSuccessful()) {
                    // Once the fragment is detached, getActivity returns null and there is no view
                    // to host a Snackbar, so the callback stops.
                    if (OrderHistoryFragment.this.getActivity() == null) return;
                    Snackbar.make(OrderHistoryFragment.this.getActivity().findViewById(android.R.id.content), ErrorUtils.createMessage(response, OrderHistoryFragment.this.getActivity()), Snackbar.LENGTH_LONG).show();
                    loadingIndicator.setVisibility(View.GONE);
                    return;
                }
                // Example: a body with 5 orders is handed to the adapter, and positions 0 to 4 are
                // reported as inserted into the empty list.
                OrderHistoryFragment.this.adapter.setLocalDataSet(response.body());
                OrderHistoryFragment.this.adapter.notifyItemRangeInserted(0, response.body().size());
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<OrderHistoryDto>> call, Throwable t) {
                if (OrderHistoryFragment.this.getActivity() == null) return;
                Snackbar.make(OrderHistoryFragment.this.getActivity().findViewById(android.R.id.content), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host cannot receive item clicks, because row clicks are forwarded to
        // it.
        if (getActivity() == null || !(getActivity() instanceof Listener)) {
            throw new RuntimeException("Oooops");
        }

        this.listener = (Listener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer points at the activity after detach.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restores the toolbar icon that onCreateView replaced.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHamburgerIcon();
        }
    }

    /**
     * Implemented by the host activity, which receives the id of a tapped history order.
     */
    public interface Listener {
        void onItemClick(UUID itemId);
    }

    /**
     * Fixed toolbar title supplied through IToolbarTitle.
     */
    @Override
    public String getTitle() {
        return "História objednávok";
    }
}
