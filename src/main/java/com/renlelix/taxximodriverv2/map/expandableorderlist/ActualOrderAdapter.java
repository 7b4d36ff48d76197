/*
 * Shows a driver's current orders as expandable cards in a RecyclerView, binding each card from an
 * OrderDetailDto: addresses, chips for status, type, payment, source and filters, plus price,
 * requested time, note and contact fields. Whether a card is open is stored on the order DTO
 * itself, so it survives view recycling, and the constructor opens the first order. Each bind
 * first removes the views it adds itself (transit rows, filter chips), so a reused holder never
 * keeps another order's content. Call buttons either open the dialer or ask the server for a PBX
 * call through IOrderService and report the result in a Snackbar. Menu actions go to the
 * ItemClickListener with the order's id; which items show depends on order status, row position
 * and the taxi service settings of the user held in the activity's UserViewModel.
 */
package com.renlelix.taxximodriverv2.map.expandableorderlist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.FilterDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;
import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActualOrderAdapter extends RecyclerView.Adapter<ActualOrderAdapter.ViewHolder> {
    /** The tag of the transit address views that a bind adds to the expanded layout. */
    private static final String TRANSIT_VIEW = "TRANSIT";
    /**
     * Serves as context for inflating views, theme lookups, translations and dialogs, as the
     * starter of dial intents, and as the source of the content view that Snackbars attach to.
     */
    private Activity activity;
    /**
     * One order service per adapter, built from the shared Retrofit instance; only the PBX call
     * button uses it.
     */
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    /**
     * The caller's list, held by reference and never copied here; positions passed to bind index
     * straight into it, and the expanded flags set here are written onto its elements.
     */
    private List<OrderDetailDto> feedList;
    private ItemClickListener itemClickListener;
    /**
     * Supplies the current user, whose taxi service settings decide three of the popup menu items.
     */
    private UserViewModel userViewModel;

    public ActualOrderAdapter(Activity activity, List<OrderDetailDto> orderList, ItemClickListener itemClickListener) {
        // The activity must also be a ViewModelStoreOwner, or this cast throws; scoping to it
        // means the adapter shares the same UserViewModel instance as other code using this
        // activity as owner.
        this.userViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(UserViewModel.class);
        this.activity = activity;
        this.feedList = orderList;
        this.itemClickListener = itemClickListener;
        // A null or empty list skips this step; otherwise only the first order is marked expanded,
        // and bind later reads that flag.
        if (orderList != null && !orderList.isEmpty()) {
            feedList.get(0).setExpanded(true);
        }
    }

    @Override
    public ActualOrderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params,
        // while RecyclerView attaches the view itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_actual_order, parent, false);
        ActualOrderAdapter.ViewHolder rcv = new ActualOrderAdapter.ViewHolder(itemLayoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(final ActualOrderAdapter.ViewHolder holder, int i) {
        final OrderDetailDto order = feedList.get(i);

        // Uses the first waypoint of type BOARD; if there is none, the literal placeholder
        // "-NONE-" is shown instead.
        holder.tvBoardAddress.setText(order.getWaypointList().stream()
                .filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.BOARD))
                .findFirst().map(WaypointDto::getAddress).orElse("-NONE-"));

        // Transit views of an earlier bind of this holder go first.
        for (int c = holder.layoutExpand.getChildCount() - 1; c >= 0; c--) {
            // Only views carrying the transit tag are removed, so the children declared in the row
            // layout stay; walking backwards keeps removals from shifting indices not yet visited.
            if (TRANSIT_VIEW.equals(holder.layoutExpand.getChildAt(c).getTag())) {
                holder.layoutExpand.removeViewAt(c);
            }
        }
        // Destination and transit addresses are revealed when the order allows all addresses or is
        // IN_PROGRESS or WAITING; otherwise the destination is hidden, and since old transit rows
        // were just removed, none are shown.
        if (order.isShowAllAddresses() || order.getStatus().equals(OrderEnum.Status.IN_PROGRESS) || order.getStatus().equals(OrderEnum.Status.WAITING)) {
            holder.tvDestAddress.setVisibility(View.VISIBLE);
            holder.tvDestAddress.setText(order.getWaypointList().stream()
                    .filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.DESTINATION))
                    .findFirst().map(WaypointDto::getAddress).orElse("-NONE-"));

            // Resolves the theme's colorOnSurface once per bind so every transit icon gets the
            // same tint; getColor falls back to 0 if the attribute can't be read, and the array is
            // recycled right after.
            TypedValue typedValue = new TypedValue();
            int[] attribute = new int[]{R.attr.colorOnSurface};
            TypedArray array = activity.obtainStyledAttributes(typedValue.data, attribute);
            int color = array.getColor(0, 0);
            array.recycle();

            // transit waypoints are inserted at the top of the expanded part, highest ordering last
            order.getWaypointList().stream()
                    .filter(dto -> dto.getType().equals(WaypointEnum.TypeEnum.TRANSIT)
                            && !dto.getStatus().equals(WaypointEnum.StatusEnum.DISABLED))
                    .sorted(Comparator.comparing((WaypointDto o) -> o.getOrdering()).reversed())
                    .forEach(dto -> {
                        // Transit rows are built in code rather than inflated, and get the tag
                        // that the removal loop above looks for.
                        MaterialTextView textView = new MaterialTextView(activity);
                        textView.setTag(TRANSIT_VIEW);
                        textView.setText(dto.getAddress());
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_polyline_black_24dp, 0, 0, 0);
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                        textView.setTextAppearance(activity, R.style.TextAppearance_Material3_BodySmall);
                        // Tints the start drawable set two lines above, the only compound drawable
                        // on this view.
                        textView.getCompoundDrawables()[0].setTint(color);
                        // Inserting each row at index 0 in descending order leaves them ascending
                        // from the top: orderings 1, 2, 3 are added as 3, then 2, then 1, so the
                        // layout reads 1, 2, 3 above the layout's own children.
                        holder.layoutExpand.addView(textView, 0);
                    });
        } else {
            holder.tvDestAddress.setVisibility(View.GONE);
        }

        // The price shows only when the order is not ACCEPTED, the price setting is not HIDDEN and
        // an estimated total exists; an ACCEPTED order never shows it, whatever the setting.
        if (order.getStatus() != OrderEnum.Status.ACCEPTED && order.getShowPrice() != TaxiserviceSettingsEnum.ShowPrice.HIDDEN && order.getEstimatedPriceTotal() != null) {
            holder.etPriceLay.setVisibility(View.VISIBLE);
            // Concatenating with an empty string turns the numeric total into text.
            holder.etPrice.setText("" + order.getEstimatedPriceTotal());
        } else {
            holder.etPriceLay.setVisibility(View.GONE);
        }

        // The order's stored state is applied: it rotates the arrow and shows the expanded layout
        // for orders marked expanded, including the first order, which the constructor expands,
        // and collapses a recycled holder for the others.
        toggleLayout(order.isExpanded(), holder.viewMoreBtn, holder.layoutExpand);

        holder.layoutHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag read from the order captured at bind time and saves the result on
                // that order, so a recycled holder showing the same order later restores the same
                // state.
                boolean expandedRes = toggleLayout(!order.isExpanded(), holder.viewMoreBtn, holder.layoutExpand);
                order.setExpanded(expandedRes);
            }
        });
        // The preferred driver chip is shown with the driver's text only when the order names one;
        // otherwise it is hidden so a reused holder drops the old value.
        if (order.getPreferredDriver() == null) {
            holder.chipPreferredDriver.setVisibility(View.GONE);
        } else {
            holder.chipPreferredDriver.setVisibility(View.VISIBLE);
            holder.chipPreferredDriver.setText(order.getPreferredDriver());
        }
        // Status, type, payment and source labels are translated by the bare enum constant name,
        // unlike filter chips, which prefix the enum's simple class name.
        holder.chipStatus.setText(TranslateUtils.translate(activity, order.getStatus().name()));
        holder.chipType.setText(TranslateUtils.translate(activity, order.getType().name()));
        // Type chip background and text colors both come from CommonUtils for this order type, so
        // each type keeps a consistent color pair.
        holder.chipType.setChipBackgroundColor(ColorStateList.valueOf(CommonUtils.getOrderTypeChipBgColor(activity, order.getType())));
        holder.chipType.setTextColor(ColorStateList.valueOf(CommonUtils.getOrderTypeChipTextColor(activity, order.getType())));
        holder.chipPaymentType.setText(TranslateUtils.translate(activity, order.getPaymentType().name()));
        holder.chipSource.setText(TranslateUtils.translate(activity, order.getSource().name()));
        if (order.getRequestedTime() == null) {
            holder.etRequestedTime.setVisibility(View.GONE);
        } else {
            holder.etRequestedTime.setVisibility(View.VISIBLE);
            // The stored time is shifted to the device's time zone before formatting as
            // day.month.year with a 24-hour clock.
            holder.etRequestedTime.setText(order.getRequestedTime().withZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
        }

        // Notes that are null or empty hide the field, so an empty note leaves no blank gap.
        if (TextUtils.isEmpty(order.getNote())) {
            holder.tvNote.setVisibility(View.GONE);
        } else {
            holder.tvNote.setVisibility(View.VISIBLE);
            holder.tvNote.setText(order.getNote());
        }

        holder.etClientNickname.setText(order.getClientNickname());

        // The phone field needs both a number and the show-phone flag; the call buttons below
        // ignore that flag and check only that a number exists and the button setting.
        if (TextUtils.isEmpty(order.getClientPhone()) || !order.isShowPhone()) {
            holder.etClientPhone.setVisibility(View.GONE);
        } else {
            holder.etClientPhone.setVisibility(View.VISIBLE);
            holder.etClientPhone.setText(order.getClientPhone());
        }

        TaxiserviceSettingsEnum.ShowDriverPhoneButton buttonPhone = order.getShowDriverPhoneButton();
        // Without a client phone both client buttons hide; CUSTOMER and CUSTOMER_DISPATCH show the
        // direct dial button, PBX and PBX_DISPATCH the server-placed call button, and any other
        // setting hides both.
        if (TextUtils.isEmpty(order.getClientPhone())) {
            holder.btnPhoneClient.setVisibility(View.GONE);
            holder.btnPhoneClientPbx.setVisibility(View.GONE);
        } else if (buttonPhone.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.CUSTOMER_DISPATCH)
                || buttonPhone.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.CUSTOMER)) {
            holder.btnPhoneClient.setVisibility(View.VISIBLE);
            holder.btnPhoneClientPbx.setVisibility(View.GONE);
        } else if (buttonPhone.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.PBX) || buttonPhone.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.PBX_DISPATCH)) {
            holder.btnPhoneClientPbx.setVisibility(View.VISIBLE);
            holder.btnPhoneClient.setVisibility(View.GONE);
        } else {
            holder.btnPhoneClient.setVisibility(View.GONE);
            holder.btnPhoneClientPbx.setVisibility(View.GONE);
        }

        // The dispatch button needs a dispatch phone and a setting that includes dispatch:
        // CUSTOMER_DISPATCH, DISPATCH or PBX_DISPATCH; for example PBX_DISPATCH shows both the PBX
        // and dispatch buttons.
        if (TextUtils.isEmpty(order.getTaxiservicePhone())
                || (!order.getShowDriverPhoneButton().equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.CUSTOMER_DISPATCH)
                && !order.getShowDriverPhoneButton().equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.DISPATCH)
                && !order.getShowDriverPhoneButton().equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.PBX_DISPATCH))) {
            holder.btnPhoneDispatching.setVisibility(View.GONE);
        } else {
            holder.btnPhoneDispatching.setVisibility(View.VISIBLE);
        }

        // Rebuilds the filter chips for this order; a null filter leaves the group empty.
        createFilterChips(holder.chipFilterGroup, order.getFilter());

        holder.btnPhoneClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in, so the driver still
                // confirms the call and no call permission is needed.
                Uri number = Uri.parse("tel:" + order.getClientPhone());
                Intent callIntent = new Intent(Intent.ACTION_DIAL).setData(number);
                activity.startActivity(callIntent);
            }
        });
        holder.btnPhoneClientPbx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a confirmation sheet first; the request is sent only from its confirm
                // button, so closing the sheet makes no call.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
                bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setCanceledOnTouchOutside(true);
                MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sheet closes before the request so it doesn't stay open during the
                        // network round trip.
                        bottomSheetDialog.dismiss();
                        // The server starts the call for this order id; the result comes back
                        // asynchronously on one of the two callbacks.
                        orderService.createPbxCall(order.getId()).enqueue(new Callback<MessageAwareSimpleResult<Void>>() {
                            @Override
                            public void onResponse(Call<MessageAwareSimpleResult<Void>> call, Response<MessageAwareSimpleResult<Void>> response) {
                                // Success needs both an HTTP success code and a body status other
                                // than FAILED; any other response gets a message built by
                                // ErrorUtils from that response.
                                if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                    // The Snackbar attaches to the activity's content root, not
                                    // the row, so it works even if the row has since been
                                    // recycled.
                                    Snackbar.make(activity.findViewById(android.R.id.content),
                                            "Hovor sa uskutočňuje", Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(activity.findViewById(android.R.id.content),
                                            ErrorUtils.createMessage(response, activity), Snackbar.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<MessageAwareSimpleResult<Void>> call, Throwable t) {
                                // Reached when the request itself fails, for example with no
                                // network; a fixed message is shown instead of a server one.
                                Snackbar.make(activity.findViewById(android.R.id.content), "Hovor nebude uskutočnený", Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                bottomSheetDialog.show();
            }
        });
        holder.btnPhoneDispatching.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialer with the taxi service's own number, the same way as the client
                // button.
                Uri number = Uri.parse("tel:" + order.getTaxiservicePhone());
                Intent callIntent = new Intent(Intent.ACTION_DIAL).setData(number);
                activity.startActivity(callIntent);
            }
        });

        holder.btnOrderMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click, so item visibility always reflects the
                // order's current state and the latest user value.
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.order_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each item hands the order's id or data to the listener; the adapter
                        // doesn't change the list itself, and the host decides what to do.
                        switch (menuItem.getItemId()) {
                            case R.id.menu_order_abort:
                                // Abort and return share one callback, told apart by the boolean:
                                // false for abort, true for return.
                                itemClickListener.onAbortReturnOrderClick(false, order.getId());
                                break;
                            case R.id.menu_order_return:
                                itemClickListener.onAbortReturnOrderClick(true, order.getId());
                                break;
                            case R.id.menu_order_address:
                                itemClickListener.onAddressChangeDialogClick();
                                break;
                            case R.id.menu_order_to_end:
                                itemClickListener.onOrderToEndClick(order.getId());
                                break;
                            case R.id.menu_create_order:
                                // Addresses are kept for the copy when the order shows all
                                // addresses or is IN_PROGRESS; WAITING alone does not count here,
                                // unlike the bind condition.
                                boolean showAddresses = order.isShowAllAddresses() || order.getStatus() == OrderEnum.Status.IN_PROGRESS;
                                itemClickListener.onDuplicateOrderClick(order.getClientPhone(), order.getWaypointList(), showAddresses);
                                break;
                            case R.id.menu_order_move_to_driver:
                                itemClickListener.onMoveToDriverClick(order.getId());
                                break;
                            default:
                        }
                        // Returning true marks every click as handled, including ids not matched
                        // above.
                        return true;
                    }
                });

                MenuItem returnItem = popup.getMenu().findItem(R.id.menu_order_return);
                MenuItem addressItem = popup.getMenu().findItem(R.id.menu_order_address);
                MenuItem toEndItem = popup.getMenu().findItem(R.id.menu_order_to_end);
                MenuItem createItem = popup.getMenu().findItem(R.id.menu_create_order);
                MenuItem moveItem = popup.getMenu().findItem(R.id.menu_order_move_to_driver);
                // Reads the current LiveData value; before a user is loaded it is null, which
                // hides the move-to-end, create-order and move-to-driver items.
                UserDto user = userViewModel.getItem().getValue();

                // The return item is hidden only while the order is IN_PROGRESS.
                if (order.getStatus().equals(OrderEnum.Status.IN_PROGRESS)) {
                    returnItem.setVisible(false);
                } else {
                    returnItem.setVisible(true);
                }

                // Uses the position captured when this row was bound; address change is offered
                // only on the top row and only while it is WAITING or IN_PROGRESS.
                if (i == 0 && (order.getStatus() == OrderEnum.Status.WAITING || order.getStatus() == OrderEnum.Status.IN_PROGRESS)) {
                    addressItem.setVisible(true);
                } else {
                    addressItem.setVisible(false);
                }

                // Move-to-end needs reordering enabled and a row that is neither first nor last:
                // with four orders only positions 1 and 2 qualify, and with two orders none do.
                if (user != null && user.getTaxiservice() != null && user.getTaxiservice().isReorderOrders() && i != 0 && i != feedList.size() - 1) {
                    toEndItem.setVisible(true);
                } else {
                    toEndItem.setVisible(false);
                }
                // Creating an order from this one needs street orders allowed and at least one
                // waypoint to copy.
                if (user != null && user.getTaxiservice() != null && user.getTaxiservice().getAllowStreetOrder() && !CollectionUtils.isEmpty(order.getWaypointList())) {
                    createItem.setVisible(true);
                } else {
                    createItem.setVisible(false);
                }
                // Moving to another driver is offered only for ACCEPTED orders and only when the
                // taxi service allows it.
                if (user != null && user.getTaxiservice() != null && user.getTaxiservice().isAllowOrderMove() && order.getStatus() == OrderEnum.Status.ACCEPTED) {
                    moveItem.setVisible(true);
                } else {
                    moveItem.setVisible(false);
                }
                popup.show();
            }
        });

    }

    /**
     * Chips of an earlier bind are removed first; a null filter adds no chips. Each enum chip is
     * translated with the key "SimpleClassName.CONSTANT". Chips are appended in a fixed order:
     * animal, luggage, special transport, child seat, persons, terminal.
     */
    private void createFilterChips(ChipGroup chipGroup, FilterDto filter) {
        // Clearing first keeps a reused holder from keeping chips of the order it showed before.
        chipGroup.removeAllViews();
        if (filter == null) {
            return;
        }
        if (filter.getAnimal() != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filter.getAnimal().getClass().getSimpleName() + "." + filter.getAnimal().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }
        if (filter.getLuggage() != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filter.getLuggage().getClass().getSimpleName() + "." + filter.getLuggage().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }
        if (filter.getSpecialTransport() != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filter.getSpecialTransport().getClass().getSimpleName() + "." + filter.getSpecialTransport().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }
        if (filter.getChildrenChair() != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filter.getChildrenChair().getClass().getSimpleName() + "." + filter.getChildrenChair().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }
        // The passenger count chip appears only above two: a count of 3 adds a chip with the fixed
        // label and 3, while 2, 1 or null add none.
        if (filter.getMaxPerson() != null && filter.getMaxPerson() > 2) {
            Chip chip = createDefaultFilterChip();
            chip.setText("Cestujúci: " + filter.getMaxPerson());
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }
        if (filter.getPaymentTerminal() != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filter.getPaymentTerminal().getClass().getSimpleName() + "." + filter.getPaymentTerminal().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }
    }

    /**
     * Resolves the secondary container colors from the activity's theme; the single TypedValue is
     * reused, so each color is read out before the next lookup overwrites it.
     */
    private Chip createDefaultFilterChip() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.colorSecondaryContainer, typedValue, true);
        @ColorInt int color = typedValue.data;
        theme.resolveAttribute(R.attr.colorOnSecondaryContainer, typedValue, true);
        @ColorInt int textColor = typedValue.data;
        Chip chip = new Chip(activity);
        chip.setChipBackgroundColor(ColorStateList.valueOf(color));
        // Without a close icon the chips act as plain labels.
        chip.setCloseIconVisible(false);
        chip.setTextColor(textColor);
        return chip;
    }

    /**
     * Only the arrow is animated; the expanded layout switches between visible and gone at once.
     */
    private boolean toggleLayout(boolean isExpanded, View v, LinearLayout layoutExpand) {
        Animations.toggleArrow(v, isExpanded);
        if (isExpanded) {
            layoutExpand.setVisibility(View.VISIBLE);
        } else {
            layoutExpand.setVisibility(View.GONE);
        }
        return isExpanded;
    }

    @Override
    public int getItemCount() {
        // Follows the caller's list directly, so its size counts only after the caller notifies
        // the adapter of changes.
        return feedList.size();
    }

    /**
     * Row actions the host must handle; the adapter only reports which order or data the driver
     * picked.
     */
    public interface ItemClickListener {

        void onAbortReturnOrderClick(boolean isReturn, UUID orderId);

        void onAddressChangeDialogClick();

        void onOrderToEndClick(UUID orderId);

        void onMoveToDriverClick(UUID orderId);

        /**
         * keepAddresses tells the host whether the copied waypoints may be shown, using the rule
         * computed in the menu handler.
         */
        void onDuplicateOrderClick(String clientPhone, List<WaypointDto> waypoints, boolean keepAddresses);
    }

    /**
     * Looks up every row view once when the row is inflated; bind then only fills and shows or
     * hides these views.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton btnOrderMenu;
        private final MaterialTextView tvBoardAddress;
        private final MaterialTextView tvDestAddress;
        private final LinearLayout layoutExpand;
        private final View layoutHeader;
        private final ImageView viewMoreBtn;
        private final MaterialCardView cardView;
        private final Chip chipStatus;
        private final Chip chipType;
        private final Chip chipPaymentType;
        private final Chip chipSource;
        private Chip chipPreferredDriver;
        private final TextInputEditText etRequestedTime;
        private final TextInputEditText etClientNickname;
        private final TextInputEditText etClientPhone;
        private final TextView tvNote;
        private final TextInputEditText etPrice;
        private final TextInputLayout etPriceLay;
        private final ChipGroup chipFilterGroup;
        private final MaterialButton btnPhoneDispatching;
        private final MaterialButton btnPhoneClient;
        private final MaterialButton btnPhoneClientPbx;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            btnOrderMenu = (ImageButton) itemLayoutView.findViewById(R.id.btnOrderMenu);
            tvBoardAddress = (MaterialTextView) itemLayoutView.findViewById(R.id.etBoardAddress);
            tvDestAddress = (MaterialTextView) itemLayoutView.findViewById(R.id.etDestAddress);
            layoutExpand = (LinearLayout) itemLayoutView.findViewById(R.id.layoutExpand);
            layoutHeader = itemLayoutView.findViewById(R.id.headerLayout);
            viewMoreBtn = (ImageView) itemLayoutView.findViewById(R.id.viewMoreBtn);
            cardView = (MaterialCardView) itemLayoutView.findViewById(R.id.cardView);
            chipStatus = (Chip) itemLayoutView.findViewById(R.id.chipStatus);
            chipType = (Chip) itemLayoutView.findViewById(R.id.chipType);
            chipPaymentType = (Chip) itemLayoutView.findViewById(R.id.chipPaymentType);
            chipSource = (Chip) itemLayoutView.findViewById(R.id.chipSource);
            chipPreferredDriver = (Chip) itemLayoutView.findViewById(R.id.chipPreferredDriver);
            etRequestedTime = (TextInputEditText) itemLayoutView.findViewById(R.id.etRequestedTime);
            etClientNickname = (TextInputEditText) itemLayoutView.findViewById(R.id.etClientNickname);
            etClientPhone = (TextInputEditText) itemLayoutView.findViewById(R.id.etClientPhone);
            tvNote = (TextView) itemLayoutView.findViewById(R.id.tvNote);
            etPrice = (TextInputEditText) itemLayoutView.findViewById(R.id.etPrice);
            etPriceLay = (TextInputLayout) itemLayoutView.findViewById(R.id.etPriceLay);
            chipFilterGroup = (ChipGroup) itemLayoutView.findViewById(R.id.chipFilterGroup);
            btnPhoneDispatching = (MaterialButton) itemLayoutView.findViewById(R.id.btnPhoneDispatching);
            btnPhoneClient = (MaterialButton) itemLayoutView.findViewById(R.id.btnPhoneClient);
            btnPhoneClientPbx = (MaterialButton) itemLayoutView.findViewById(R.id.btnPhoneClientPbx);
        }
    }

    /**
     * Height animations for expanding or collapsing a view and a rotation for the arrow; the
     * adapter's toggle uses only the rotation.
     */
    private static class Animations {

        public static void expand(View view) {
            // The returned animation is discarded; it has already been started on the view.
            expandAction(view);
        }

        private static Animation expandAction(final View view) {
            // Measures the view to find its full height before its layout height is forced to 0
            // and it is made visible.
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int actualheight = view.getMeasuredHeight();
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Height grows in proportion to elapsed time, for example 200 px at 0.25 gives
                    // 50 px; at the end WRAP_CONTENT is restored so the view can resize to later
                    // content changes.
                    view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (actualheight * interpolatedTime);
                    view.requestLayout();
                }
            };
            // Both height animations last 60 ms, much shorter than the 200 ms arrow rotation.
            animation.setDuration(60);
            view.startAnimation(animation);
            return animation;
        }

        public static void collapse(final View view) {

            // Starts from the last measured height, so the view must already have been laid out
            // for the collapse to shrink from its real size.
            int actualHeight = view.getMeasuredHeight();
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        // Shrinks from the start height, for example 200 px at 0.25 leaves 150 px,
                        // and at the end the view is set GONE instead of given a final height.
                        view.getLayoutParams().height = actualHeight - (int) (actualHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }
            };
            animation.setDuration(60);
            view.startAnimation(animation);
        }

        /**
         * Rotates the arrow to 180 degrees when expanded and back to 0 when collapsed over 200 ms,
         * and returns the flag it was given.
         */
        public static boolean toggleArrow(View view, boolean isExpanded) {
            if (isExpanded) {
                view.animate().setDuration(200).rotation(180f);
                return true;
            } else {
                view.animate().setDuration(200).rotation(0f);
                return false;
            }
        }
    }
}
