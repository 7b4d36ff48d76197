/*
 * Feeds a list of OrderHistoryDto into row_order_history cards for a RecyclerView. Each bind fills
 * the board and destination addresses, an optional price, the accepted time, translated status,
 * type and payment chips, a short id and a status-coloured header. A tap on the card goes to
 * Listener.onItemClick, and the overflow button's popup can pass the order's phone and waypoints
 * to onDuplicateOrderClick. The button is enabled only after checking the current driver from the
 * activity-scoped UserViewModel.
 */
package com.renlelix.taxximodriverv2.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.textview.MaterialTextView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.utils.OrderColorUtils;
import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder> {
    private List<OrderHistoryDto> localDataSet;
    private Listener listener;
    private UserViewModel userViewModel;
    private Context context;

    public List<OrderHistoryDto> getLocalDataSet() {
        return localDataSet;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter afterwards or the list keeps
     * showing stale rows.
     */
    public void setLocalDataSet(List<OrderHistoryDto> localDataSet) {
        this.localDataSet = localDataSet;
    }

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View headerView;
        private MaterialTextView tvOrderId, tvBoardAddress, tvDestAddress, tvPriceTotal, tvCreatedAt;
        private MaterialButton btnOrderMenu;
        private MaterialCardView cardView;
        private Chip chipStatus, chipType, chipPaymentType;

        public ViewHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.headerView);

            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            btnOrderMenu = itemView.findViewById(R.id.btnOrderMenu);
            tvBoardAddress = itemView.findViewById(R.id.etBoardAddress);
            tvDestAddress = itemView.findViewById(R.id.etDestAddress);
            tvPriceTotal = itemView.findViewById(R.id.etPriceTotal);
            tvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
            cardView = itemView.findViewById(R.id.cardView);
            chipStatus = itemView.findViewById(R.id.chipStatus);
            chipType = itemView.findViewById(R.id.chipType);
            chipPaymentType = itemView.findViewById(R.id.chipPaymentType);
        }
    }

    /**
     * Implemented by the screen hosting the list; the adapter only forwards taps and decides
     * nothing about navigation or order creation.
     */
    public interface Listener {
        void onDuplicateOrderClick(String clientPhone, List<WaypointDto> waypointList);

        void onItemClick(OrderHistoryDto order);
    }

    public OrderHistoryAdapter(Activity activity, List<OrderHistoryDto> dataSet, Listener listener, Context context) {
        // The activity must also be a ViewModelStoreOwner or this cast throws. The adapter gets
        // the same UserViewModel instance as everything else scoped to that activity.
        this.userViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(UserViewModel.class);
        this.localDataSet = dataSet;
        this.listener = listener;
        this.context = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_order_history, viewGroup, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Runs again each time a recycled holder is reused, so every view below is set on every
        // branch to clear the previous row's state.
        final OrderHistoryDto order = localDataSet.get(position);

        // Takes the first waypoint whose type is BOARD, and shows "-NONE-" if there is none. An
        // order with no waypoints therefore shows "-NONE-" for both addresses.
        String boardWaypointAddress = order.getWaypointList().stream().filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.BOARD))
                .findFirst()
                .map(WaypointDto::getAddress).orElse("-NONE-");
        holder.tvBoardAddress.setText(boardWaypointAddress);

        String destinationWaypointAddress = order.getWaypointList().stream().filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.DESTINATION))
                .findFirst()
                .map(WaypointDto::getAddress).orElse("-NONE-");
        holder.tvDestAddress.setText(destinationWaypointAddress);

        // The price is hidden when the taxi service hides prices or no final total exists;
        // otherwise a total of 12.5 is shown as "12.5 €".
        if (order.getShowPrice() == TaxiserviceSettingsEnum.ShowPrice.HIDDEN || order.getFinalPriceTotal() == null) {
            holder.tvPriceTotal.setVisibility(View.GONE);
        } else {
            holder.tvPriceTotal.setVisibility(View.VISIBLE);
            holder.tvPriceTotal.setText(order.getFinalPriceTotal() + " €");
        }

        // The accepted time is shifted to the device's time zone and shown as day.month.year with
        // a 24-hour clock; a missing time sets empty text, which also clears a reused row.
        holder.tvCreatedAt.setText(order.getAcceptedAt() != null ? order.getAcceptedAt().withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) : "");

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(order);
            }
        });

        // The enum constant name is the lookup key for TranslateUtils, so renaming a constant
        // changes which label is shown.
        holder.chipStatus.setText(TranslateUtils.translate(context, order.getStatus().name()));
        holder.chipType.setText(TranslateUtils.translate(context, order.getType().name()));
        holder.chipPaymentType.setText(TranslateUtils.translate(context, order.getPaymentType().name()));

        // Shows only the first eight characters of the id string; an id shorter than eight
        // characters would throw here.
        holder.tvOrderId.setText(order.getId().toString().substring(0, 8));

        holder.headerView.setBackgroundColor(OrderColorUtils.getStatusColor(order.getStatus()));

        UserDto user = userViewModel.getItem().getValue();
        // The menu stays disabled until the driver profile and taxi service are loaded, the
        // service allows street orders, and the order has at least one waypoint.
        if (user == null || user.getTaxiservice() == null || !user.getTaxiservice().getAllowStreetOrder() || CollectionUtils.isEmpty(order.getWaypointList())) {
            holder.btnOrderMenu.setEnabled(false);
        } else {
            holder.btnOrderMenu.setEnabled(true);
        }

        holder.btnOrderMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.history_order_menu, popup.getMenu());

                // Returns true for every item, so every click counts as handled, but only the
                // create-order item triggers the listener.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.menu_create_order) {
                            listener.onDuplicateOrderClick(order.getClientPhone(), order.getWaypointList());
                        }
                        return true;
                    }
                });

                MenuItem menuCreateOrder = popup.getMenu().findItem(R.id.menu_create_order);
                // Duplicating needs both a client phone and waypoints, so the item is hidden if
                // either is missing, even when the button itself is enabled.
                if (TextUtils.isEmpty(order.getClientPhone()) || CollectionUtils.isEmpty(order.getWaypointList())) {
                    menuCreateOrder.setVisible(false);
                } else {
                    menuCreateOrder.setVisible(true);
                }


                popup.show();
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Assumes the data set is never null; a null list passed to the constructor or setter
        // would throw here.
        return localDataSet.size();
    }

}
