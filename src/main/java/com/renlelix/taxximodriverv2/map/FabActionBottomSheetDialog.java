/*
 * Shows the driver's action menu for breaks, going offline, the current order, street orders and
 * address changes, and sends the matching request to the server. setupScreen reads the UserDto
 * held by the activity-scoped UserViewModel and turns it into the visibility and enabled state of
 * every control. It runs once at construction and again on every change of that item while the
 * dialog is showing. Each action follows the same pattern: set loading to LOADING, dismiss this
 * sheet, and enqueue a Retrofit call. The callback then writes the result back into the view
 * model, shows a snackbar on the activity, and sets loading to NONE or, after some failures,
 * REFRESH_NEED.
 */
package com.renlelix.taxximodriverv2.map;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.component.TranslateArrayAdapter;
import com.renlelix.taxximodriverv2.component.TranslateMaterialSpinner;
import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.WorklogEnum;
import com.renlelix.taxximodriverv2.map.addresschange.AddressChangeDialogFragment;
import com.renlelix.taxximodriverv2.map.streetorder.StreetOrderDialogFragment;
import com.renlelix.taxximodriverv2.model.UserViewModel;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.OrderAbortDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverFinishWorkDto;
import com.renlelix.taxximodriverv2.model.dto.user.RequestWorklogDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.model.dto.user.WorklogRequestApprovalDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.CommonUtils;
import com.renlelix.taxximodriverv2.utils.ErrorUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A bottom sheet whose buttons all share this class as their click listener. onClick dispatches
 * each click by view id to one private action method.
 */
public class FabActionBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener {

    /**
     * Used as the host for every snackbar, because the sheet itself is already dismissed when the
     * network callbacks run.
     */
    private Activity activity;
    /**
     * Only its activity is used, as the lifecycle owner of the observer and as the source of the
     * fragment manager for the full-screen dialogs.
     */
    private Fragment fragment;
    /**
     * The service proxies are created once per dialog from the shared Retrofit instance and reused
     * by every call below.
     */
    private IUserService userService = RetrofitClientInstance.getRetrofitInstance().create(IUserService.class);
    private IOrderService orderService = RetrofitClientInstance.getRetrofitInstance().create(IOrderService.class);
    /**
     * Obtained from the activity's ViewModelStore, so it is the same instance other screens of
     * that activity read. The loading state and the user item set here are therefore seen there
     * too.
     */
    private UserViewModel userViewModel;

    /**
     * These indicators are shown while a request of that type is pending (NEW). The break
     * indicator is also shown while a break is CONFIRMED.
     */
    private LinearProgressIndicator pbBreak;
    private LinearProgressIndicator pbOffline;

    private MaterialButton btnBreakGo;
    private MaterialButton btnBreakRequest;
    private MaterialButton btnBreakCancel;

    private MaterialButton btnOfflineGo;
    private MaterialButton btnOfflineRequest;
    private MaterialButton btnOfflineCancel;

    private MaterialCardView cardOrder;
    private MaterialButton btnAbortOrder;
    private MaterialButton btnReturnOrder;

    private MaterialButton btnStreetOrder;
    private MaterialButton btnAddressChange;
    private MaterialCardView cardStreetOrder;

    private View rootView;
    private View loadingLayout;

