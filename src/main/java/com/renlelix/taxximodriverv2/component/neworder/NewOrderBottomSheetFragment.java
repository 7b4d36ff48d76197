/*
 * Shows a newly offered ride to the driver as a bottom sheet and lets them accept it before a
 * timed slide-in animation runs out. newInstance packs the NewOrderDto into the arguments;
 * onCreate unpacks it, gets the activity-scoped UserViewModel and starts the alert sound;
 * onCreateView starts the countdown animation and fills the address fields, chips and note from
 * the DTO. When the animation ends the sheet dismisses itself unless the confirm button already
 * set isAlreadyClicked. acceptOrder posts the order id through IOrderService, reports the outcome
 * through snackbars and the view model's user and loading state, and may open a dialog listing the
 * ride's requirements. onCreate must run before onCreateView because every view step reads
 * activity and newOrderDto, and onDetach releases the sound player.
 */
package com.renlelix.taxximodriverv2.component.neworder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.FilterEnum;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.AcceptOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.NewOrderDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;
import com.renlelix.taxximodriverv2.utils.TranslateUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bottom sheet for one incoming order, built from the NewOrderDto that newInstance stores in the
 * arguments.
 */
public class NewOrderBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Captured in onCreate and used as the context for theme lookups, translations, chips and the
     * ViewModelProvider.
     */
    private FragmentActivity activity;

    private View layout;

    private TextInputEditText etBoardAddress, etDestAddress;
    private View etDestAddressLay;
    private MaterialButton btnConfirm;

    /**
     * Created and started in onCreate and released in onDetach, so the sound plays once per
     * fragment creation.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Built in the constructor from the shared Retrofit instance and used only by acceptOrder.
     */
    private IOrderService orderService;

    /**
     * Formats the requested pickup time as day.month.year hour:minute for chipRequestedTime.
     */
    private DateTimeFormatter formatter;

    private UserViewModel userViewModel;

    private Chip chipRealDistance, chipPreferredDriver, chipType, chipRequestedTime;

    private TextView tvNote;
    private MaterialCardView cvNote;

    private View layClient;
    private Chip chipClientNickname, chipClientMark;
    /**
     * Read from the arguments in onCreate; every view setup step and acceptOrder rely on it being
     * non-null.
     */
    private NewOrderDto newOrderDto;

    private ChipGroup chipFilterGroup;
    private View layFilters;
    private MaterialCardView cardView;
    /**
     * Set to true by acceptOrder and never reset, so once the driver has tapped confirm the
     * animation timeout no longer dismisses the sheet and the network callback decides when it
     * closes.
     */
    private boolean isAlreadyClicked;

    /**
     * Takes no arguments, so the order data has to come through newInstance and the arguments
     * bundle rather than the constructor.
     */
    public NewOrderBottomSheetFragment() {
        this.formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        this.orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
        this.isAlreadyClicked = false;
    }

    /**
     * Stores the DTO as a Serializable under the key "data", the same key onCreate reads back, so
     * the data survives the framework re-creating the fragment.
     */
    public static NewOrderBottomSheetFragment newInstance(NewOrderDto newOrderDto) {
        NewOrderBottomSheetFragment fragment = new NewOrderBottomSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", newOrderDto);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fails if the fragment was built without arguments, so it must be created through
     * newInstance. The view model comes from the activity's provider, so user and loading changes
     * made here are visible to the activity's other screens.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        newOrderDto = (NewOrderDto) getArguments().getSerializable("data");
        userViewModel = new ViewModelProvider(activity).get(UserViewModel.class);
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.notif_new_order);
        mediaPlayer.start();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.bottom_dialog_fragment_new_order, container, false);

        layout = view.findViewById(R.id.layout);
        cardView = view.findViewById(R.id.cardView);
        // Must run after layout and cardView are looked up, because animation() colors both of
        // them.
        Animation anim = animation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The countdown ran out without a tap, so the offer lapses; after a tap the accept
                // callback owns the dismiss.
                if (!isAlreadyClicked) {
                    dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layout.startAnimation(anim);
        etBoardAddress = view.findViewById(R.id.etBoardAddress);
        etDestAddress = view.findViewById(R.id.etDestAddress);
        etDestAddressLay = view.findViewById(R.id.etDestAddressLay);


        etBoardAddress.setText(newOrderDto.getBoardAddress());
        // When the order does not allow showing all addresses, the whole destination row is hidden
        // rather than left empty.
        if (!newOrderDto.isShowAllAddresses()) {
            etDestAddressLay.setVisibility(View.GONE);
        } else {
            etDestAddress.setText(newOrderDto.getDestAddress());
        }

        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request is sent so repeated taps cannot post the same accept
                // more than once.
                btnConfirm.setEnabled(false);
                acceptOrder();
            }
        });

        chipPreferredDriver = view.findViewById(R.id.chipPreferredDriver);
        chipType = view.findViewById(R.id.chipType);
        chipRequestedTime = view.findViewById(R.id.chipRequestedTime);
        tvNote = view.findViewById(R.id.tvNote);
        cvNote = view.findViewById(R.id.cvNote);

        // A null note and an empty note both hide the note card.
        if (newOrderDto.getNote() == null || newOrderDto.getNote().isEmpty()) {
            cvNote.setVisibility(View.GONE);
        } else {
            cvNote.setVisibility(View.VISIBLE);
            tvNote.setText(newOrderDto.getNote());
        }

        chipType.setText(TranslateUtils.translate(getActivity(), newOrderDto.getType().name()));
        chipType.setChipBackgroundColor(ColorStateList.valueOf(CommonUtils.getOrderTypeChipBgColor(activity, newOrderDto.getType())));
        chipType.setTextColor(ColorStateList.valueOf(CommonUtils.getOrderTypeChipTextColor(activity, newOrderDto.getType())));

        // The time chip appears only for TIME orders that carry a requested time, which is
        // converted into the device's time zone before formatting.
        if (newOrderDto.getRequestedTime() != null && newOrderDto.getType() == OrderEnum.Type.TIME) {
            chipRequestedTime.setVisibility(View.VISIBLE);
            chipRequestedTime.setText(newOrderDto.getRequestedTime().withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(formatter));
        } else {
            chipRequestedTime.setVisibility(View.GONE);
        }

        if (newOrderDto.getPreferredDriver() == null) {
            chipPreferredDriver.setVisibility(View.GONE);
        } else {
            chipPreferredDriver.setVisibility(View.VISIBLE);
            chipPreferredDriver.setText(newOrderDto.getPreferredDriver());
        }

        chipRealDistance = view.findViewById(R.id.chipRealDistance);
        if (newOrderDto.getRealDistance() != null) {
            // The distance is truncated to a whole number, divided by 1000 and printed with one
            // decimal; Locale.US keeps a dot separator, so 12345 becomes "12.3 km".
            chipRealDistance.setText(String.format(Locale.US, "%.1f", newOrderDto.getRealDistance().intValue() / 1000.0) + " km");
        } else {
            chipRealDistance.setVisibility(View.GONE);
        }

        layClient = view.findViewById(R.id.layClient);
        chipClientNickname = view.findViewById(R.id.chipClientNickname);
        // Records whether either client chip is shown, so the client row is hidden when neither
        // the nickname nor the mark is present.
        boolean isVisible = false;
        if (!TextUtils.isEmpty(newOrderDto.getClientNickname())) {
            chipClientNickname.setText(newOrderDto.getClientNickname());
            isVisible = true;
        } else {
            chipClientNickname.setVisibility(View.GONE);
        }

        chipClientMark = view.findViewById(R.id.chipClientMark);
        if (newOrderDto.getClientMark() != null) {
            isVisible = true;
            // The translation key is the enum's simple class name, a dot and the constant name,
            // the same scheme the filter chips use.
            chipClientMark.setText(TranslateUtils.translate(activity, newOrderDto.getClientMark().getClass().getSimpleName() + "." + newOrderDto.getClientMark().name()));
        } else {
            chipClientMark.setVisibility(View.GONE);
        }

        if (isVisible) {
            layClient.setVisibility(View.VISIBLE);
        } else {
            layClient.setVisibility(View.GONE);
        }

        chipFilterGroup = view.findViewById(R.id.chipFilterGroup);
        layFilters = view.findViewById(R.id.layFilters);

        createFilterChips(chipFilterGroup, newOrderDto);

        return view;
    }

    /**
     * Adds one small chip for each non-null filter on the order, in a fixed order, and shows
     * layFilters only if at least one chip was added. The payment terminal chip uses the error
     * colors so it stands out from the others.
     */
    private void createFilterChips(ChipGroup chipGroup, NewOrderDto newOrderDto) {
        boolean isVisible = false;
        if (newOrderDto.getFilterAnimal() != null) {
            isVisible = true;
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, newOrderDto.getFilterAnimal().getClass().getSimpleName() + "." + newOrderDto.getFilterAnimal().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }

        if (newOrderDto.getFilterLuggage() != null) {
            isVisible = true;
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, newOrderDto.getFilterLuggage().getClass().getSimpleName() + "." + newOrderDto.getFilterLuggage().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }

        if (newOrderDto.getFilterSpecialTransport() != null) {
            isVisible = true;
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, newOrderDto.getFilterSpecialTransport().getClass().getSimpleName() + "." + newOrderDto.getFilterSpecialTransport().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }

        if (newOrderDto.getFilterChildrenChair() != null) {
            isVisible = true;
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, newOrderDto.getFilterChildrenChair().getClass().getSimpleName() + "." + newOrderDto.getFilterChildrenChair().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }

        if (newOrderDto.getFilterMaxPerson() != null) {
            isVisible = true;
            Chip chip = createDefaultFilterChip();
            // The passenger count is shown as the raw number after a fixed label instead of going
            // through TranslateUtils.
            chip.setText("Cestujúci: " + newOrderDto.getFilterMaxPerson());
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }

        if (newOrderDto.getFilterPaymentTerminal() != null) {
            isVisible = true;
            Chip chip = createTerminalFilterChip();
            chip.setText(TranslateUtils.translate(activity, newOrderDto.getFilterPaymentTerminal().getClass().getSimpleName() + "." + newOrderDto.getFilterPaymentTerminal().name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelSmall);
            chipGroup.addView(chip);
        }

        if (isVisible) {
            layFilters.setVisibility(View.VISIBLE);
        } else {
            layFilters.setVisibility(View.GONE);
        }
    }

    /**
     * Reads both colors through a single TypedValue, so bgColor has to be copied out before the
     * second resolveAttribute overwrites the shared value.
     */
    private Chip createDefaultFilterChip() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();

        theme.resolveAttribute(R.attr.colorSecondaryContainer, typedValue, true);
        int bgColor = typedValue.data;
        theme.resolveAttribute(R.attr.colorOnSecondaryContainer, typedValue, true);

        int textColor = typedValue.data;

        Chip chip = new Chip(activity);
        chip.setChipBackgroundColor(ColorStateList.valueOf(bgColor));
        chip.setCloseIconVisible(false);
        chip.setTextColor(textColor);
        return chip;
    }

    /**
     * Same construction as createDefaultFilterChip but with the error-container color pair, used
     * only for the payment terminal filter.
     */
    private Chip createTerminalFilterChip() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();

        theme.resolveAttribute(R.attr.colorErrorContainer, typedValue, true);
        int bgColor = typedValue.data;
        theme.resolveAttribute(R.attr.colorOnErrorContainer, typedValue, true);

        int textColor = typedValue.data;

        Chip chip = new Chip(activity);
        chip.setChipBackgroundColor(ColorStateList.valueOf(bgColor));
        chip.setCloseIconVisible(false);
        chip.setTextColor(textColor);
        return chip;
    }

    /**
     * Marks the sheet as clicked first so the running animation cannot dismiss it while the
     * request is in flight, then shows loading through the shared view model.
     */
    private void acceptOrder() {
        isAlreadyClicked = true;
        userViewModel.setLoading(LoadingEnum.LOADING);

        AcceptOrderDto requestData = AcceptOrderDto.builder()
                .orderId(newOrderDto.getOrderId())
                .build();

        orderService.acceptOrder(requestData).enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
            @Override
            public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                // Counts as accepted only when the HTTP call succeeded and the body's status is
                // not FAILED; the body is assumed to be present on a successful response.
                if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                    if (getActivity() != null) {
                        CommonUtils.snackBarSuccess(getActivity(),  "Objednávka bola akceptovaná", Snackbar.LENGTH_LONG).show();
                    }
                    // Publishes the returned user, opens the requirements dialog and then
                    // dismisses. The dialog is built on the activity rather than on this sheet, so
                    // it stays visible after the sheet closes.
                    userViewModel.setItem(response.body().getData());
                    showFilterAlertDialog(newOrderDto);
                    dismiss();
                } else {
                    if (getActivity() != null) {
                        CommonUtils.snackBarError(getActivity(), "Nepodarilo sa akceptovať objednávku", Snackbar.LENGTH_LONG).show();
                    }
                    dismiss();
                }
                // Loading is cleared after both the accepted and the rejected branch.
                userViewModel.setLoading(LoadingEnum.NONE);
            }

            @Override
            public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                if (getActivity() != null) {
                    CommonUtils.snackBarError(getActivity(), "Nepodarilo sa akceptovať objednávku", Snackbar.LENGTH_LONG).show();
                }
                dismiss();
                // Transport failures set REFRESH_NEED when ErrorUtils says the error needs a
                // refresh, otherwise they simply clear loading.
                userViewModel.setLoading(ErrorUtils.isRefreshNeed(t) ? LoadingEnum.REFRESH_NEED : LoadingEnum.NONE);
            }
        });
    }

    /**
     * Colors the sheet by order type and builds the countdown. TIME orders get fixed blue card and
     * bar colors, and other types use the theme's colorPrimaryContainer. The bar slides from one
     * parent width to the right back to its own position.
     */
    private Animation animation() {
        int bgColor;
        if (newOrderDto.getType() == OrderEnum.Type.TIME) {
            cardView.setCardBackgroundColor(Color.parseColor("#DAE9F8"));
            bgColor = Color.parseColor("#42A5F5");
        } else {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            theme.resolveAttribute(R.attr.colorPrimaryContainer, typedValue, true);
            bgColor = typedValue.data;
        }

        Animation an = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f);

        layout.setBackgroundColor(bgColor);
        // The duration is confirmTime in milliseconds, or 15 seconds when it is null; the
        // accelerating interpolator makes the bar start slowly and finish fast.
        an.setDuration((newOrderDto.getConfirmTime() == null) ? 15_000 : newOrderDto.getConfirmTime());
        an.setInterpolator(new AccelerateInterpolator());
        return an;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Safe to release here because onCreate always created the player before the fragment could be
     * detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Shows the requirements dialog only while the fragment is still attached and only if at least
     * one filter has a demanding value: a medium or big animal, medium or big luggage, a chair for
     * special transport, or a booster or child seat. Null filters never match, because the
     * contains checks return false for null.
     */
    private void showFilterAlertDialog(NewOrderDto newOrderDto) {
        if (getActivity() == null) {
            return;
        }

        if (!(Arrays.asList(FilterEnum.Animal.MEDIUM, FilterEnum.Animal.BIG).contains(newOrderDto.getFilterAnimal()))
                && !(Arrays.asList(FilterEnum.Luggage.MEDIUM, FilterEnum.Luggage.BIG).contains(newOrderDto.getFilterLuggage()))
                && !(Arrays.asList(FilterEnum.SpecialTransport.CHAIR).contains(newOrderDto.getFilterSpecialTransport()))
                && !(Arrays.asList(FilterEnum.ChildrenChair.BOOSTER, FilterEnum.ChildrenChair.SEAT).contains(newOrderDto.getFilterChildrenChair()))
        ) {
            return;
        }

        // Inflated with a null parent because the dialog supplies its own container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_alert, null);

        ChipGroup chipFilterGroup = view.findViewById(R.id.chipFilterGroup);
        // Passes all four filters, so any non-null filter gets a chip, not only the demanding
        // values that allowed the dialog to open. Passenger count and payment terminal are left
        // out.
        createFilterChips(chipFilterGroup, newOrderDto.getFilterAnimal(), newOrderDto.getFilterLuggage(), newOrderDto.getFilterSpecialTransport(), newOrderDto.getFilterChildrenChair());

        // The empty OK listener only closes the dialog, and tapping outside cancels it as well.
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getActivity())
                .setCancelable(true)
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setTitle("Požiadavky na jazdu");

        materialAlertDialogBuilder.show();
    }

    /**
     * Overload for the dialog: builds large-text chips for whichever of the four filters are
     * non-null and, unlike the other overload, leaves layFilters' visibility alone.
     */
    private void createFilterChips(ChipGroup chipGroup, FilterEnum.Animal filterAnimal, FilterEnum.Luggage filterLuggage, FilterEnum.SpecialTransport filterSpecialTransport, FilterEnum.ChildrenChair filterChildrenChair) {
        if (filterAnimal != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filterAnimal.getClass().getSimpleName() + "." + filterAnimal.name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelLarge);
            chipGroup.addView(chip);
        }

        if (filterLuggage != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filterLuggage.getClass().getSimpleName() + "." + filterLuggage.name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelLarge);
            chipGroup.addView(chip);
        }

        if (filterSpecialTransport != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filterSpecialTransport.getClass().getSimpleName() + "." + filterSpecialTransport.name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelLarge);
            chipGroup.addView(chip);
        }

        if (filterChildrenChair != null) {
            Chip chip = createDefaultFilterChip();
            chip.setText(TranslateUtils.translate(activity, filterChildrenChair.getClass().getSimpleName() + "." + filterChildrenChair.name()));
            chip.setTextAppearance(R.style.TextAppearance_Material3_LabelLarge);
            chipGroup.addView(chip);
        }
    }
}
