/*
 * Tests that drive the address change dialog of a waiting order against the stub server, then read
 * the route back through the app's own API. Each test makes an accepted order and moves it one
 * status on, opens MainActivity, and opens the dialog either from the order row's popup menu or
 * from the FAB's dialog. It then clicks the dialog's buttons and waits on snackbar texts and row
 * counts. The first test adds a stop picked from place suggestions and sends it, then sends again
 * while the server's answers are held and the activity is destroyed. The second test checks the
 * refusals for a blank row, too many rows and too few.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.map.addresschange.AddressChangeDialogFragment;
import com.renlelix.taxximodriverv2.map.addresschange.DelayAutoCompleteTextView;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetWaitingFragment;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

/**
 * Job 25: the driver changes the current order's addresses in the address change dialog, with
 * the place search of the stub server.
 */
public class AddressChangeTest extends AppTestBase {

    /**
     * The two addresses the dialog shows for the order that waitingOrder makes: the first row and
     * the last row.
     */
    private static final String BOARD = "Hlavná stanica, Predstaničné námestie 1, Bratislava";
    private static final String DESTINATION = "Eurovea, Pribinova 8, Bratislava";

    /**
     * Job 25 (from the order row's menu): a stop found by the local place search is added
     * between board and destination; a change answered after the driver left the app is let go.
     */
    @Test
    public void stopIsAddedToTheRoute() {
        // The order exists on the server before the activity opens, so MainActivity starts with it
        // in its order list.
        UUID orderId = waitingOrder();
        MainActivity main = openMain();
        openFromFirstRow(main);
        View dialog = addressDialog(main).requireView();
        // The dialog is expected to open with the local address search box ticked.
        assertTrue(((CheckBox) dialog.findViewById(R.id.chbLocalAddress)).isChecked());
        RecyclerView rows = dialog.findViewById(R.id.rv);
        assertEquals(BOARD, text(row(rows, 0), R.id.etText));
        assertEquals(DESTINATION, text(row(rows, 1), R.id.etText));

        // The new empty row goes in at position 1, between board and destination, so the count
        // goes from 2 to 3 and row 1 is the stop typed into below.
        dialog.findViewById(R.id.btnAddWaypoint).performClick();
        waitFor("the new row", () -> rows.getAdapter().getItemCount() == 3);
        DelayAutoCompleteTextView stop = row(rows, 1).findViewById(R.id.etText);
        assertEquals("", stop.getText().toString());
        // Drop-downs show only in a visible, focused window, which the activity's window under
        // Robolectric is not until windowOnTop runs.
        windowOnTop(main);
        stop.requestFocus();
        stop.setText("aupark");
        // First the adapter must hold exactly one place for "aupark", then its popup must show;
        // setListSelection and performCompletion pick item 0 from that open popup.
        waitFor("the place found", () -> stop.getAdapter().getCount() == 1);
        waitFor("the suggestions", stop::isPopupShowing);
        stop.setListSelection(0);
        stop.performCompletion();
        // The row is fetched again on each check because the chosen place is written into the
        // row's text field.
        waitFor("the chosen place", () -> "Aupark, Einsteinova 18, Bratislava".equals(text(row(rows, 1), R.id.etText)));

        dialog.findViewById(R.id.btnUpdateAddress).performClick();
        waitFor("the confirmation", () -> "Adresy zmenené".equals(snackbarText(main)));
        waitFor("the dialog to close", () -> shown(main, AddressChangeDialogFragment.class) == null);
        // The server's route has 3 waypoints, the middle one of type TRANSIT with the chosen
        // place's address and latitude, and the order keeps its id.
        List<WaypointDto> route = call(api(IOrderService.class).getActualOrder()).get(0).getWaypointList();
        assertEquals(3, route.size());
        assertEquals(WaypointEnum.TypeEnum.TRANSIT, route.get(1).getType());
        assertEquals("Aupark, Einsteinova 18, Bratislava", route.get(1).getAddress());
        assertEquals(48.1331, route.get(1).getLatitude(), 1e-9);
        assertEquals(orderId, call(api(IOrderService.class).getActualOrder()).get(0).getId());

        openFromFirstRow(main);
        View again = addressDialog(main).requireView();
        // The second update's request goes out while the stub server holds its answers, and the
        // activity is destroyed before any answer comes. waitForCalls then lets the late answer
        // run on the main looper with no screen left. The route still has 3 waypoints because the
        // same 3 rows were sent again.
        StubServer.answersHeld(() -> {
            again.findViewById(R.id.btnUpdateAddress).performClick();
            leave(main);
        });
        waitForCalls();
        assertEquals(3, call(api(IOrderService.class).getActualOrder()).get(0).getWaypointList().size());
    }