    /**
     * The context must implement ViewModelStoreOwner, otherwise the cast below throws
     * ClassCastException. The layout must contain every id looked up here, since listeners are
     * attached immediately.
     */
    public FabActionBottomSheetDialog(Activity context, Fragment fragment) {
        super(context);

        this.activity = context;
        this.fragment = fragment;
        setContentView(R.layout.fab_menu_idle);

        // Scoping to the activity rather than to the fragment lets the values written by the
        // callbacks outlive this dialog.
        userViewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(UserViewModel.class);

        pbBreak = findViewById(R.id.pbBreak);
        pbOffline = findViewById(R.id.pbOffline);

        btnBreakGo = findViewById(R.id.btnBreakGo);
        btnBreakGo.setOnClickListener(this);

        btnBreakRequest = findViewById(R.id.btnBreakRequest);
        btnBreakRequest.setOnClickListener(this);

        btnBreakCancel = findViewById(R.id.btnBreakCancel);
        btnBreakCancel.setOnClickListener(this);

        btnOfflineGo = findViewById(R.id.btnOfflineGo);
        btnOfflineGo.setOnClickListener(this);

        btnOfflineRequest = findViewById(R.id.btnOfflineRequest);
        btnOfflineRequest.setOnClickListener(this);

        btnOfflineCancel = findViewById(R.id.btnOfflineCancel);
        btnOfflineCancel.setOnClickListener(this);

        cardOrder = findViewById(R.id.cardOrder);

        btnAbortOrder = findViewById(R.id.btnAbortOrder);
        btnAbortOrder.setOnClickListener(this);

        btnReturnOrder = findViewById(R.id.btnReturnOrder);
        btnReturnOrder.setOnClickListener(this);

        btnStreetOrder = findViewById(R.id.btnStreetOrder);
        btnStreetOrder.setOnClickListener(this);

        btnAddressChange = findViewById(R.id.btnAddressChange);
        btnAddressChange.setOnClickListener(this);

        cardStreetOrder = findViewById(R.id.cardStreetOrder);

        rootView = findViewById(R.id.view);
        loadingLayout = findViewById(R.id.loading_layout);

        // The observer is tied to the activity's lifecycle and removed when this dialog is
        // dismissed, so a dismissed dialog is not kept up to date.
        Observer<UserDto> userObserver = new Observer<UserDto>() {
            @Override
            public void onChanged(UserDto userDto) {
                setupScreen();
            }
        };
        userViewModel.getItem().observe(fragment.getActivity(), userObserver);
        setOnDismissListener(dialog -> userViewModel.getItem().removeObserver(userObserver));

        // Fills the controls from the current value right away, so the sheet is consistent when
        // first shown.
        setupScreen();
    }

