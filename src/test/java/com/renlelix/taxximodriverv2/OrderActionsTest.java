/*
 * Robolectric tests that drive MainActivity against the stub server for what a driver does with
 * current orders. Each test first sets up accepted orders through the order service, then opens
 * the main screen. It acts through the order rows' popup menus, the FAB's dialog and the bottom
 * sheet's support button. After each action it waits for a snackbar text, a sheet type or a
 * dialog, then checks the server's state again through IOrderService. The helpers at the end open
 * row menus, list visible menu items, read snackbars in a dialog's window and look orders up by
 * id.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.renlelix.taxximodriverv2.chat.ChatFragment;
import com.renlelix.taxximodriverv2.component.TranslateMaterialSpinner;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetAcceptedFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetInProgressFragment;
import com.renlelix.taxximodriverv2.model.dto.order.AcceptOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderListDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeTaxiserviceDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.networking.IUserService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import stubserver.Dispatcher;

/**
 * Jobs 23, 24 and 28: what the driver does with a current order from the FAB menu, the order
 * row's menu and buttons and the sheet's support button: abort or return it, reorder or hand it
 * over, and contact the client or the dispatch.
 */
public class OrderActionsTest extends AppTestBase {

    /**
     * Job 23: the row menu returns the second order to the dispatch, the FAB menu aborts the
     * first; the reason list starts at its empty "-" entry, which is refused.
     */
    @Test
    public void ordersAreReturnedOrAborted() {
        // Each call accepts a fresh order, so the queue holds them in the order they were
        // accepted: first at row 0, second at row 1.
        UUID first = acceptedOrder();
        UUID second = acceptedOrder();
        MainActivity main = openMain();
        // Row position 1 is the second order's row, so this returns the second order and leaves
        // the first one current.
        clickMenuItem(orderMenu(main, 1), R.id.menu_order_return);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Vrátiť", ((TextView) dialog.findViewById(R.id.btnAbort)).getText().toString());
        ((TranslateMaterialSpinner<?>) dialog.findViewById(R.id.spinAbortReason)).setSelection(1);
        // Position 1 was selected just above, which is past the "-" entry at position 0, so this
        // return is not refused for want of a reason.
        clickInDialog(R.id.btnAbort);
        waitFor("the confirmation", () -> "Objednávka vrátená".equals(snackbarText(main)));
        // A returned order is pending again in the service's list and no longer names a driver.
        assertEquals(OrderEnum.Status.PENDING, listed(second).getStatus());
        assertNull(listed(second).getDriverFirstName());

        // Run before the next action so that any later snackbar text check reads that action's
        // message and not the return's.
        snackbarGone(main.getWindow());
        click(main, R.id.fab);
        clickInDialog(R.id.btnAbortOrder);
        Dialog abort = ShadowDialog.getLatestDialog();
        TranslateMaterialSpinner<?> reason = abort.findViewById(R.id.spinAbortReason);
        // The reason starts on the "-" entry, both in the field and as the adapter's first view.
        assertEquals("-", reason.getEditText().getText().toString());
        assertEquals("-", ((TextView) reason.getAdapter().getView(0, null, reason)).getText().toString());
        clickInDialog(R.id.btnAbort);
        // The prompt is read from the abort dialog's own window, and the dialog stays open after
        // it.
        waitFor("the prompt for a reason", () -> "Vyberte dôvod".equals(snackbarText(abort)));
        assertTrue(abort.isShowing());
        // Reasons sit one position after their enum ordinal because position 0 holds "-"; for
        // ordinal k the spinner position is k + 1.
        reason.setSelection(1 + OrderEnum.AbortReason.REFUSE.ordinal());
        assertEquals("REFUSE", reason.getEditText().getText().toString());
        ((TextView) abort.findViewById(R.id.etAbortNote)).setText("Zákazník odmietol");
        clickInDialog(R.id.btnAbort);
        // With the second order returned and the first aborted, no current order remains, so the
        // sheet falls back to idle.
        waitFor("the idle sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        // The history detail shows the abort as CANCELLED_ACCEPTED, with the chosen reason's enum
        // name in interruptedFor.
        OrderHistoryDetailDto cancelled = call(api(IOrderService.class).getOrderHistoryDetail(first));
        assertEquals(OrderEnum.Status.CANCELLED_ACCEPTED, cancelled.getStatus());
        assertEquals("REFUSE", cancelled.getInterruptedFor());
    }

    /**
     * Jobs 23, 24 and 25: the row menus offer what each order allows: a ride in progress cannot be
     * returned or handed over, only middle rows go to the end, only the first order's addresses
     * change once the ride is on.
     */
    @Test
    public void menusOfferWhatTheOrderAllows() {
        UUID first = acceptedOrder();
        acceptedOrder();
        acceptedOrder();
        // Two status steps move the first order into a ride in progress, which the wait for
        // PerSheetInProgressFragment then confirms.
        for (int i = 0; i < 2; i++) {
            call(api(IOrderService.class).goNextStatus(OrderGoNextStatusDto.builder().orderId(first).build()));
        }
        MainActivity main = openMain();
        waitFor("the ride's sheet", () -> sheet(main) instanceof PerSheetInProgressFragment);
        // The row in progress lacks return, to-end and move-to-driver. The middle row 1 adds
        // to-end, and the last row 2 has no to-end because it is already at the end. visibleItems
        // dismisses each popup before the next one opens.
        assertEquals(List.of(R.id.menu_order_abort, R.id.menu_order_address, R.id.menu_create_order), visibleItems(orderMenu(main, 0)));
        assertEquals(List.of(R.id.menu_order_abort, R.id.menu_order_return, R.id.menu_order_to_end, R.id.menu_create_order,
                R.id.menu_order_move_to_driver), visibleItems(orderMenu(main, 1)));
        assertEquals(List.of(R.id.menu_order_abort, R.id.menu_order_return, R.id.menu_create_order,
                R.id.menu_order_move_to_driver), visibleItems(orderMenu(main, 2)));
        click(main, R.id.fab);
        // The FAB dialog's return button is disabled while the first order is in progress, while
        // its abort button stays enabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btnReturnOrder).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnAbortOrder).isEnabled());
    }

    /** Job 24: a middle order goes to the end of the queue, then one is handed to a colleague. */
    @Test
    public void ordersMoveInTheQueueAndToAnotherDriver() {
        UUID first = acceptedOrder();
        UUID second = acceptedOrder();
        UUID third = acceptedOrder();
        MainActivity main = openMain();
        clickMenuItem(orderMenu(main, 1), R.id.menu_order_to_end);
        clickInDialog(R.id.btnConfirm);
        waitFor("the confirmation", () -> "Objednávka presunutá na koniec fronty".equals(snackbarText(main)));
        // Moving row 1 to the end turns first, second, third into first, third, second.
        assertEquals(List.of(first, third, second), currentIds());
        // The row at position 2 now shows the moved order's board address.
        assertEquals("Letisko M. R. Štefánika, Ivanská cesta, Bratislava", text(row(orderRows(main), 2), R.id.etBoardAddress));

        snackbarGone(main.getWindow());
        clickMenuItem(orderMenu(main, 1), R.id.menu_order_move_to_driver);
        // The move dialog is read only after its drivers field exists.
        waitFor("the drivers", () -> ShadowDialog.getLatestDialog().findViewById(R.id.drivers) != null);
        Dialog move = ShadowDialog.getLatestDialog();
        clickInDialog(R.id.btnConfirm);
        // Confirming before a driver is chosen shows this prompt inside the move dialog.
        waitFor("the prompt for a driver", () -> "Vyberte vodiča".equals(snackbarText(move)));
        MaterialAutoCompleteTextView drivers = move.findViewById(R.id.drivers);
        // Two colleagues are offered, and the first row of the adapter is Peter Novák.
        assertEquals(2, drivers.getAdapter().getCount());
        View peter = drivers.getAdapter().getView(0, null, (ViewGroup) drivers.getParent());
        assertEquals("Peter Novák", text(peter, R.id.tvDriverName));
        // The choice goes through the drop-down and a completion, as a tap on the list would, so
        // the dialog's own selection handling runs.
        drivers.showDropDown();
        waitFor("the drop-down", drivers::isPopupShowing);
        drivers.setListSelection(0);
        drivers.performCompletion();
        ((TextView) move.findViewById(R.id.etAbortNote)).setText("Porucha auta");
        // Clears the dialog's "Vyberte vodiča" snackbar so it is out of the way before confirming.
        snackbarGone(move.getWindow());
        clickInDialog(R.id.btnConfirm);
        waitFor("the confirmation", () -> "Objednávka presunutá".equals(snackbarText(main)));
        // Row 1 held the third order after the move, so handing it over leaves first, second as
        // the current queue.
        assertEquals(List.of(first, second), currentIds());
        // The handed-over order now lists Peter as its driver.
        assertEquals("Peter", listed(third).getDriverFirstName());
    }

    /**
     * Job 28: in a taxi service that calls through its PBX the row and the sheet call the client
     * through the server (once per 15 s) and the row dials the dispatch.
     */
    @Test
    public void clientIsCalledThroughThePbx() {
        acceptedOrder();
        MainActivity main = openMain();
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);
        View row = row(orderRows(main), 0);
        // In this taxi service the direct client button is hidden; calls to the client go through
        // the PBX button.
        assertEquals(View.GONE, row.findViewById(R.id.btnPhoneClient).getVisibility());
        row.findViewById(R.id.btnPhoneDispatching).performClick();
        // The dispatch button starts an ACTION_DIAL intent with the dispatch number and does not
        // place the call itself.
        assertDial(main, "tel:+421250000000");

        // The PBX call needs a confirmation, after which the server places the call and the
        // snackbar reports it.
        row.findViewById(R.id.btnPhoneClientPbx).performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the call", () -> "Hovor sa uskutočňuje".equals(snackbarText(main)));

        // the support button counts 15 s from the device's start and from its last call
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // After the main looper has run 16 s, past the 15 s window, the sheet's support button
        // reads "Zákazník" and calls the client.
        TextView support = sheet(main).requireView().findViewById(R.id.btnSupport);
        assertEquals("Zákazník", support.getText().toString());
        support.performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the call", () -> "Hovor sa uskutočňuje".equals(snackbarText(main)));
        snackbarGone(main.getWindow());
        // A second click within 15 s of the last call is refused with the wait message and no
        // confirmation dialog.
        support.performClick();
        waitFor("the wait", () -> "Počkajte 15s a skúste znova".equals(snackbarText(main)));
    }