    /**
     * Job 25 (from the FAB menu): a row without a chosen place, more than 6 rows or fewer than 2 are refused, and
     * nothing is sent; the destination cannot be deleted.
     */
    @Test
    public void incompleteRoutesAreRefused() {
        UUID orderId = waitingOrder();
        MainActivity main = openMain();
        // Waiting for the waiting sheet means the map has taken in the order's new status before
        // the FAB is used.
        waitFor("the waiting sheet", () -> sheet(main) instanceof PerSheetWaitingFragment);
        click(main, R.id.fab);
        clickInDialog(R.id.btnAddressChange);
        View dialog = addressDialog(main).requireView();
        RecyclerView rows = dialog.findViewById(R.id.rv);
        // The added row is left blank, so the update is refused. snackbarGone clears that snackbar
        // so the next one is not queued behind it.
        dialog.findViewById(R.id.btnAddWaypoint).performClick();
        dialog.findViewById(R.id.btnUpdateAddress).performClick();
        waitFor("the refusal", () -> "Adresa nie je správne vyplnená".equals(snackbarText(main)));
        snackbarGone(main.getWindow());

        // From 3 rows, three clicks reach 6. The fourth click is refused with the maximum-count
        // snackbar, so the count stays at 6.
        for (int i = 0; i < 4; i++) {
            dialog.findViewById(R.id.btnAddWaypoint).performClick();
        }
        waitFor("the refusal", () -> "Prekročený maximálny počet adries".equals(snackbarText(main)));
        snackbarGone(main.getWindow());
        assertEquals(6, rows.getAdapter().getItemCount());
        // The last row, the destination, has no delete button. So row 0 is deleted five times,
        // going 6 to 5, 4, 3, 2 and 1, which leaves only the destination.
        assertEquals(View.GONE, row(rows, 5).findViewById(R.id.btnDelete).getVisibility());
        for (int i = 0; i < 5; i++) {
            row(rows, 0).findViewById(R.id.btnDelete).performClick();
            // The lambda may capture only an effectively final value, so each pass copies the
            // expected count (5 - i) into a fresh local.
            int left = 5 - i;
            waitFor("a row fewer", () -> rows.getAdapter().getItemCount() == left);
        }
        assertEquals(DESTINATION, text(row(rows, 0), R.id.etText));
        dialog.findViewById(R.id.btnUpdateAddress).performClick();
        // With a single row the update is refused for having fewer than 2 addresses. The server
        // still has the order's 2 waypoints, so none of the three refusals sent anything.
        waitFor("the refusal", () -> "Vyberte aspoň 2 adresy".equals(snackbarText(main)));
        assertEquals(2, call(api(IOrderService.class).getActualOrder()).get(0).getWaypointList().size());
        assertEquals(orderId, call(api(IOrderService.class).getActualOrder()).get(0).getId());
    }

    /** An accepted order whose driver has arrived, through the app's API. */
    private UUID waitingOrder() {
        // goNextStatus carries only the order id and moves the accepted order one status on.
        UUID orderId = acceptedOrder();
        call(api(IOrderService.class).goNextStatus(OrderGoNextStatusDto.builder().orderId(orderId).build()));
        return orderId;
    }

    /** Opens the dialog from the first order row's menu. */
    private void openFromFirstRow(MainActivity main) {
        // The row menu is a PopupMenu. ShadowPopupMenu returns the last one shown, and its click
        // listener is called directly with the address item instead of tapping the menu.
        row(main.findViewById(R.id.rvOrderList), 0).findViewById(R.id.btnOrderMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_order_address));
    }

    private AddressChangeDialogFragment addressDialog(MainActivity main) {
        // shown returns a fragment only once it has a view, so requireView on the result succeeds.
        waitFor("the address dialog", () -> shown(main, AddressChangeDialogFragment.class) != null);
        return shown(main, AddressChangeDialogFragment.class);
    }
}