    /**
     * Derives all control states from the current UserDto, which must be non-null. The first entry
     * of the order list is treated as the current order. Later rules only disable controls that
     * earlier rules or setupButtons enabled. For example, with approval on and a confirmed break,
     * the offline buttons end up disabled whatever setupButtons set for them.
     */
    private void setupScreen() {
        UserDto user = userViewModel.getItem().getValue();
        // With no order, the order card is hidden. Otherwise the address-change button is shown
        // only while the current order is WAITING or IN_PROGRESS.
        if (CollectionUtils.isEmpty(user.getOrderList())) {
            cardOrder.setVisibility(View.GONE);
        } else {
            if (user.getOrderList().get(0).getStatus() == OrderEnum.Status.WAITING
                    || user.getOrderList().get(0).getStatus() == OrderEnum.Status.IN_PROGRESS) {
                btnAddressChange.setVisibility(View.VISIBLE);
            } else {
                btnAddressChange.setVisibility(View.GONE);
            }
        }
        // Returning an order that is already IN_PROGRESS is not offered. Nothing in this method
        // turns the button back on.
        if (!CollectionUtils.isEmpty(userViewModel.getItem().getValue().getOrderList()) &&
                userViewModel.getItem().getValue().getOrderList().get(0).getStatus().equals(OrderEnum.Status.IN_PROGRESS)) {
            btnReturnOrder.setEnabled(false);
        }

        // Street orders are offered only when the taxi service allows them and the driver has no
        // order at all.
        if (userViewModel.getItem().getValue().getTaxiservice().getAllowStreetOrder()
                && CollectionUtils.isEmpty(user.getOrderList())) {
            cardStreetOrder.setVisibility(View.VISIBLE);
        } else {
            cardStreetOrder.setVisibility(View.GONE);
        }

        List<WorklogRequestApprovalDto> worklogRequestApprovalList = userViewModel.getItem().getValue().getWorklogRequestApproval();
        UserDto.Taxiservice taxiservice = userViewModel.getItem().getValue().getTaxiservice();

        // Po vypnutom nastaveni pre zadavanie prestavok musim umoznit zaciatok prestavky
        if (taxiservice.getApprovalWorklog()) {

            // Handle Break
            WorklogRequestApprovalDto breakItem = worklogRequestApprovalList.stream()
                    .filter(item -> item.getType().equals(WorklogEnum.Status.ON_BREAK))
                    .findFirst().get();

            // With approval on, the approval list must hold an ON_BREAK entry; findFirst().get()
            // throws NoSuchElementException otherwise. The same holds for OFFLINE below.
            setupButtons(btnBreakGo, btnBreakCancel, btnBreakRequest, pbBreak, WorklogEnum.Status.ON_BREAK, breakItem.getStatus(), taxiservice.getApprovalWorklog());

            // Handle Offline
            WorklogRequestApprovalDto offlineItem = worklogRequestApprovalList.stream()
                    .filter(item -> item.getType().equals(WorklogEnum.Status.OFFLINE))
                    .findFirst().get();

            // Offline uses the same status-to-button mapping as the break. Unlike the break, its
            // Go button stays enabled after approval.
            setupButtons(btnOfflineGo, btnOfflineCancel, btnOfflineRequest, pbOffline, WorklogEnum.Status.OFFLINE, offlineItem.getStatus(), taxiservice.getApprovalWorklog());


            // Do vsetkkeho musim skryt nezelane veci
            if (breakItem.getStatus().equals(WorklogEnum.RequestStatus.NEW) ||
                    breakItem.getStatus().equals(WorklogEnum.RequestStatus.CONFIRMED)) {
                // A pending or confirmed break locks every offline control. For example, break NEW
                // with offline CONFIRMED leaves offline Go disabled even though setupButtons had
                // just enabled it.
                btnOfflineRequest.setEnabled(false);
                btnOfflineGo.setEnabled(false);
                btnOfflineCancel.setEnabled(false);
            }
            if (breakItem.getStatus().equals(WorklogEnum.RequestStatus.CONFIRMED)) {
                // Shows the break indicator while the break is confirmed, overriding the GONE that
                // setupButtons set for CONFIRMED.
                pbBreak.setVisibility(View.VISIBLE);
            }
            if (offlineItem.getStatus().equals(WorklogEnum.RequestStatus.NEW) ||
                    offlineItem.getStatus().equals(WorklogEnum.RequestStatus.CONFIRMED)) {
                // Symmetrically, a pending or confirmed offline request locks every break control.
                btnBreakRequest.setEnabled(false);
                btnBreakGo.setEnabled(false);
                btnBreakCancel.setEnabled(false);
            }

        } else {
            // Without approval there is nothing to request or cancel, so only the direct Go
            // buttons are enabled.
            btnBreakRequest.setEnabled(false);
            btnBreakGo.setEnabled(true);
            btnBreakCancel.setEnabled(false);

            btnOfflineRequest.setEnabled(false);
            btnOfflineGo.setEnabled(true);
            btnOfflineCancel.setEnabled(false);

            if (!CollectionUtils.isEmpty(userViewModel.getItem().getValue().getOrderList())) {
                // While any order exists, neither a break nor going offline can be started
                // directly.
                btnOfflineGo.setEnabled(false);
                btnBreakGo.setEnabled(false);
            }
        }
    }

    /**
     * Maps one approval status to the button states: DECLINED allows a new request, NEW shows
     * progress and allows cancelling, and CONFIRMED allows Go. Any other status leaves the buttons
     * as they were.
     */
    private void setupButtons(MaterialButton btnGo, MaterialButton btnCancel, MaterialButton btnRequest, LinearProgressIndicator pb,
                             WorklogEnum.Status type, WorklogEnum.RequestStatus status, boolean approvalWorklog) {
        switch (status) {
            case DECLINED:
                pb.setVisibility(View.GONE);
                btnRequest.setEnabled(true);
                btnGo.setEnabled(false);
                btnCancel.setEnabled(false);
                break;
            case NEW:
                pb.setVisibility(View.VISIBLE);
                btnRequest.setEnabled(false);
                btnGo.setEnabled(false);
                btnCancel.setEnabled(true);
                break;
            case CONFIRMED:
                pb.setVisibility(View.GONE);
                btnRequest.setEnabled(false);
                btnGo.setEnabled(true);
                btnCancel.setEnabled(false);
                break;
            default:
        }

        // With approval on, the break Go button is disabled for every status. A confirmed break
        // therefore shows only its indicator, while a confirmed offline request enables its Go.
        if (approvalWorklog && type.equals(WorklogEnum.Status.ON_BREAK)) {
            btnGo.setEnabled(false);
        }
    }

