/*
 * Checks the payment screen that MainActivity shows in place of the map while the driver's order
 * is finished. Each test drives an order to its end with finishedOrder and gets MainActivity's
 * start intent from SplashActivity with mainIntent. It launches that intent and waits with
 * paymentScreen until the server's payment has loaded. The first test edits extras, prices and the
 * payment type on screen, then checks the charged order on the server. The second loads the
 * payment with the stub server stopped and retries from the snackbar.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.map.payment.OrderPaymentFragment;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.PaymentDetailDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.tiper.MaterialSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Job 26: the payment screen that a finished order opens: the server's price, extras, price
 * edits, payment type and account, the client's rating, and the charge.
 */
public class PaymentTest extends AppTestBase {

    /**
     * Job 26: extras are added and removed, the journey price is edited (a percentage extra
     * follows it; a cleared price is kept), the order is charged, less the client's discount, to
     * a client's account with a rating; an account of another payment type is dropped.
     */
    @Test
    public void finishedOrderIsCharged() {
        UUID orderId = finishedOrder();
        // Set before the payment is read, so both the screen and the later charge include the
        // discount.
        Dispatcher.setDiscount(EMAIL, orderId, new BigDecimal("2"));
        PaymentDetailDto server = call(api(IOrderService.class).getOrderPayment(orderId));
        MainActivity main = launch(MainActivity.class, mainIntent());
        View screen = paymentScreen(main);
        // The server gives metres and the screen shows kilometres with one decimal in US format,
        // so 5400 would show as 5.4.
        assertEquals(String.format(Locale.US, "%.1f", server.getDistance() / 1000.0), text(screen, R.id.etDistance));
        assertEquals(server.getPriceJourneyItem().getPrice().toString(), text(screen, R.id.etPriceDrive));
        assertEquals("0.00", text(screen, R.id.etPriceWaiting));
        assertEquals("2.00", text(screen, R.id.etPriceDiscount));
        RecyclerView items = screen.findViewById(R.id.rvOrderItem);
        assertEquals("Objednávkový poplatok", text(row(items, 0), R.id.tvName));
        // The order fee, the first item, has its remove button hidden.
        assertEquals(View.GONE, row(items, 0).findViewById(R.id.fabRemoveItem).getVisibility());

        // the payment hides the up button; a screen opened over it shows it
        assertFalse(upShown(main));
        click(main, R.id.menu_settings);
        waitFor("the settings over the payment", () -> center(main) instanceof SettingsFragment);
        assertTrue(upShown(main));
        main.onBackPressed();
        waitFor("the payment again", () -> center(main) instanceof OrderPaymentFragment);
        assertFalse(upShown(main));

        // extras: the automatic fee is at its limit; luggage and the night surcharge are added
        screen.findViewById(R.id.fabAddOrderItem).performClick();
        AlertDialog extrasDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView extras = extrasDialog.findViewById(R.id.rvExtras);
        // Extras row 1 is luggage, whose price 1.0 shows once picked; row 3 is the night
        // surcharge. Confirming gives three items: fee, luggage, surcharge.
        assertFalse(row(extras, 0).findViewById(R.id.cv).isEnabled());
        row(extras, 1).findViewById(R.id.cv).performClick();
        assertEquals("1.0", text(extrasDialog.getWindow().getDecorView(), R.id.tvPrice));
        row(extras, 3).findViewById(R.id.cv).performClick();
        extrasDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the dialog's click left pending, before the item count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("three items", () -> items.getAdapter().getItemCount() == 3);

        // the journey price is edited and rounded; the night surcharge is 10 % of it
        screen.findViewById(R.id.etPriceDrive).performClick();
        AlertDialog priceDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) priceDialog.findViewById(R.id.etPrice)).setText("12.345");
        priceDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 12.345 rounds half up to 12.35, where half-even would give 12.34; 10 % of it, 1.235,
        // shows as 1.24; removing the luggage's 1.00 later takes the 13.09 total to 12.09.
        assertEquals("12.35", text(screen, R.id.etPriceDrive));
        assertEquals("Nočný príplatok", text(row(items, 2), R.id.tvName));
        assertEquals("1.24", text(row(items, 2), R.id.tvPrice));
        assertEquals("13.09", text(screen, R.id.etPrice));
        // Each price is confirmed empty, and its field keeps the previous text instead of becoming
        // blank or zero.
        for (int price : new int[] {R.id.etPriceDrive, R.id.etPriceWaiting}) {
            String before = text(screen, price);
            screen.findViewById(price).performClick();
            AlertDialog cleared = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) cleared.findViewById(R.id.etPrice)).setText("");
            cleared.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(before, text(screen, price));
        }
        row(items, 1).findViewById(R.id.fabRemoveItem).performClick();
        waitFor("the luggage removed", () -> items.getAdapter().getItemCount() == 2);
        assertEquals("12.09", text(screen, R.id.etPrice));

        // post-paid needs one of the client accounts
        MaterialSpinner type = screen.findViewById(R.id.spinPaymentType);
        MaterialSpinner account = screen.findViewById(R.id.spinAccount);
        // CASH is the starting type and takes no account, so the account spinner is disabled.
        assertEquals("CASH", type.getEditText().getText().toString());
        assertFalse(account.isEnabled());
        // Indexes come from the server's payment option list, so the selections follow its order;
        // INVOICE lists a company that POSTPAID does not.
        type.setSelection(server.getPaymentOptionList().indexOf(PaymentEnum.Type.INVOICE));
        assertEquals("Broker Beta a.s.", account.getAdapter().getItem(0).toString());
        type.setSelection(server.getPaymentOptionList().indexOf(PaymentEnum.Type.POSTPAID));
        assertTrue(account.isEnabled());
        // Confirming post-paid with no account chosen only shows the prompt; POSTPAID offers a
        // single account.
        screen.findViewById(R.id.btnConfirm).performClick();
        waitFor("the prompt for an account", () -> "Vyberte firmu".equals(snackbarText(main)));
        assertEquals(1, account.getAdapter().getCount());
        account.setSelection(0);
        assertEquals("Firma Alfa s.r.o.", account.getEditText().getText().toString());
        // Switching to INVOICE and back drops the chosen account, so the next confirm prompts
        // again.
        type.setSelection(server.getPaymentOptionList().indexOf(PaymentEnum.Type.INVOICE));
        type.setSelection(server.getPaymentOptionList().indexOf(PaymentEnum.Type.POSTPAID));
        // Lets the first prompt's snackbar go, so the next wait can only match a new one.
        snackbarGone(main.getWindow());
        screen.findViewById(R.id.btnConfirm).performClick();
        waitFor("the prompt for an account again", () -> "Vyberte firmu".equals(snackbarText(main)));
        account.setSelection(0);
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);

        // With everything set, confirm opens a new confirmation dialog, told apart from the
        // earlier one by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btnConfirm).performClick();
        assertTrue(before != ShadowDialog.getLatestDialog());
        clickInDialog(R.id.btnConfirm);
        waitFor("the map again", () -> center(main) instanceof MapFragment);
        // After the charge the confirm button stays disabled, the map returns with a toast, and
        // the server holds the order CHARGED with POSTPAID, rating 4 and total 12.09.
        assertFalse(screen.findViewById(R.id.btnConfirm).isEnabled());
        assertEquals("Objednávka úspešne ukončená", ShadowToast.getTextOfLatestToast());
        OrderHistoryDetailDto charged = call(api(IOrderService.class).getOrderHistoryDetail(orderId));
        assertEquals(OrderEnum.Status.CHARGED, charged.getStatus());
        assertEquals(PaymentEnum.Type.POSTPAID, charged.getPaymentType());
        assertEquals(Short.valueOf((short) 4), charged.getClientRate());
        assertEquals(new BigDecimal("12.09"), charged.getFinalPriceTotal());
        assertTrue(call(api(IOrderService.class).getActualOrder()).isEmpty());
    }

    /** Job 26: when the payment cannot be loaded, the snackbar's "Znova" loads it again. */
    @Test
    public void paymentLoadIsRetried() {
        finishedOrder();
        Intent start = mainIntent();
        // Stopped after the intent is made and before MainActivity starts, so only the payment
        // load fails, and the loading layout stays up behind the snackbar.
        StubServer.stop();
        MainActivity main = launch(MainActivity.class, start);
        waitFor("the offer to retry", () -> "Skontrolujte internetové pripojenie".equals(snackbarText(main)));
        assertEquals(View.VISIBLE, center(main).requireView().findViewById(R.id.loading_layout).getVisibility());
        StubServer.start();
        // The snackbar's action loads again against the restarted server, after which the screen
        // shows the default CASH type.
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals("CASH", ((MaterialSpinner) paymentScreen(main).findViewById(R.id.spinPaymentType)).getEditText().getText().toString());
    }

    private static boolean upShown(MainActivity main) {
        // Tests the home-as-up bit in the action bar's display options.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** A ride taken from acceptance to its end, through the app's API. */
    private UUID finishedOrder() {
        UUID orderId = acceptedOrder();
        // Three steps from ACCEPTED: WAITING, IN_PROGRESS, then FINISHED.
        for (int i = 0; i < 3; i++) {
            call(api(IOrderService.class).goNextStatus(OrderGoNextStatusDto.builder().orderId(orderId).build()));
        }
        return orderId;
    }

    /**
     * Starts the app at SplashActivity like openMain and returns the start of MainActivity it
     * makes; with a finished order the map gives way to the payment screen at once.
     */
    private Intent mainIntent() {
        signIn();
        call(api(IUserService.class).updateVopPrivacyPolicy());
        SplashActivity splash = launch(SplashActivity.class, null);
        waitFor("SplashActivity to start MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Returned rather than started, so a test can change the server's state before launching
        // MainActivity with it.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The payment screen that the map swaps in for a finished order, once loaded. */
    private View paymentScreen(MainActivity main) {
        // The view must exist before its loading layout can be watched; the payment counts as
        // loaded once that layout is GONE.
        waitFor("the payment screen", () -> center(main) instanceof OrderPaymentFragment && center(main).getView() != null);
        View screen = center(main).requireView();
        waitFor("the payment", () -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return screen;
    }
}
