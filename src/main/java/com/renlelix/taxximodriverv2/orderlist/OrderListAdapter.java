/*
 * Shows orders as cards and lets the user duplicate an order, abort it or edit its note.
 * setLocalDataSet keeps the full list in originDataSet. Unless showAll is on, it displays only
 * orders that have no requested time or are due within the next hour; toggleShowAll flips the flag
 * and applies the filter again. onBindViewHolder fills each card and wires its menu and note
 * editor, passing duplicate and abort choices to the Listener. editNote saves a note through
 * IOrderService, reports progress through the activity-scoped UserViewModel and updates the
 * displayed item on success.
 */
package com.renlelix.taxximodriverv2.orderlist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.order.OrderListDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderNoteDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;
import com.renlelix.taxximodriverv2.utils.OrderColorUtils;
import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.ViewHolder> {

    /**
     * Receives the duplicate and abort choices from a row's popup menu.
     */
    private Listener listener;
    /**
     * Unfiltered list from the last setLocalDataSet call; toggleShowAll filters it again.
     */
    private List<OrderListDto> originDataSet;
    /**
     * When false, orders requested more than an hour ahead are hidden.
     */
    private boolean showAll = false;
    /**
     * Shared with the activity: bind reads the current user from it, and editNote writes loading
     * states to it.
     */
    private UserViewModel userViewModel;
    /**
     * Used for translations, inflating the note dialog and snackbars; snackbars appear only when
     * it is an Activity.
     */
    private Context context;
    private IOrderService orderService;
    /**
     * Lombok generates getLocalDataSet, which returns the list currently displayed, whether
     * filtered or not.
     */
    @Getter
    private List<OrderListDto> localDataSet;

    /**
     * activityContext must implement ViewModelStoreOwner or the cast throws; the provider then
     * returns the UserViewModel scoped to that activity, shared with anything else using the same
     * scope.
     */
    public OrderListAdapter(Activity activityContext, List<OrderListDto> localDataSet, Listener listener, Context context) {
        this.orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);

        this.userViewModel = new ViewModelProvider((ViewModelStoreOwner) activityContext).get(UserViewModel.class);
        this.localDataSet = localDataSet;
        this.listener = listener;
        this.context = context;
    }

    public boolean isShowAll() {
        return showAll;
    }

    /**
     * Example with the clock at 10:00: an order requested for 10:45 passes, one for 11:30 is
     * dropped, and one with no requested time always passes. The cutoff is taken only when this
     * runs, so an order that later comes within the hour appears only after the next call.
     */
    public void setLocalDataSet(final List<OrderListDto> localDataSet) {
        this.originDataSet = localDataSet;

        if (this.showAll) {
            this.localDataSet = localDataSet;
        } else {
            // The filtered list is a new list but holds the same order objects as originDataSet,
            // so changing an item changes it in both lists.
            this.localDataSet = localDataSet
                    .stream()
                    .filter(f -> f.getRequestedTime() == null || f.getRequestedTime().compareTo(ZonedDateTime.now().plusHours(1)) <= 0)
                    .collect(Collectors.toList());
        }

        // The whole list is refreshed because the count and the order of items can change in any
        // way.
        notifyDataSetChanged();
    }

    /**
     * Relies on originDataSet, so setLocalDataSet must have run before this is called.
     */
    public void toggleShowAll() {
        this.showAll = !this.showAll;
        setLocalDataSet(this.originDataSet);
    }

    @Override
    public OrderListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_order_list, viewGroup, false);

        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final OrderListDto order = this.localDataSet.get(position);

        // The first BOARD waypoint gives the pickup address and the first DESTINATION waypoint
        // gives the drop-off address; "-NONE-" is shown when either is missing.
        viewHolder.tvBoardAddress
                .setText(order.getWaypointList().stream().filter(w -> w.getType().equals(WaypointEnum.TypeEnum.BOARD)).findFirst().map(WaypointDto::getAddress).orElse("-NONE-"));
        viewHolder.tvDestAddress
                .setText(order.getWaypointList().stream().filter(w -> w.getType().equals(WaypointEnum.TypeEnum.DESTINATION)).findFirst().map(WaypointDto::getAddress).orElse("-NONE-"));

        // The price is shown unless the order's setting is HIDDEN or there is no final total; the
        // total's text is followed by a euro sign.
        if (order.getShowPrice() != TaxiserviceSettingsEnum.ShowPrice.HIDDEN && order.getFinalPriceTotal() != null) {
            viewHolder.tvPriceTotal.setVisibility(View.VISIBLE);
            viewHolder.tvPriceTotal.setText(order.getFinalPriceTotal() + " €");
        } else {
            viewHolder.tvPriceTotal.setVisibility(View.GONE);
        }

        // The requested time is converted to the device zone and shown as a two-digit day and
        // month, a four-digit year and 24-hour time; it is empty when there is no requested time.
        viewHolder.tvCreatedAt
                .setText(order.getRequestedTime() != null ? order.getRequestedTime()
                        .withZoneSameInstant(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) : "");

        // chips
        viewHolder.chipStatus.setText(TranslateUtils.translate(this.context, order.getStatus().name()));
        viewHolder.chipType.setText(TranslateUtils.translate(this.context, order.getType().name()));
        viewHolder.chipPaymentType.setText(TranslateUtils.translate(this.context, order.getPaymentType().name()));

        // Shows the first 8 characters of the UUID text, which is its first hyphen-free group, as
        // a short id.
        viewHolder.tvOrderId.setText(order.getId().toString().substring(0, 8));

        // The menu is enabled only when the current user is loaded, has a taxiservice that allows
        // street orders, and the order has waypoints.
        final UserDto user = this.userViewModel.getItem().getValue();
        if (user != null && user.getTaxiservice() != null && user.getTaxiservice().getAllowStreetOrder() && !CollectionUtils.isEmpty(order.getWaypointList())) {
            viewHolder.btnOrderMenu.setEnabled(true);
        } else {
            viewHolder.btnOrderMenu.setEnabled(false);
        }
        // Listeners are set again on every bind because holders are recycled; each closure
        // captures the order at this position.
        viewHolder.btnOrderMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.order_list_item_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int itemId = menuItem.getItemId();
                        // Duplicate passes the phone and waypoints, and abort passes the whole
                        // order. Returning true marks the click as handled.
                        if (itemId == R.id.menu_create_order) {
                            listener.onDuplicateOrderClick(order.getClientPhone(), order.getWaypointList());
                        } else if (itemId == R.id.menu_abort_order) {
                            listener.onAbortOrderClick(order);
                        }
                        return true;
                    }
                });

                // Duplicating needs both a client phone and at least one waypoint.
                MenuItem itemDuplicate = popup.getMenu().findItem(R.id.menu_create_order);
                if (!TextUtils.isEmpty(order.getClientPhone()) && !CollectionUtils.isEmpty(order.getWaypointList())) {
                    itemDuplicate.setVisible(true);
                } else {
                    itemDuplicate.setVisible(false);
                }

                MenuItem itemAbort = popup.getMenu().findItem(R.id.menu_abort_order);
                // Only PENDING or PLANNED orders offer the abort item.
                if (order.getStatus() == OrderEnum.Status.PENDING || order.getStatus() == OrderEnum.Status.PLANNED) {
                    itemAbort.setVisible(true);
                } else {
                    itemAbort.setVisible(false);
                }

                popup.show();
            }
        });

        // Null or empty name parts are skipped, so a single part has no stray space; if both parts
        // are missing, the view is hidden.
        String name = Stream.of(order.getDriverFirstName(), order.getDriverLastName())
                .filter(s -> !TextUtils.isEmpty(s))
                .collect(Collectors.joining(" "));

        if (!TextUtils.isEmpty(name)) {
            viewHolder.tvDriverName.setVisibility(View.VISIBLE);
            viewHolder.tvDriverName.setText(name);
        } else {
            viewHolder.tvDriverName.setVisibility(View.GONE);
        }

        // The header strip is coloured by the order status.
        viewHolder.headerView.setBackgroundColor(OrderColorUtils.getStatusColor(order.getStatus()));

        viewHolder.tvNote.setText(order.getNote());

        // Uses the same joining rule as the driver name, applied to the creator's name.
        String userFullname = Stream.of(order.getCreatedByFirstName(), order.getCreatedByLastName())
                .filter(s -> !TextUtils.isEmpty(s))
                .collect(Collectors.joining(" "));
        if (!TextUtils.isEmpty(userFullname)) {
            viewHolder.tvCreatedBy.setVisibility(View.VISIBLE);
            viewHolder.tvCreatedBy.setText(userFullname);
        } else {
            viewHolder.tvCreatedBy.setVisibility(View.GONE);
        }

        viewHolder.ibEditNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled with the current note; it is inflated without a parent
                // because the dialog provides the container.
                final View dialogLayout = LayoutInflater.from(OrderListAdapter.this.context).inflate(R.layout.dialog_edit_note, null);
                final TextInputEditText etNote = dialogLayout.findViewById(R.id.etNote);
                etNote.setText(order.getNote());

                // The positive button gets no listener here; its handler is attached in the show
                // listener, once the button exists.
                final AlertDialog dialog = new MaterialAlertDialogBuilder(OrderListAdapter.this.context)
                        .setCancelable(true)
                        .setView(dialogLayout)
                        .setPositiveButton("OK", null)
                        .setNegativeButton("Zrušiť", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setTitle("Upraviť poznámku")
                        .create();

                // OK saves the typed text through editNote and then closes the dialog; Cancel
                // closes it through its empty handler.
                dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    editNote(order.getId(), etNote.getText().toString());
                    dialog.dismiss();
                }));

                dialog.show();

                // The 100 ms delay lets the dialog window appear before the field is focused, the
                // cursor moved to the end and the keyboard requested.
                etNote.postDelayed(() -> {
                    etNote.requestFocus();
                    etNote.setSelection(etNote.getText().length());

                    InputMethodManager imm = (InputMethodManager) OrderListAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(etNote, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }
        });

        // can edit note?
        if (List.of(OrderEnum.Status.PLANNED, OrderEnum.Status.PENDING, OrderEnum.Status.ACCEPTED).contains(order.getStatus())) {
            // Note editing is offered only for PLANNED, PENDING and ACCEPTED orders; visibility is
            // set on every bind because holders are reused.
            viewHolder.ibEditNote.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ibEditNote.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the shared loading state, sends the order id with the new note, and clears loading in
     * both callbacks. On success it updates the matching displayed order and redraws; since the
     * objects are shared with originDataSet, the new note survives toggleShowAll. On an error
     * response or failure, only a snackbar is shown and the list is unchanged.
     */
    void editNote(final UUID orderId, final String notes) {
        userViewModel.setLoading(LoadingEnum.LOADING);

        final OrderNoteDto dto = new OrderNoteDto();
        dto.setOrderId(orderId);
        dto.setNote(notes);
        orderService.updateNote(dto).enqueue(new Callback<Void>() {
                                                @Override
                                                public void onResponse(Call<Void> call, Response<Void> response) {
                                                    userViewModel.setLoading(LoadingEnum.NONE);

                                                    if (!response.isSuccessful()) {
                                                        // A snackbar needs an Activity with a content view;
                                                        // otherwise no message is shown.
                                                        if (context != null && context instanceof Activity) {
                                                            Activity activityContext = (Activity) context;
                                                            if (activityContext.findViewById(android.R.id.content) != null) {
                                                                CommonUtils.snackBarError(activityContext, ErrorUtils.createMessage(response, context), Snackbar.LENGTH_LONG).show();
                                                            }
                                                        }

                                                        return;
                                                    }

                                                    // show success snackbar
                                                    if (context != null && context instanceof Activity) {
                                                        Activity activityContext = (Activity) context;
                                                        if (activityContext.findViewById(android.R.id.content) != null) {
                                                            CommonUtils.snackBarSuccess(activityContext, "Poznámka zmenená", Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }

                                                    // The order is matched by id; if it is no longer
                                                    // displayed, nothing changes.
                                                    localDataSet
                                                            .stream()
                                                            .filter(f -> f.getId().equals(orderId))
                                                            .findFirst()
                                                            .ifPresent(orderListDto -> orderListDto.setNote(notes));
                                                    notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onFailure(Call<Void> call, Throwable t) {
                                                    userViewModel.setLoading(LoadingEnum.NONE);
                                                    if (context != null && context instanceof Activity) {
                                                        Activity activityContext = (Activity) context;
                                                        if (activityContext.findViewById(android.R.id.content) != null) {
                                                            CommonUtils.snackBarError(activityContext, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            }
                );
    }

    /**
     * Counts only the displayed orders, which may be filtered.
     */
    public int getItemCount() {
        return this.localDataSet.size();
    }

    /**
     * Holds the view lookups for one card so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private MaterialTextView tvOrderId, tvBoardAddress, tvDestAddress, tvPriceTotal, tvDriverName, tvNote, tvCreatedBy;
        private MaterialCardView cardView;
        private MaterialTextView tvCreatedAt;
        private Chip chipStatus, chipType, chipPaymentType;
        private MaterialButton btnOrderMenu;
        private View headerView;
        private ImageButton ibEditNote;

        public ViewHolder(View view) {
            super(view);

            // After super, itemView is the same view passed in.
            this.headerView = itemView.findViewById(R.id.headerView);
            this.tvOrderId = view.findViewById(R.id.tvOrderId);
            this.btnOrderMenu = view.findViewById(R.id.btnOrderMenu);
            // The address and price text views use et-prefixed layout ids.
            this.tvBoardAddress = view.findViewById(R.id.etBoardAddress);
            this.tvDestAddress = view.findViewById(R.id.etDestAddress);
            this.tvPriceTotal = view.findViewById(R.id.etPriceTotal);
            this.tvCreatedAt = view.findViewById(R.id.tvCreatedAt);
            this.cardView = view.findViewById(R.id.cardView);
            this.chipStatus = view.findViewById(R.id.chipStatus);
            this.chipType = view.findViewById(R.id.chipType);
            this.chipPaymentType = view.findViewById(R.id.chipPaymentType);
            this.tvDriverName = view.findViewById(R.id.tvDriverName);
            this.tvNote = view.findViewById(R.id.tvNote);
            this.tvCreatedBy = view.findViewById(R.id.tvCreatedBy);
            this.ibEditNote = view.findViewById(R.id.ibEditNote);
        }
    }

    /**
     * Implemented by whoever creates the adapter, to handle row actions.
     */
    public interface Listener {
        void onItemClick(final OrderListDto orderDto);

        void onDuplicateOrderClick(String clientPhone, List<WaypointDto> waypointList);

        void onAbortOrderClick(OrderListDto orderDto);
    }
}