    /**
     * Asks the server for approval of a break or of going offline. The sheet is dismissed before
     * the request is sent, so the callback only touches the view model and the activity.
     */
    private void callWorklogRequest(WorklogEnum.Status type) {
        userViewModel.setLoading(LoadingEnum.LOADING);
        dismiss();

        RequestWorklogDto worklogDto = RequestWorklogDto.builder()
                .type(type)
                .build();

        userService.requestWorklog(worklogDto).enqueue(new Callback<MessageAwareSimpleResult<List<WorklogRequestApprovalDto>>>() {
            @Override
            public void onResponse(Call<MessageAwareSimpleResult<List<WorklogRequestApprovalDto>>> call, Response<MessageAwareSimpleResult<List<WorklogRequestApprovalDto>>> response) {
                userViewModel.setLoading(LoadingEnum.NONE);
                // Success needs both an HTTP success code and a body status other than FAILED. Any
                // other response only shows a generic error snackbar.
                if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                    // Replaces the approval list inside the existing UserDto object. This does not
                    // call setValue, so observers are not notified by this line.
                    userViewModel.getItem().getValue().setWorklogRequestApproval(response.body().getData());

                    // Any exception from showing the success snackbar is ignored. The list above
                    // has already been stored by then.
                    try {
                        CommonUtils.snackBarSuccess(activity, "Počkajte na schválenie", Snackbar.LENGTH_LONG).show();
                    } catch (Exception ex) {}

                } else {
                    CommonUtils.snackBarError(activity, "Oooops. Skúste neskôr", Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<MessageAwareSimpleResult<List<WorklogRequestApprovalDto>>> call, Throwable t) {
                // Transport failures show a message built from the throwable. Loading becomes
                // REFRESH_NEED only when ErrorUtils judges that the data must be reloaded.
                CommonUtils.snackBarError(activity, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();

                if(ErrorUtils.isRefreshNeed(t)) {
                    userViewModel.setLoading(LoadingEnum.REFRESH_NEED);
                } else {
                    userViewModel.setLoading(LoadingEnum.NONE);
                }
            }
        });
    }

    /**
     * Starts a break directly. The server answers with the whole updated UserDto.
     */
    private void callGoBreak() {
        userViewModel.setLoading(LoadingEnum.LOADING);
        dismiss();

        userService.goBreak()
                .enqueue(new Callback<UserDto>() {
            @Override
            public void onResponse(Call<UserDto> call, Response<UserDto> response) {
                userViewModel.setLoading(LoadingEnum.NONE);
                // On a non-success code the stored user is left untouched and only an error
                // snackbar is shown.
                if (!response.isSuccessful()) {
                    CommonUtils.snackBarError(activity, "Oooops. Skúste neskôr", Snackbar.LENGTH_LONG).show();
                    return;
                }

                // setItem publishes the new user, so every observer, including the screen state,
                // is refreshed.
                userViewModel.setItem(response.body());
                try {
                    CommonUtils.snackBarSuccess(activity, "Na prestávke", Snackbar.LENGTH_LONG).show();
                } catch (Exception ex) {}
            }

            @Override
            public void onFailure(Call<UserDto> call, Throwable t) {
                CommonUtils.snackBarError(activity, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();

                if(ErrorUtils.isRefreshNeed(t)) {
                    userViewModel.setLoading(LoadingEnum.REFRESH_NEED);
                } else {
                    userViewModel.setLoading(LoadingEnum.NONE);
                }
            }
        });
    }

    /**
     * Going offline ends the shift. A second sheet collects the vehicle mileage and an optional
     * note first, and this menu stays open until the driver confirms.
     */
    private void callFinishWorklog() {
        BottomSheetDialog bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(R.layout.bottom_dialog_start_work);
        bsd.setCancelable(false);
        bsd.setCanceledOnTouchOutside(true);

        // The start-work layout is reused, so it must provide these three ids.
        MaterialButton btnConfirm = bsd.findViewById(R.id.btnConfirm);
        TextInputEditText etVehicleMileages = bsd.findViewById(R.id.etVehicleMileages);
        TextInputEditText etNote = bsd.findViewById(R.id.etNote);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A mileage that is not a number keeps the sheet open with a prompt.
                if (!CommonUtils.checkMileages(etVehicleMileages, view)) {
                    return;
                }
                // Loading is set before both sheets close, so the host can show progress for the
                // whole round trip.
                userViewModel.setLoading(LoadingEnum.LOADING);
                bsd.dismiss();
                dismiss();

                // An empty mileage field sends null. Otherwise the text parses as a Java double,
                // e.g. "152340" becomes 152340.0.
                userService.finishWork(DriverFinishWorkDto.builder()
                        .mileages(TextUtils.isEmpty(etVehicleMileages.getText()) ? null : Double.parseDouble(etVehicleMileages.getText().toString()))
                        .note(!TextUtils.isEmpty(etNote.getText()) ? etNote.getText().toString() : null)
                        .build())
                        .enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                            @Override
                            public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                                userViewModel.setLoading(LoadingEnum.NONE);
                                // On success the returned user replaces the stored one. Otherwise
                                // the error text is taken from the response body through
                                // ErrorUtils.
                                if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                    userViewModel.setItem(response.body().getData());
                                    Snackbar.make(activity.findViewById(android.R.id.content), "Zmena ukončená", Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(activity.findViewById(android.R.id.content), ErrorUtils.createMessage(response, activity), Snackbar.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                                CommonUtils.snackBarError(activity, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();

                                if(ErrorUtils.isRefreshNeed(t)) {
                                    userViewModel.setLoading(LoadingEnum.REFRESH_NEED);
                                } else {
                                    userViewModel.setLoading(LoadingEnum.NONE);
                                }
                            }
                        });
            }
        });

        // Only the confirm button sends the request. Closing this sheet any other way sends
        // nothing.
        bsd.show();
    }

