/*
 * Static helpers for the driver's order screens. setupSupportBtn uses the order's source and the
 * service's phone setting to make the support button open a chat tab, open the phone dialer, or
 * ask orderService for a PBX call after confirmation. checkNearWaypoint shows a sheet when the
 * driver is within 100 m of the next stop, and confirming it presses the existing next-step
 * button. The remaining methods validate mileage input, send the loading state as a local
 * broadcast, find order-type chip colours by resource name with a fallback, and build red error or
 * green success snackbars that the caller still has to show.
 */
package com.renlelix.taxximodriverv2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.renlelix.taxximodriverv2.MainActivity;
import com.renlelix.taxximodriverv2.MyApplication;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.chat.ChatFragment;
import com.renlelix.taxximodriverv2.enums.BroadcastTypeEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;

import java.util.Comparator;
import java.util.EnumSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommonUtils {
    /**
     * Sets the text, icon and click action of btnSupport. Each call creates fresh listeners and a
     * fresh throttle timestamp, so calling it again for another order replaces the earlier
     * behaviour. The chat branches cast context to MainActivity.
     */
    public static void setupSupportBtn(MaterialButton btnSupport, AppCompatActivity context, OrderDetailDto order, IOrderService orderService) {
        // A one-element array lets the anonymous listeners below update the last PBX call time,
        // which a captured local variable could not. With 0, the first tap gets through, since
        // elapsedRealtime counts from boot.
        final long[] mLastClickCallTime = {0};
        TaxiserviceSettingsEnum.ShowDriverPhoneButton showDriverPhoneButton = order.getShowDriverPhoneButton();
        // Orders placed from the customer or brand apps open the current-order chat tab.
        if (EnumSet.of(OrderEnum.Source.CUSTOMER_ANDROID, OrderEnum.Source.CUSTOMER_IOS, OrderEnum.Source.BRAND_ANDROID, OrderEnum.Source.BRAND_IOS).contains(order.getSource())) {
            btnSupport.setText("Chat");
            btnSupport.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_message_24, 0, 0, 0);
            btnSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)context).openChatOrderTab(ChatFragment.TabType.ACTUAL_ORDER);
                }
            });
        } else if (EnumSet.of(OrderEnum.Source.DISPATCH_TAXXIMO, OrderEnum.Source.DISPATCH_TAXISERVICE, OrderEnum.Source.DISPATCH_BROKER, OrderEnum.Source.DRIVER_ANDROID).contains(order.getSource())) {
            // For dispatch and driver-created orders, the service setting decides whether the
            // customer can be phoned. Both phone branches also need a non-empty client phone;
            // otherwise the dispatch chat below is used.
            if ((showDriverPhoneButton.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.CUSTOMER_DISPATCH) || showDriverPhoneButton.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.CUSTOMER)) && !TextUtils.isEmpty(order.getClientPhone())) {
                btnSupport.setText("Zákazník");
                btnSupport.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_phone_enabled_24, 0, 0, 0);
                btnSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri number = Uri.parse("tel:" + order.getClientPhone());
                        // ACTION_DIAL only opens the dialer with the number filled in, so the
                        // driver still places the call and no call permission is needed.
                        Intent callintent = new Intent(Intent.ACTION_DIAL).setData(number);
                        context.startActivity(callintent);
                    }
                });
            } else if ((showDriverPhoneButton.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.PBX) || showDriverPhoneButton.equals(TaxiserviceSettingsEnum.ShowDriverPhoneButton.PBX_DISPATCH)) && !TextUtils.isEmpty(order.getClientPhone())){
                // In the PBX modes the customer number is never dialled here. A confirmation sheet
                // asks the server to start the call for this order id, and a repeat within 15 s is
                // refused.
                btnSupport.setText("Zákazník");
                btnSupport.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_phone_forwarded_24, 0, 0, 0);
                btnSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: a call confirmed at elapsedRealtime 100000 ms makes a tap at
                        // 110000 ms show the wait message (10000 < 15000), while a tap at 116000
                        // ms opens the sheet again.
                        if (SystemClock.elapsedRealtime() - mLastClickCallTime[0] < 15000) {
                            Snackbar.make(context.findViewById(android.R.id.content), "Počkajte 15s a skúste znova", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        if(context == null) return;
                        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                        bottomSheetDialog.setContentView(R.layout.bottom_dialog_confirm_simple);
                        bottomSheetDialog.setCancelable(false);
                        bottomSheetDialog.setCanceledOnTouchOutside(true);
                        final MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
                        btnConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The timestamp is set on confirm, not on the first tap, so
                                // opening and closing the sheet does not start the 15 s wait.
                                mLastClickCallTime[0] = SystemClock.elapsedRealtime();
                                bottomSheetDialog.dismiss();
                                // The request runs asynchronously, and Retrofit on Android
                                // delivers these callbacks on the main thread, where the snackbars
                                // are shown.
                                orderService.createPbxCall(order.getId()).enqueue(new Callback<MessageAwareSimpleResult<Void>>() {
                                    @Override
                                     public void onResponse(Call<MessageAwareSimpleResult<Void>> call, Response<MessageAwareSimpleResult<Void>> response) {
                                        // The success check comes first, so body() is read only
                                        // for a 2xx response. A 2xx whose status is FAILED is
                                        // reported through ErrorUtils, which prefers the server's
                                        // own message.
                                        if (!response.isSuccessful() || response.body().getStatus().equals(MessageAwareSimpleResult.Status.FAILED)) {
                                            Snackbar.make(context.findViewById(android.R.id.content), ErrorUtils.createMessage(response, context), Snackbar.LENGTH_LONG).show();
                                        } else {
                                            Snackbar.make(context.findViewById(android.R.id.content), "Hovor sa uskutočňuje", Snackbar.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<MessageAwareSimpleResult<Void>> call, Throwable t) {
                                        // Runs on network or conversion failure, before any
                                        // response; the throttle timestamp stays set.
                                        Snackbar.make(context.findViewById(android.R.id.content), "Hovor nebude uskutočnený",
                                                Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                        bottomSheetDialog.show();
                    }
                });

            } else {
                // Any other phone setting, or a missing client phone, falls back to the dispatch
                // chat tab.
                btnSupport.setText("Chat");
                btnSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)context).openChatOrderTab(ChatFragment.TabType.DISPATCH);
                    }
                });
            }
        } else {
            // Sources that are in neither set also open the dispatch chat.
            btnSupport.setText("Chat");
            btnSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)context).openChatOrderTab(ChatFragment.TabType.DISPATCH);
                }
            });

        }
    }

    /**
     * Meant for each location update of the current order. It finds the next waypoint and, if the
     * driver is within 100 m and has not yet been prompted for it, shows a sheet whose confirm
     * presses btnNext. A null location does nothing.
     */
    public static void checkNearWaypoint(Location lastLocation, OrderDetailDto order, Context context, MaterialButton btnNext) {
        if(lastLocation == null) return;
        WaypointDto nextWaypoint = null;
        if(order.getStatus() == OrderEnum.Status.ACCEPTED) {
            // An accepted order is heading to pickup, so the target is the first BOARD waypoint in
            // list order, whatever its status.
            nextWaypoint = order.getWaypointList().stream().filter(waypoint -> waypoint.getType() == WaypointEnum.TypeEnum.BOARD).findFirst().orElse(null);
        } else if(order.getStatus() == OrderEnum.Status.IN_PROGRESS) {
            // During the ride the target is the ACTIVE waypoint with the lowest ordering; sorting
            // stops the list order from picking a later stop. Other statuses leave nextWaypoint
            // null, and nothing is shown.
            nextWaypoint = order.getWaypointList().stream().sorted(Comparator.comparing(WaypointDto::getOrdering)).filter(waypoint -> waypoint.getStatus().equals(WaypointEnum.StatusEnum.ACTIVE)).findFirst().orElse(null);
        }
        if(nextWaypoint != null && !nextWaypoint.isNearPopup()) {
            //in radius 100m
            if(GeocodingUtils.calculateDistanceToCoords(
                    lastLocation.getLatitude(), lastLocation.getLongitude(), nextWaypoint.getLatitude(), nextWaypoint.getLongitude()) > 100) {
                // The distance is in metres. For example, 120 m returns here and the next update
                // tries again, while 80 m goes on to the sheet.
                return;
            }
            // The waypoint is marked before the sheet is shown, so later location updates do not
            // stack more sheets for it. The flag lives on this WaypointDto instance.
            nextWaypoint.setNearPopup(true);
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
            bottomSheetDialog.setContentView(R.layout.bottom_dialog_near_waypoint);
            bottomSheetDialog.setCancelable(true);
            bottomSheetDialog.setCanceledOnTouchOutside(true);
            MaterialButton btnConfirm = bottomSheetDialog.findViewById(R.id.btnConfirm);
            TextView tvAddress = bottomSheetDialog.findViewById(R.id.tvAddress);
            tvAddress.setText(nextWaypoint.getAddress());
            // The label follows the waypoint type: end ride for DESTINATION, arrived for BOARD,
            // and passing through for any other type.
            if(nextWaypoint.getType().equals(WaypointEnum.TypeEnum.DESTINATION)) {
                btnConfirm.setText("Ukončiť jazdu");
            } else if(nextWaypoint.getType().equals(WaypointEnum.TypeEnum.BOARD)) {
                btnConfirm.setText("Som na mieste");
            } else {
                btnConfirm.setText("Prejazd bodom");
            }
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reuses btnNext's own click handler, so confirming here takes the same step
                    // as pressing that button.
                    btnNext.performClick();
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetDialog.show();
        }
    }

    /**
     * Whether the mileage field of the start- and finish-work sheets is empty or holds a number.
     * Other text, such as "152400,5", shows a prompt at the view and gives false.
     */
    public static boolean checkMileages(TextView etVehicleMileages, View view) {
        try {
            if (!TextUtils.isEmpty(etVehicleMileages.getText())) {
                // Only validates; the parsed value is discarded. Double.parseDouble trims
                // surrounding whitespace and accepts forms such as "152400.5" or "1e5".
                Double.parseDouble(etVehicleMileages.getText().toString());
            }
            return true;
        } catch (NumberFormatException e) {
            Snackbar.make(view, "Zadajte stav tachometra číslom", Snackbar.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Posts an app-local broadcast whose action is the BROADCAST_SHOW_LOADING name, carrying the
     * boolean in the extra "show". The application context is used, so no view or activity is
     * needed.
     */
    public static void showLoading(boolean isShow) {
        //send broadcast event about loading state
        Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_SHOW_LOADING.name());
        intent.putExtra("show", isShow);
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Looks up the colour resource order_type_bg_ plus the lower-cased type name, so each
     * OrderEnum.Type needs a matching colour; a constant named PREORDER would need
     * order_type_bg_preorder. getIdentifier gives 0 when no such resource exists,
     * ContextCompat.getColor then throws, and the instant colour is returned.
     */
    public static int getOrderTypeChipBgColor(Context context, OrderEnum.Type typeEnum) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        try {
            int color = resources.getIdentifier("order_type_bg_" + typeEnum.name().toLowerCase(), "color", packageName);
            return ContextCompat.getColor(context, color);
        } catch (Exception ex) {
            return ContextCompat.getColor(context, R.color.order_type_bg_instant);
        }
    }

    /**
     * The same lookup with the order_type_text_ prefix, falling back to the instant text colour.
     */
    public static int getOrderTypeChipTextColor(Context context, OrderEnum.Type typeEnum) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        try {
            int color = resources.getIdentifier("order_type_text_" + typeEnum.name().toLowerCase(), "color", packageName);
            return ContextCompat.getColor(context, color);
        } catch (Exception ex) {
            return ContextCompat.getColor(context, R.color.order_type_text_instant);
        }
    }

    /**
     * Returns the snackbar without showing it, so callers can adjust it and must call show()
     * themselves. It is anchored on the activity's content view, with white text on a dark red
     * tint.
     */
    public static Snackbar snackBarError(Activity activity, String mess, int duration) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), mess, duration);
        snackbar.setTextColor(Color.WHITE)
                .setBackgroundTint(ContextCompat.getColor(activity, android.R.color.holo_red_dark));

        // snackbar_text is the Material message TextView. The icon goes at its start with 24 px
        // padding and a white tint to match the text.
        TextView textview = snackbar.getView().findViewById(R.id.snackbar_text);
        textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_error_24, 0, 0, 0);
        textview.setCompoundDrawablePadding(24);
        textview.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));

        return snackbar;
    }

    /**
     * Same styling, anchored on the given view; context is used only to resolve the tint colour.
     */
    public static Snackbar snackBarError(View v, Context context, String mess, int duration) {
        Snackbar snackbar = Snackbar.make(v, mess, duration);
        snackbar.setTextColor(Color.WHITE)
                .setBackgroundTint(ContextCompat.getColor(context, android.R.color.holo_red_dark));

        TextView textview = snackbar.getView().findViewById(R.id.snackbar_text);
        textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_error_24, 0, 0, 0);
        textview.setCompoundDrawablePadding(24);
        textview.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));

        return snackbar;
    }

    /**
     * The success counterpart, with a dark green tint and a check-circle icon; otherwise it is
     * built like snackBarError.
     */
    public static Snackbar snackBarSuccess(Activity activity, String mess, int duration) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), mess, duration);
        snackbar.setTextColor(Color.WHITE)
                .setBackgroundTint(ContextCompat.getColor(activity, android.R.color.holo_green_dark));

        TextView textview = snackbar.getView().findViewById(R.id.snackbar_text);
        textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_check_circle_24, 0, 0, 0);
        textview.setCompoundDrawablePadding(24);
        textview.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));

        return snackbar;
    }

    /**
     * The view-anchored success variant; calling show() is left to the caller.
     */
    public static Snackbar snackBarSuccess(View v, Context context, String mess, int duration) {
        Snackbar snackbar = Snackbar.make(v, mess, duration);
        snackbar.setTextColor(Color.WHITE)
                .setBackgroundTint(ContextCompat.getColor(context, android.R.color.holo_green_dark));

        TextView textview = snackbar.getView().findViewById(R.id.snackbar_text);
        textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_check_circle_24, 0, 0, 0);
        textview.setCompoundDrawablePadding(24);
        textview.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));

        return snackbar;
    }
}
