/*
 * Shows the driver's order list in a RecyclerView, fetched from the order service when the view is
 * created, again from the refresh menu item, and again after a successful cancellation. The
 * adapter reports row actions through three callbacks: opening an order through the host's
 * Listener, duplicating it through MainActivity, and cancelling it after a bottom-sheet
 * confirmation. Every network call first sets the activity-scoped UserViewModel's loading state to
 * LOADING and sets it to NONE when it ends (REFRESH_NEED on some abort failures). Errors appear as
 * snackbars only while the fragment is still attached. The toolbar shows a back icon while this
 * screen exists and the hamburger icon again on destroy.
 */
package com.renlelix.taxximodriverv2.orderlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.OrderListDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderListFragment extends Fragment implements View.OnClickListener, IToolbarTitle {

    /**
     * Host activity callback, set in onAttach when the activity implements Listener and cleared in
     * onDetach; row taps that open an order are forwarded through it.
     */
    private Listener listener;

    private RecyclerView recyclerView;

    /**
     * Holds the shown orders; getOrders replaces its data set, and the show-all menu item toggles
     * its showAll flag.
     */
    private OrderListAdapter adapter;

    /**
     * Retrofit proxy created once for each fragment instance, when the object is constructed; both
     * the list request and the abort request go through it.
     */
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance()
            .create(IOrderService.class);

    /**
     * Scoped to the activity, so the loading state and user data written here are seen by the
     * activity and by other fragments using the same view model.
     */
    private UserViewModel userViewModel;

    public OrderListFragment() {
        // Required empty public constructor
    }

    public static OrderListFragment newInstance() {
        return new OrderListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with showHamburgerIcon in onDestroy; the instanceof check leaves other host
        // activities untouched.
        if(getActivity() instanceof MainActivity) ((MainActivity)getActivity()).showBackIcon();

        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        setupMenu();

        recyclerView = view.findViewById(R.id.rv);
        // Starts empty, and rows appear only after getOrders replaces the data set. Duplicate
        // clicks go straight to MainActivity with both boolean flags set to true, while item
        // clicks go through listener.
        adapter = new OrderListAdapter(getActivity(), new ArrayList<>(), new OrderListAdapter.Listener() {
            @Override
            public void onItemClick(OrderListDto item) {
                listener.onItemClick(item.getId());
            }

            @Override
            public void onDuplicateOrderClick(String phone, List<WaypointDto> waypointList) {
                ((MainActivity)getActivity()).onOrderDuplicateOrderClick(phone, waypointList, true, true);
            }

            @Override
            public void onAbortOrderClick(OrderListDto order) {
                // Only the order's id is needed here; the confirmation and the network call happen
                // in confirmAbortOrder.
                confirmAbortOrder(order.getId());
            }
        }, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // First load each time the view is created, including when the view is rebuilt after
        // returning from the back stack.
        getOrders();
    }

    /**
     * The provider is tied to the view lifecycle with state RESUMED, so these menu items exist
     * only while the view is resumed and are removed when the view is destroyed.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onPrepareMenu(Menu menu) {
                // Hides the activity-level chat and taxi-status items on this screen. findItem
                // returns null when an item is absent from the current menu, and the catch stops
                // that from ending menu preparation. If the first lookup fails, the second item
                // keeps its visibility.
                try {
                    menu.findItem(R.id.menu_toolbar_chat).setVisible(false);
                    menu.findItem(R.id.menu_taxi_status).setVisible(false);
                } catch (Exception e) {
                }
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.order_list_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                // Refresh reloads the whole list through getOrders.
                if(itemId == R.id.menu_refresh) {
                    getOrders();
                    return true;
                } else if(itemId == R.id.menu_show_all) {
                    // Flips the adapter's filter, then picks the icon from the new state: the
                    // timer icon when all orders are shown, the timer-off icon when filtered.
                    adapter.toggleShowAll();
                    menuItem.setIcon(adapter.isShowAll() ? R.drawable.baseline_timer_24 : R.drawable.baseline_timer_off_24);
                    return true;
                }
                // Returning false lets the activity or other providers handle items this menu does
                // not own.
                return false;
            }
        };
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        // Forces the menu to be rebuilt so the new provider's items and the hidden items take
        // effect right away.
        requireActivity().invalidateMenu();
    }

    /**
     * Reloads the whole list; the loading flag returns to NONE on success, on an HTTP error and on
     * a network failure alike.
     */
    private void getOrders() {
        userViewModel.setLoading(LoadingEnum.LOADING);
        orderService
                .getOrderList()
                .enqueue( new Callback<List<OrderListDto>>() {
                    @Override
                    public void onResponse(Call<List<OrderListDto>> call, Response<List<OrderListDto>> response) {
                        if(response.isSuccessful()) {
                            // Old rows are removed and new ones inserted as two ranges. For
                            // example, 5 old orders and 3 new ones give a removal at positions 0
                            // to 4, then an insert at positions 0 to 2. The size must be read
                            // before clear, because afterwards it is zero.
                            int size = adapter.getLocalDataSet().size();
                            adapter.getLocalDataSet().clear();
                            adapter.notifyItemRangeRemoved(0, size);
                            adapter.setLocalDataSet(response.body());
                            adapter.notifyItemRangeInserted(0, response.body().size());
                            userViewModel.setLoading(LoadingEnum.NONE);
                        } else {
                            userViewModel.setLoading(LoadingEnum.NONE);
                            // The callback can run after the fragment has detached, and then there
                            // is no activity to host the snackbar.
                            if(getActivity() == null) return;
                            Snackbar.make(
                                    getActivity().findViewById(android.R.id.content),
                                    ErrorUtils.createMessage(response, getActivity()),
                                    Snackbar.LENGTH_SHORT
                            ).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<OrderListDto>> call, Throwable t) {
                        userViewModel.setLoading(LoadingEnum.NONE);
                        if(getActivity() == null) return;
                        Snackbar.make(
                                getActivity().findViewById(android.R.id.content),
                                ErrorUtils.createMessage(t),
                                Snackbar.LENGTH_SHORT
                        ).show();
                    }
                });

    }

    /**
     * Asks for confirmation in a bottom sheet before cancelling; nothing is sent unless the
     * confirm button is pressed.
     */
    private void confirmAbortOrder(final UUID orderId) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the request, so the loading state is the only visible
                // feedback while the request runs.
                bottomSheetDialog.dismiss();
                userViewModel.setLoading(LoadingEnum.LOADING);
                orderService
                        .abortOrderFromList(orderId)
                        .enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                                     @Override
                                     public void onResponse(
                                             Call<MessageAwareSimpleResult<UserDto>> call,
                                             Response<MessageAwareSimpleResult<UserDto>> response) {

                                         userViewModel.setLoading(LoadingEnum.NONE);
                                         // The order of the conditions matters: the body and its
                                         // status are read only when the HTTP call succeeded. A
                                         // 2xx reply whose status is FAILED is handled like an
                                         // HTTP error.
                                         if(!response.isSuccessful() || response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                             if (getActivity() != null) {
                                                 CommonUtils.snackBarError(
                                                         getActivity(),
                                                         ErrorUtils.createMessage(response, getActivity()),
                                                         Snackbar.LENGTH_SHORT
                                                 ).show();
                                             }
                                         } else {
                                             // The abort reply carries updated user data, which is
                                             // pushed into the shared view model before the list
                                             // reloads.
                                             userViewModel.setItem(response.body().getData());

                                             if (getActivity() != null) CommonUtils.snackBarSuccess(
                                                     getActivity(),
                                                     "Objednávka zrušená",
                                                     Snackbar.LENGTH_SHORT
                                             ).show();

                                             // Reloads so the cancelled order's new state shows;
                                             // this sets the loading flag back to LOADING right
                                             // after it was cleared above.
                                             getOrders();
                                         }
                                     }

                                     @Override
                                     public void onFailure(
                                             Call<MessageAwareSimpleResult<UserDto>> call,
                                             Throwable t) {

                                         if (getActivity() != null) CommonUtils.snackBarError(
                                                 getActivity(),
                                                 ErrorUtils.createMessage(t),
                                                 Snackbar.LENGTH_SHORT
                                         ).show();

                                         // When ErrorUtils classes the failure as needing a
                                         // refresh, the state is set to REFRESH_NEED for observers
                                         // of the view model instead of NONE.
                                         userViewModel.setLoading(
                                                 ErrorUtils.isRefreshNeed(t)
                                                 ? LoadingEnum.REFRESH_NEED
                                                 : LoadingEnum.NONE );
                                     }
                                 }

                        );
            }
        });
        bottomSheetDialog.show();
    }


    /**
     * Implemented by the host activity to open a tapped order by its id.
     */
    public interface Listener {
        void onItemClick(UUID orderId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Set only when the host implements Listener; otherwise listener stays null, so the
        // item-click callback expects such a host.
        if(getActivity() != null) if(getActivity() instanceof Listener) listener = (Listener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the hamburger icon that onViewCreated swapped for a back icon.
        if(getActivity() instanceof MainActivity) ((MainActivity)getActivity()).showHamburgerIcon();
    }

    @Override
    public String getTitle() {
        return "Zoznam objednávok";
    }
}