    /**
     * Withdraws a pending break or offline request. The answer is a bare list rather than a
     * MessageAwareSimpleResult, so only the HTTP code decides success.
     */
    private void callCancelWorklogRequest(WorklogEnum.Status type) {
        userViewModel.setLoading(LoadingEnum.LOADING);
        dismiss();

        RequestWorklogDto worklogDto = RequestWorklogDto.builder()
                .type(type)
                .build();

        userService.cancelRequestWorklog(worklogDto).enqueue(new Callback<List<WorklogRequestApprovalDto>>() {
            @Override
            public void onResponse(Call<List<WorklogRequestApprovalDto>> call, Response<List<WorklogRequestApprovalDto>> response) {
                userViewModel.setLoading(LoadingEnum.NONE);

                if (!response.isSuccessful()) {
                    CommonUtils.snackBarError(activity, "Oooops. Skúste neskôr", Snackbar.LENGTH_LONG).show();
                    return;
                }

                // As in callWorklogRequest, the approval list is swapped in place on the current
                // UserDto.
                userViewModel.getItem().getValue().setWorklogRequestApproval(response.body());
                try {
                    CommonUtils.snackBarSuccess(activity, "Žiadosť zrušená", Snackbar.LENGTH_LONG).show();
                } catch (Exception ex) {}
            }

            @Override
            public void onFailure(Call<List<WorklogRequestApprovalDto>> call, Throwable t) {
                CommonUtils.snackBarError(activity, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();

                if(ErrorUtils.isRefreshNeed(t)) {
                    userViewModel.setLoading(LoadingEnum.REFRESH_NEED);
                } else {
                    userViewModel.setLoading(LoadingEnum.NONE);
                }
            }
        });
    }

    /**
     * Confirms aborting (returnOrder false) or returning (true) the current order. The flag is
     * passed straight to the service and also picks the button label and the success message.
     */
    private void confirmAbortOrder(boolean returnOrder) {
        BottomSheetDialog bsd = new BottomSheetDialog(activity);
        bsd.setContentView(R.layout.bottom_dialog_confirm_abort_order);
        bsd.setCancelable(false);
        bsd.setCanceledOnTouchOutside(true);

        TextInputEditText etAbortNote = bsd.findViewById(R.id.etAbortNote);
        TranslateMaterialSpinner spinAbortReason = bsd.findViewById(R.id.spinAbortReason);

        // The reasons are copied into a mutable list, and a null is put at index 0 as a
        // placeholder. Selecting index 0 thus starts the spinner with no reason chosen.
        List<OrderEnum.AbortReason> abortReasonList = Arrays.stream(OrderEnum.AbortReason.values()).collect(Collectors.toList());
        abortReasonList.add(0, null);

        spinAbortReason.setAdapter(new TranslateArrayAdapter<>(activity, abortReasonList));
        spinAbortReason.setSelection(0);

        MaterialButton btnAbort = bsd.findViewById(R.id.btnAbort);

        if (returnOrder) {
            btnAbort.setText("Vrátiť");
        }

        btnAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The placeholder null blocks the request. The driver must pick a real reason, for
                // example position 1 or later, before anything is sent.
                if (spinAbortReason.getSelectedItem() == null) {
                    Snackbar.make(view, "Vyberte dôvod", Snackbar.LENGTH_LONG).show();
                    return;
                }
                userViewModel.setLoading(LoadingEnum.LOADING);
                dismiss();
                bsd.dismiss();

                // The order id comes from the first order in the list. The abort and return
                // buttons sit in the order card, which is hidden when the list is empty.
                orderService.abortOrder(returnOrder,
                        OrderAbortDto.builder()
                        .orderId(userViewModel.getItem().getValue().getOrderList().get(0).getId())
                        .abortNote(etAbortNote.getText().toString())
                        .abortedReason((OrderEnum.AbortReason) spinAbortReason.getSelectedItem())
                        .build())
                        .enqueue(new Callback<MessageAwareSimpleResult<UserDto>>() {
                    @Override
                    public void onResponse(Call<MessageAwareSimpleResult<UserDto>> call, Response<MessageAwareSimpleResult<UserDto>> response) {
                        userViewModel.setLoading(LoadingEnum.NONE);
                        if (response.isSuccessful() && !response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                            // A successful answer carries the full updated user, which replaces
                            // the stored one and triggers the observers.
                            userViewModel.setItem(response.body().getData());
                            if (returnOrder) {
                                CommonUtils.snackBarSuccess(activity, "Objednávka vrátená", Snackbar.LENGTH_LONG).show();
                            } else {
                                CommonUtils.snackBarSuccess(activity, "Objednávka zrušená", Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            CommonUtils.snackBarError(activity, ErrorUtils.createMessage(response, activity), Snackbar.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageAwareSimpleResult<UserDto>> call, Throwable t) {
                        CommonUtils.snackBarError(activity, ErrorUtils.createMessage(t), Snackbar.LENGTH_LONG).show();

                        if(ErrorUtils.isRefreshNeed(t)) {
                            userViewModel.setLoading(LoadingEnum.REFRESH_NEED);
                        } else {
                            userViewModel.setLoading(LoadingEnum.NONE);
                        }
                    }
                });
            }
        });

        bsd.show();
    }

    /**
     * Closes the menu and adds the street-order screen over the activity's content view. Because
     * it is on the back stack, Back removes it.
     */
    private void streetOrderDialog() {
        dismiss();
        StreetOrderDialogFragment dialogFragment = StreetOrderDialogFragment.newInstance(StreetOrderDialogFragment.StreetOrderScreenType.DEFAULT);
        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, dialogFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same presentation as the street-order screen, but for changing the current order's address.
     */
    private void addressChangeDialog() {
        dismiss();
        AddressChangeDialogFragment dialogFragment = new AddressChangeDialogFragment();
        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, dialogFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Dispatches on the id of the clicked button. Exactly the ten buttons wired in the constructor
     * reach this method.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBreakGo:
                callGoBreak();
                break;
            case R.id.btnBreakRequest:
                callWorklogRequest(WorklogEnum.Status.ON_BREAK);
                break;
            case R.id.btnOfflineGo:
                // Offline Go does not call the server directly. It first opens the mileage and
                // note sheet.
                callFinishWorklog();
                break;
            case R.id.btnOfflineRequest:
                callWorklogRequest(WorklogEnum.Status.OFFLINE);
                break;
            case R.id.btnBreakCancel:
                callCancelWorklogRequest(WorklogEnum.Status.ON_BREAK);
                break;
            case R.id.btnOfflineCancel:
                callCancelWorklogRequest(WorklogEnum.Status.OFFLINE);
                break;
            case R.id.btnAbortOrder:
                confirmAbortOrder(false);
                break;
            case R.id.btnReturnOrder:
                confirmAbortOrder(true);
                break;
            case R.id.btnStreetOrder:
                streetOrderDialog();
                break;
            case R.id.btnAddressChange:
                addressChangeDialog();
                break;
        }
    }
}
