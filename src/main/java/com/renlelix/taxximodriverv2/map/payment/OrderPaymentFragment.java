/*
 * Shows the payment details of the current user's first order, lets the driver edit prices and
 * extras, and sends the result to finish the order. onAttach keeps the host activity as the
 * context. onViewCreated binds the views and starts getPaymentDetail. A successful response stores
 * a PaymentDetailDto, and initViews then fills the fields, builds the payment spinners and price
 * dialogs, and loads the order items. That single PaymentDetailDto is shared state: price dialogs,
 * spinners, the extras dialog and recalculatePriceTotal all change it in place, and finalizeOrder
 * sends it whole with the client rating. The add-extras button and the confirm button both go
 * through onClick, which dispatches on the view id.
 */
package com.renlelix.taxximodriverv2.map.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.component.TranslateArrayAdapter;
import com.renlelix.taxximodriverv2.component.TranslateMaterialSpinner;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.PriceExtraEnum;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.FinalizeOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.PaymentDetailDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;
import com.tiper.MaterialSpinner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the add-extras button and the confirm button, and supplies the
 * toolbar title through getTitle.
 */
public class OrderPaymentFragment extends Fragment implements View.OnClickListener, IToolbarTitle {

    private OrderItemAdapter adapterOrderItem;

    /**
     * Set in onAttach and cleared in onDetach. It is used for adapters, inflaters and dialogs, and
     * it is cast to FragmentActivity and AppCompatActivity wherever the activity is needed.
     */
    private Context context;
    private RatingBar ratingBar;
    private MaterialSpinner spinPaymentType;
    private MaterialSpinner spinAccount;
    private TranslateArrayAdapter<PaymentEnum.Type> adapterPaymentType;
    private ArrayAdapter<PaymentDetailDto.Account> adapterAccount;
    private TextInputEditText etPrice, etPriceDrive, etPriceDiscount, etPriceWaiting, etDistance, etTime;
    private MaterialButton btnConfirm;
    private RecyclerView rvOrderItem;
    private FloatingActionButton fabAddOrderItem;
    private ExtrasAdapter extrasAdapter;
    private UserViewModel userViewModel;
    private View loadingView;
    /**
     * Null until the first successful payment-detail response. After that it is the single copy
     * that every edit changes and that finalizeOrder submits.
     */
    private PaymentDetailDto paymentDetailDto;
    /**
     * Built in the constructor, so each instance, including one the system recreates through the
     * empty constructor, has its own service proxy.
     */
    private IOrderService service;
    /**
     * Set in onAttach from the host activity, which must implement Listener, and cleared in
     * onDetach.
     */
    private Listener listener;

    public OrderPaymentFragment() {
        // Required empty public constructor
        service = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    }

    /**
     * Takes no arguments because everything the screen shows is fetched from the server after the
     * view exists.
     */
    public static OrderPaymentFragment newInstance() {
        return new OrderPaymentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvOrderItem = view.findViewById(R.id.rvOrderItem);
        // Removing an item recomputes the total at once, so the price field never shows a sum that
        // includes a deleted extra.
        adapterOrderItem = new OrderItemAdapter(new ArrayList<>(), new OrderItemAdapter.Listener() {
            @Override
            public void onItemRemoved() {
                recalculatePriceTotal();
            }
        });
        // context is already set here because onAttach runs before onViewCreated in the fragment
        // lifecycle.
        rvOrderItem.setLayoutManager(new LinearLayoutManager(context));
        rvOrderItem.setAdapter(adapterOrderItem);
        fabAddOrderItem = view.findViewById(R.id.fabAddOrderItem);
        // The fragment itself is the listener; onClick tells this button apart from btnConfirm by
        // id.
        fabAddOrderItem.setOnClickListener(this);
        loadingView = view.findViewById(R.id.loading_layout);
        ratingBar = view.findViewById(R.id.ratingBar);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        // Scoped to the activity, so it holds the same user as other screens of that activity.
        // getPaymentDetail reads the order id from it, and finalizeOrder writes the updated user
        // back.
        userViewModel = new ViewModelProvider((FragmentActivity) context).get(UserViewModel.class);
        spinPaymentType = view.findViewById(R.id.spinPaymentType);
        spinAccount = view.findViewById(R.id.spinAccount);
        etPrice = view.findViewById(R.id.etPrice);
        etPriceDrive = view.findViewById(R.id.etPriceDrive);
        etPriceWaiting = view.findViewById(R.id.etPriceWaiting);
        etPriceDiscount = view.findViewById(R.id.etPriceDiscount);
        etDistance = view.findViewById(R.id.etDistance);
        etTime = view.findViewById(R.id.etTime);

        // call get details
        getPaymentDetail();
    }