    /**
     * Job 28: where the taxi service lets drivers phone clients, the row dials the client; a
     * customer's app order gets the order chat on the sheet's support button.
     */
    @Test
    public void clientIsDialledOrChatted() {
        signIn();
        // Moves the driver to taxi service 2 before going online, so the orders accepted below
        // belong to that service's rules.
        call(api(IUserService.class).changeTaxiservice(DriverChangeTaxiserviceDto.builder().taxiserviceId(2L).build()));
        onlineDriver();
        // The first order comes from the customer's Android app and the second uses the default
        // source; both are accepted at once.
        accept(Dispatcher.newOrder(EMAIL, OrderEnum.Type.INSTANT, OrderEnum.Source.CUSTOMER_ANDROID).get("orderId"));
        accept(Dispatcher.newOrder(EMAIL).get("orderId"));
        MainActivity main = openMain();
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);
        // Row 1 is the second, default-source order; here the PBX button is hidden and the client
        // is dialled directly.
        View row = row(orderRows(main), 1);
        assertEquals(View.GONE, row.findViewById(R.id.btnPhoneClientPbx).getVisibility());
        row.findViewById(R.id.btnPhoneClient).performClick();
        assertDial(main, "tel:+421911000002");

        TextView support = sheet(main).requireView().findViewById(R.id.btnSupport);
        // The support button reads "Chat" for the customer app order that was accepted first.
        assertEquals("Chat", support.getText().toString());
        support.performClick();
        // The chat opens in the fragmentEnd panel. The ChatFragment is found by its "CHAT" tag,
        // and the test waits until its tab for the actual order is selected.
        waitFor("the chat panel", () -> main.findViewById(R.id.fragmentEnd).getVisibility() == View.VISIBLE);
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("CHAT");
        TabLayout tabs = chat.requireView().findViewById(R.id.tab_layout);
        waitFor("the order's tab", () -> tabs.getSelectedTabPosition() == ChatFragment.TabType.ACTUAL_ORDER.getIndex());
    }

    private static void accept(String orderId) {
        // The Dispatcher hands out order ids as strings, so the id is parsed into a UUID before
        // the accept call.
        call(api(IOrderService.class).acceptOrder(new AcceptOrderDto(UUID.fromString(orderId))));
    }

    private static void assertDial(MainActivity main, String number) {
        // getNextStartedActivity takes the next recorded started intent, so consecutive assertDial
        // calls check dials in the order they happened.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(number, dial.getDataString());
    }

    private static RecyclerView orderRows(MainActivity main) {
        return main.findViewById(R.id.rvOrderList);
    }

    /** Opens the menu of the order row at the position. */
    private PopupMenu orderMenu(MainActivity main, int position) {
        // The popup that the button's click creates is the one returned by
        // ShadowPopupMenu.getLatestPopupMenu.
        row(orderRows(main), position).findViewById(R.id.btnOrderMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void clickMenuItem(PopupMenu menu, int id) {
        // Fails first if the item is hidden, then calls the popup's click listener through its
        // shadow, as a tap on the item would.
        assertTrue(menu.getMenu().findItem(id).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    private static List<Integer> visibleItems(PopupMenu popup) {
        Menu menu = popup.getMenu();
        List<Integer> ids = new ArrayList<>();
        // Collects the ids in menu order, skipping hidden items, so callers can compare against an
        // ordered list.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                ids.add(menu.getItem(i).getItemId());
            }
        }
        // Dismisses the popup so the next row's menu is checked on its own.
        popup.dismiss();
        return ids;
    }

    /** The snackbar shown now in the dialog's window, or null. */
    private static String snackbarText(Dialog dialog) {
        // Finds the snackbar's text view inside the dialog's window, so a snackbar on the main
        // window is not seen here.
        TextView text = dialog.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static List<UUID> currentIds() {
        // Ids come back in the server's order of current orders, which is the queue order the
        // tests compare against.
        return call(api(IOrderService.class).getActualOrder()).stream().map(OrderDetailDto::getId).collect(Collectors.toList());
    }

    /** The order as the taxi service's order list shows it. */
    private static OrderListDto listed(UUID orderId) {
        // findFirst().get() throws if the order is no longer in the service's list, so this is
        // only called for orders expected to be listed.
        return call(api(IOrderService.class).getOrderList()).stream().filter(o -> o.getId().equals(orderId)).findFirst().get();
    }
}