    /**
     * Builds the payment-type spinner and the account spinner that depends on it. Runs from
     * initViews only after paymentDetailDto is loaded. The account listener is registered first,
     * so that a selection the payment-type listener makes writes its account back into
     * paymentDetailDto.
     */
    private void setupPaymentSpinners() {
        spinAccount.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, View view, int position, long id) {
                // The item comes from whatever adapter the account spinner has at that moment, and
                // the payment-type listener replaces that adapter. The stored account therefore
                // always belongs to the list for the current payment type.
                PaymentDetailDto.Account account = (PaymentDetailDto.Account) spinner.getAdapter().getItem(position);
                paymentDetailDto.setAccount(account);
            }

            @Override
            public void onNothingSelected(MaterialSpinner spinner) {

            }
        });


        // Only the payment options the server returned for this order are offered.
        adapterPaymentType = new TranslateArrayAdapter<PaymentEnum.Type>(context, paymentDetailDto.getPaymentOptionList());
        spinPaymentType.setOnItemSelectedListener(new TranslateMaterialSpinner.OnItemSelectedListener(context) {
            @Override
            public void onItemSelected(MaterialSpinner spinner, View view, int position, long id) {
                super.onItemSelected(spinner, view, position, id);
            }
        });
        // The listener stores the chosen type and swaps the account list. POSTPAID offers client
        // accounts, INVOICE offers broker accounts, and any other type gets an empty list and a
        // disabled spinner.
        spinPaymentType.setOnItemSelectedListener(new TranslateMaterialSpinner.OnItemSelectedListener(context) {
            @Override
            public void onItemSelected(MaterialSpinner spinner, View view, int position, long id) {
                super.onItemSelected(spinner, view, position, id);
                PaymentEnum.Type value = (PaymentEnum.Type) spinner.getAdapter().getItem(position);

                paymentDetailDto.setPaymentType(value);

                if (value.equals(PaymentEnum.Type.POSTPAID)) {
                    adapterAccount = new ArrayAdapter<PaymentDetailDto.Account>(context, android.R.layout.simple_spinner_dropdown_item, paymentDetailDto.getClientAccountList());
                    spinAccount.setEnabled(true);
                } else if (value.equals(PaymentEnum.Type.INVOICE)) {
                    adapterAccount = new ArrayAdapter<PaymentDetailDto.Account>(context, android.R.layout.simple_spinner_dropdown_item, paymentDetailDto.getBrokerAccountList());
                    spinAccount.setEnabled(true);
                } else {
                    adapterAccount = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<PaymentDetailDto.Account>());
                    spinAccount.setEnabled(false);
                }

                // A fresh adapter per selection keeps the account list in step with the type. The
                // previous selection is then matched against it below.
                spinAccount.setAdapter(adapterAccount);

                // The stored account is matched by id, not by identity, because it is a separate
                // object from the entries in the list. One that the new list lacks is dropped, so
                // no account of another payment type is sent.
                PaymentDetailDto.Account account = paymentDetailDto.getAccount();
                paymentDetailDto.setAccount(null);
                if (account != null) {
                    for (int i = 0; i < adapterAccount.getCount(); i++) {
                        // Compares ids with equals on the listed account's id, so every listed
                        // account needs a non-null id or this throws.
                        if (adapterAccount.getItem(i).getId().equals(account.getId())) {
                            spinAccount.setSelection(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(MaterialSpinner spinner) {

            }
        });

        // The adapter is set after both listeners, so the selection made below goes through the
        // payment-type listener and builds the matching account list.
        spinPaymentType.setAdapter(adapterPaymentType);

        // Restores the server's payment type by comparing enum names. For example, if the server
        // says INVOICE and it is third in the options, position 2 is selected. With no stored type
        // nothing is selected and the account spinner keeps its initial state.
        if (paymentDetailDto.getPaymentType() != null) {
            for (int i = 0; i < adapterPaymentType.getCount(); i++) {
                if (adapterPaymentType.getItem(i).name().equals(paymentDetailDto.getPaymentType().name())) {
                    spinPaymentType.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Fills the screen from paymentDetailDto. With no price list id it disables the extras button,
     * both spinners and the price fields, and returns before prices, items or a total are set up;
     * the confirm button is left as it is.
     */
    private void initViews() {

        //check if active pricelist is found
        if (paymentDetailDto.getPricelistId() == null) {

            //disable rest of sub view if pricelist is not found
            fabAddOrderItem.setEnabled(false);
            spinAccount.setEnabled(false);
            spinPaymentType.setEnabled(false);

            etPrice.setEnabled(false);
            etPriceWaiting.setEnabled(false);
            etPriceDrive.setEnabled(false);
            etPriceDiscount.setEnabled(false);

            return;
        }


        // Decimal places for prices, 2 when the server sends none. The price dialogs below capture
        // this value, so it stays fixed while the screen is open.
        Integer roundTo = (paymentDetailDto.getPriceRound() != null) ? paymentDetailDto.getPriceRound() : 2;

        // Distance arrives in metres and is shown in kilometres with one decimal, so 12340 becomes
        // "12.3". Locale.US forces a decimal point, and a missing distance shows "-".
        etDistance.setText((paymentDetailDto.getDistance() != null) ? String.format(Locale.US, "%.1f", (paymentDetailDto.getDistance() / 1000.0)) : "-");
        // Time arrives in seconds and is shown in whole minutes rounded up: 61 becomes 2 and 120
        // stays 2.
        etTime.setText((paymentDetailDto.getTime() != null) ? String.format("%.0f", Math.ceil(paymentDetailDto.getTime() / 60.0)) : "-");

        // Called only after the price-list check, so the spinners are never populated when editing
        // is disabled.
        setupPaymentSpinners();

        // When both the journey and waiting items exist, the recalculatePriceTotal call at the end
        // of this method overwrites this value with a freshly computed total.
        etPrice.setText((paymentDetailDto.getPriceTotal() == null) ? "" : paymentDetailDto.getPriceTotal() + "");
        etPriceDiscount.setText((paymentDetailDto.getPriceDiscount() == null) ? "" : paymentDetailDto.getPriceDiscount() + "");


        // The journey item is dereferenced without a check, so the response must contain it. Its
        // editable flag enables or disables the TextInputLayout two levels up, which is the
        // Material wrapper around the edit text.
        etPriceDrive.setText(paymentDetailDto.getPriceJourneyItem().getPrice() + "");
        ((TextInputLayout) etPriceDrive.getParent().getParent()).setEnabled(paymentDetailDto.getPriceJourneyItem().isEditable());
        // Tapping the field opens a dialog pre-filled with the current journey price. Confirming
        // stores the new value and recomputes every percentage extra and the total.
        etPriceDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.bottom_dialog_change_price, null);

                TextInputEditText etFeeAdd = view.findViewById(R.id.etPrice);
                etFeeAdd.setText(paymentDetailDto.getPriceJourneyItem().getPrice() + "");

                AlertDialog alertDialog = new MaterialAlertDialogBuilder(context)
                        .setCancelable(true)
                        .setView(view)
                        .setPositiveButton("Pridať",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // An empty input keeps the price. The value is rounded
                                        // half up to roundTo places, so 12.345 becomes 12.35 with
                                        // two places.
                                        if (TextUtils.isEmpty(etFeeAdd.getText())) return;
                                        // The text must be a plain decimal number such as 12.5;
                                        // anything the BigDecimal constructor cannot parse, such
                                        // as "12,5", makes it throw.
                                        paymentDetailDto.getPriceJourneyItem().setPrice(new BigDecimal(etFeeAdd.getText().toString()).setScale(roundTo, RoundingMode.HALF_UP));
                                        etPriceDrive.setText(paymentDetailDto.getPriceJourneyItem().getPrice() + "");
                                        recalculatePriceTotal();
                                    }
                                })
                        .setNegativeButton("Zrušiť",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setTitle("Cena za jazdu")
                        .show();
            }
        });

        // The waiting item may be missing. Then the field is left empty and its layout disabled,
        // which keeps the dialog below from being opened for it.
        etPriceWaiting.setText((paymentDetailDto.getPriceWaitingItem() == null) ? null : paymentDetailDto.getPriceWaitingItem().getPrice() + "");
        ((TextInputLayout) etPriceWaiting.getParent().getParent()).setEnabled((paymentDetailDto.getPriceWaitingItem() == null) ? false : paymentDetailDto.getPriceWaitingItem().isEditable());
        // Works like the journey price dialog, but it edits the waiting item.
        etPriceWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.bottom_dialog_change_price, null);

                TextInputEditText etFeeAdd = view.findViewById(R.id.etPrice);
                etFeeAdd.setText(paymentDetailDto.getPriceWaitingItem().getPrice() + "");

                AlertDialog alertDialog = new MaterialAlertDialogBuilder(context)
                        .setCancelable(true)
                        .setView(view)
                        .setPositiveButton("Pridať",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The same empty input rule and rounding apply as for the
                                        // journey price.
                                        if (TextUtils.isEmpty(etFeeAdd.getText())) return;
                                        paymentDetailDto.getPriceWaitingItem().setPrice(new BigDecimal(etFeeAdd.getText().toString()).setScale(roundTo, RoundingMode.HALF_UP));
                                        etPriceWaiting.setText(paymentDetailDto.getPriceWaitingItem().getPrice() + "");
                                        recalculatePriceTotal();
                                    }
                                })
                        .setNegativeButton("Zrušiť",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .setTitle("Cena za čakanie")
                        .show();

            }
        });


        // Hands the server's order items to the list before the total is computed, because
        // recalculatePriceTotal walks the adapter's data set.
        adapterOrderItem.setLocalDataSet(paymentDetailDto.getOrderItemList());
        adapterOrderItem.notifyDataSetChanged();

        recalculatePriceTotal();
    }


    /**
     * The total is journey + waiting − discount + each order item. Each item's price is first
     * derived again from its base, so percentage, time and distance extras follow edits to the
     * journey price. The sum is floored at zero and rounded half up to priceRound places. For
     * example, journey 10.00, waiting 2.00, discount 1.00 and an extra of 15% of the journey
     * (1.50) give 12.50. If either fixed item is missing, the method returns and the field keeps
     * its old value.
     */
    private void recalculatePriceTotal() {
        if (paymentDetailDto.getPriceJourneyItem() == null || paymentDetailDto.getPriceWaitingItem() == null) {
            return;
        }

        BigDecimal priceTotal = paymentDetailDto.getPriceJourneyItem().getPrice().add(paymentDetailDto.getPriceWaitingItem().getPrice());

        if (paymentDetailDto.getPriceDiscount() != null) {
            priceTotal = priceTotal.subtract(paymentDetailDto.getPriceDiscount());
        }

        for (PaymentDetailDto.OrderItem item : adapterOrderItem.getLocalDataSet()) {
            // Passes the item's current price as the fallback, its base as the rate, and the
            // journey price and the order's drive price, time and distance as inputs. An operation
            // that the calculation cannot price keeps the stored price.
            item.setPrice(calculatePriceExtraPrice(item.getOperation(), item.getPrice(), item.getPriceBase(), paymentDetailDto.getPriceJourneyItem().getPrice(), paymentDetailDto.getPriceDrive(), paymentDetailDto.getTime(), paymentDetailDto.getDistance()));
            priceTotal = priceTotal.add(item.getPrice());
        }

        // update
        adapterOrderItem.notifyDataSetChanged();

        Integer roundTo = (paymentDetailDto.getPriceRound() != null) ? paymentDetailDto.getPriceRound() : 2;

        // A discount larger than the sum gives 0 rather than a negative total; for example, 5.00 −
        // 8.00 shows 0.00.
        priceTotal = BigDecimal.ZERO.max(priceTotal);

        // Stored as well as shown, so finalizeOrder sends exactly this rounded total; 12.345 with
        // two places becomes 12.35, and with zero places becomes 12.
        paymentDetailDto.setPriceTotal(priceTotal.setScale(roundTo, RoundingMode.HALF_UP));
        etPrice.setText(paymentDetailDto.getPriceTotal() + "");
    }

    /**
     * Requests the payment detail of the first order on the current user. The view model must
     * already hold a user with at least one order, or this throws. On success it stores the body
     * and builds the screen. On an HTTP error or network failure it offers a retry that calls this
     * method again, and the loading overlay stays visible.
     */
    private void getPaymentDetail() {
        loadingView.setVisibility(View.VISIBLE);

        Call<PaymentDetailDto> call = service.getOrderPayment(userViewModel.getItem().getValue().getOrderList().get(0).getId());
        call.enqueue(new Callback<PaymentDetailDto>() {
            @Override
            public void onResponse(Call<PaymentDetailDto> call, Response<PaymentDetailDto> response) {
                // The response can arrive after the fragment has been detached, when context is
                // null and the views no longer matter.
                if (!isAdded()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    Snackbar snackbar = Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), ErrorUtils.createMessage(response, getActivity()), Snackbar.LENGTH_LONG);
                    snackbar.setAction("Znova", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getPaymentDetail();
                        }
                    });
                    snackbar.show();
                    return;
                }
                // A successful response is assumed to carry a body, because initViews reads it
                // straight away.
                paymentDetailDto = response.body();

                initViews();

                // Hidden only once initViews has run, so the half-filled screen is never shown.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<PaymentDetailDto> call, Throwable t) {
                // An indefinite snackbar keeps the retry action available until the user acts on
                // it, because nothing else on screen can reload the data.
                if (getActivity() != null) {
                    Snackbar snackbar = Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), ErrorUtils.createMessage(t), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Znova", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getPaymentDetail();
                        }
                    });
                    snackbar.show();
                }
            }
        });
    }

    /**
     * Prices every extra the price list offers for this order as it stands now, then shows them
     * for selection. Checked extras become order items marked as added in the app and are appended
     * to the order. A null extras list counts as empty when pricing.
     */
    private void openAddExtrasDialog() {
        for (PaymentDetailDto.PriceExtra extra : paymentDetailDto.getPriceExtraList() != null ? paymentDetailDto.getPriceExtraList() : Collections.<PaymentDetailDto.PriceExtra>emptyList()) {
            // The extra's own price serves as both fallback and rate, so an operation the
            // calculation cannot price shows the list price.
            extra.setCalculatedPrice(calculatePriceExtraPrice(extra.getOperation(), extra.getPrice(), extra.getPrice(), paymentDetailDto.getPriceJourneyItem().getPrice(), paymentDetailDto.getPriceDrive(), paymentDetailDto.getTime(), paymentDetailDto.getDistance()));
        }
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(context)
                .setCancelable(true)
                .setView(R.layout.add_extras_dialog)
                .setPositiveButton("Pridať",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // price holds the amount just computed, and priceBase keeps the
                                // list rate, so recalculatePriceTotal can derive the item again
                                // after the journey price changes.
                                List<PaymentDetailDto.OrderItem> extras = extrasAdapter.getCheckedItems().stream()
                                        .map(priceExtra -> PaymentDetailDto.OrderItem.builder()
                                                .name(priceExtra.getName())
                                                .type(priceExtra.getType())
                                                .price(priceExtra.getCalculatedPrice())
                                                .operation(priceExtra.getOperation())
                                                .occurenceLimit(priceExtra.getOccurenceLimit())
                                                .priceBase(priceExtra.getPrice())
                                                .editable(priceExtra.isEditable())
                                                .priceExtraId(priceExtra.getId())
                                                .isFromApp(true)
                                                .build()).collect(Collectors.toList());
                                // Appended to the DTO's own list, which is the list finalizeOrder
                                // later sends.
                                paymentDetailDto.getOrderItemList().addAll(extras);
                                adapterOrderItem.notifyDataSetChanged();
                                recalculatePriceTotal();
                            }
                        })
                .setNegativeButton("Zrušiť",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                .setTitle("Príplatky")
                .show();

        // These lookups come after show(), because a dialog built from a layout id has no content
        // views before it is shown.
        TextView tvPriceSum = alertDialog.findViewById(R.id.tvPrice);


        RecyclerView rvExtras = alertDialog.findViewById(R.id.rvExtras);
        // A new adapter replaces the field each time the dialog opens, and the positive button
        // reads the field when clicked, so it sees this dialog's checks.
        extrasAdapter = new ExtrasAdapter(new ArrayList<>(), new ArrayList<>(), new ExtrasAdapter.Listener() {
            @Override
            public void onSumPriceChanged(BigDecimal sum) {
                // Shows the sum of the checked extras as the adapter reports it.
                tvPriceSum.setText(sum.toString());
            }
        }, context);
        rvExtras.setLayoutManager(new LinearLayoutManager(context));
        extrasAdapter.setLocalDataSet(paymentDetailDto.getPriceExtraList(), paymentDetailDto.getOrderItemList());
        rvExtras.setAdapter(extrasAdapter);
    }

    /**
     * Submits the payment after a confirmation sheet. Only POSTPAID requires a chosen account
     * here; without one it shows a snackbar and sends nothing. It returns silently when the
     * fragment is detached.
     */
    private void finalizeOrder() {
        if (context == null) {
            return;
        }

        if (paymentDetailDto.getPaymentType() == PaymentEnum.Type.POSTPAID && paymentDetailDto.getAccount() == null) {
            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), "Vyberte firmu", Snackbar.LENGTH_LONG).show();
            return;
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        // This local shadows the screen's btnConfirm field, which is why the field is reached
        // below through OrderPaymentFragment.this.
        MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the screen's button blocks a second submit while the request runs. The
                // failure paths enable it again.
                OrderPaymentFragment.this.btnConfirm.setEnabled(false);
                loadingView.setVisibility(View.VISIBLE);
                bottomSheetDialog.dismiss();

                // Sends the whole edited DTO with the rating bar's current value as the client
                // rating.
                Call<MessageAwareSimpleResult<UserDto>> call = service.finalizeOrder(FinalizeOrderDto.builder()
                        .paymentDetailDto(paymentDetailDto)
                        .clientRating(ratingBar.getRating()).build());

                call.enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                    @Override
                    public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                        loadingView.setVisibility(View.GONE);

                        // A request counts as failed when the HTTP call fails or the body's status
                        // is FAILED. A successful response is assumed to carry a body.
                        if (!response.isSuccessful() || response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                            if (getActivity() != null) {
                                Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), ErrorUtils.createMessage(response, context), Snackbar.LENGTH_LONG).show();
                            }
                            OrderPaymentFragment.this.btnConfirm.setEnabled(true);
                        } else {
                            if (getActivity() != null)
                                Toast.makeText(context, "Objednávka úspešne ukončená", Toast.LENGTH_LONG).show();
                            // Publishes the updated user to the shared view model. The fragment
                            // does not move on by itself here.
                            userViewModel.setItem(response.body().getData());
                        }

                    }

                    @Override
                    public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                        loadingView.setVisibility(View.GONE);
                        OrderPaymentFragment.this.btnConfirm.setEnabled(true);

                        if (getActivity() != null) {
                            Snackbar.make(((FragmentActivity) context).findViewById(android.R.id.content), ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        bottomSheetDialog.show();

    }

    /**
     * Prices one extra for this order. Time is in seconds and distance in metres, as initViews
     * shows them as minutes and kilometres. A null operation throws in the switch. An
     * unrecognised operation, or a time or distance price without the order's time or distance,
     * keeps priceOrigin unchanged.
     */
    private BigDecimal calculatePriceExtraPrice(PriceExtraEnum.Operation operation, BigDecimal priceOrigin, BigDecimal priceExtra, BigDecimal priceJourney, BigDecimal priceDrive, Integer time, Integer distance) {
        // Switching on a null operation throws a NullPointerException, so every item and extra
        // needs an operation.
        switch (operation) {
            case NONE:
                // NONE yields zero, so such an item adds nothing to the total.
                priceExtra = BigDecimal.ZERO;
                break;
            // ONE_OFF returns the rate itself as the price.
            case ONE_OFF:
                break;
            case PERC_PRICE_DRIVE:
                // The percentage is turned into an exact fraction before multiplying. For
                // example, 15 becomes 0.15, and 0.15 × 12.40 gives 1.86; 12.5 becomes 0.125.
                priceExtra = priceExtra.divide(new BigDecimal(100)).multiply(priceDrive).setScale(2, RoundingMode.HALF_UP);
                break;
            // Percentage of the journey price; for example, 10 with a journey of 20.00 gives 0.10
            // × 20.00 = 2.00. Dividing by 100 always terminates, so divide without a scale cannot
            // throw here.
            case PERC_PRICE_JOURNEY:
                priceExtra = priceExtra.divide(new BigDecimal(100)).multiply(priceJourney).setScale(2, RoundingMode.HALF_UP);
                break;
            case DRIVE_TIME:
                if (time == null) return priceOrigin;
                // The rate is applied per hour: seconds become minutes, and the product is divided
                // by 60. For example, a rate of 12 with 1800 s gives 12 × 30.0 / 60 = 6.00.
                priceExtra = priceExtra.multiply(BigDecimal.valueOf(time / 60.0)).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
                break;
            case DRIVE_DISTANCE:
                if (distance == null) return priceOrigin;
                // The rate is applied per kilometre; for example, 0.50 with 12500 m gives 0.50 ×
                // 12.5 = 6.25. All branches round to two places whatever priceRound says.
                priceExtra = priceExtra.multiply(BigDecimal.valueOf(distance / 1000.0)).setScale(2, RoundingMode.HALF_UP);
                break;
            default:
                return priceOrigin;
        }

        return priceExtra;
    }

    /**
     * Stores the host as the context, sets the activity title and hides the up arrow. The host
     * must be an AppCompatActivity that implements Listener: a different activity fails the cast,
     * and one without Listener throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        ((FragmentActivity) context).setTitle(this.getTitle());
        AppCompatActivity actionBarActivity = (AppCompatActivity) context;
        if (actionBarActivity.getSupportActionBar() != null) {
            actionBarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException("Oooops");
        }
    }

    /**
     * Undoes onAttach: clears the title and shows the up arrow again. This uses context before it
     * is cleared, so the order of these steps matters.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((FragmentActivity) context).setTitle("");

        if (((AppCompatActivity) context).getSupportActionBar() != null) {
            ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listener = null;
        this.context = null;
    }

    /**
     * Handles the two buttons registered in onViewCreated; any other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAddOrderItem:
                openAddExtrasDialog();
                break;
            case R.id.btnConfirm:
                finalizeOrder();
                break;
        }
    }

    /**
     * Contract for the host activity, enforced in onAttach.
     */
    public interface Listener {
        public void reloadOrders();
    }

    /**
     * Used in onAttach as the activity title.
     */
    public String getTitle() {
        return "Vyúčtovanie";
    }

}
