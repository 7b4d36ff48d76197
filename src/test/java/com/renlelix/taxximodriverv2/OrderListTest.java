package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.map.streetorder.StreetOrderDialogFragment;
import com.renlelix.taxximodriverv2.model.dto.order.AcceptOrderDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderListDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.orderlist.OrderListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.UUID;

import stubserver.Dispatcher;

/**
 * Job 34: the taxi service's order list from the drawer, with show all, abort, duplicate and the
 * note. Seeded open orders of Taxi Dunaj, in order: 0001 pending, 0002 planned in 20 minutes,
 * 0003 planned in 3 hours, 0004 accepted by another driver.
 */
public class OrderListTest extends AppTestBase {

    /** Job 34: the list shows the orders of the coming hour, and all of them on "show all". */
    @Test
    public void listShowsTheComingHourOrAll() {
        MainActivity main = openMain();
        RecyclerView list = openOrderList(main);
        assertEquals(4, call(api(IOrderService.class).getOrderList()).size());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Pri vchode", text(row(list, 0), R.id.tvNote));
        assertEquals("Peter Novák", text(row(list, 2), R.id.tvDriverName));
        waitFor("the list's toolbar items", () -> toolbarHas(main, R.id.menu_show_all));

        shadowOf(main).clickMenuItem(R.id.menu_show_all);
        waitFor("all four orders", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("Dva kufre", text(row(list, 2), R.id.tvNote));
    }

    /** Job 34: a pending order is aborted from its row menu after the confirmation. */
    @Test
    public void orderIsAbortedFromTheList() {
        MainActivity main = openMain();
        RecyclerView list = openOrderList(main);
        UUID pending = UUID.fromString("11111111-0000-4000-8000-000000000001");

        rowMenu(list, 0).getMenu().performIdentifierAction(R.id.menu_abort_order, 0);
        clickInDialog(R.id.btnConfirm);
        waitFor("the abort", () -> "Objednávka zrušená".equals(snackbarText(main)));
        waitFor("the list without it", () -> list.getAdapter().getItemCount() == 2);
        assertFalse(call(api(IOrderService.class).getOrderList()).stream().anyMatch(o -> o.getId().equals(pending)));
    }

    /** Job 34: the row menu duplicates an order into a street order with its client and addresses. */
    @Test
    public void orderIsDuplicated() {
        MainActivity main = openMain();
        RecyclerView list = openOrderList(main);

        rowMenu(list, 0).getMenu().performIdentifierAction(R.id.menu_create_order, 0);
        waitFor("the street order form", () -> shown(main, StreetOrderDialogFragment.class) != null);
        View form = shown(main, StreetOrderDialogFragment.class).requireView();
        assertEquals("+421905777888", text(form, R.id.etClientPhone));
        assertEquals("Hlavná stanica, Predstaničné námestie 1, Bratislava", text(form, R.id.etBoard));
        assertEquals("Eurovea, Pribinova 8, Bratislava", text(form, R.id.etDestination));

        click(main, R.id.btnNewOrder);
        waitFor("the new order", () -> "Objednávka vytvorená".equals(snackbarText(main)));
        List<OrderListDto> orders = call(api(IOrderService.class).getOrderList());
        assertEquals(2, orders.stream().filter(o -> "+421905777888".equals(o.getClientPhone())).count());
    }

    /** Job 34: the note of an order is edited in its dialog. */
    @Test
    public void noteIsEdited() {
        MainActivity main = openMain();
        RecyclerView list = openOrderList(main);

        row(list, 0).findViewById(R.id.ibEditNote).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pri vchode", text(dialog.findViewById(android.R.id.content), R.id.etNote));
        // the OK button gets its handler once the dialog has been shown
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.etNote)).setText("Zvoniť na Novák");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the note", () -> "Poznámka zmenená".equals(snackbarText(main)));
        assertEquals("Zvoniť na Novák", text(row(list, 0), R.id.tvNote));
        assertEquals("Zvoniť na Novák", call(api(IOrderService.class).getOrderList()).get(0).getNote());
    }

    /**
     * Job 34: a row offers abort only while the order is pending or planned, and the server's
     * refusal of an order accepted meanwhile is shown by its error name.
     */
    @Test
    public void abortOnlyWhileNotTaken() {
        onlineDriver();
        UUID offered = UUID.fromString(Dispatcher.newOrder(EMAIL).get("orderId"));
        MainActivity main = openMain();
        RecyclerView list = openOrderList(main);
        waitFor("the offered order", () -> list.getAdapter().getItemCount() == 4);
        assertFalse(rowMenu(list, 2).getMenu().findItem(R.id.menu_abort_order).isVisible());
        assertTrue(rowMenu(list, 3).getMenu().findItem(R.id.menu_abort_order).isVisible());

        call(api(IOrderService.class).acceptOrder(new AcceptOrderDto(offered)));
        rowMenu(list, 3).getMenu().performIdentifierAction(R.id.menu_abort_order, 0);
        clickInDialog(R.id.btnConfirm);
        waitFor("the refusal", () -> "ORDER_IN_BAD_STATUS".equals(snackbarText(main)));
        assertTrue(call(api(IOrderService.class).getOrderList()).stream().anyMatch(o -> o.getId().equals(offered)));
    }

    /** Opens the order list from the drawer; returns its list once the orders are in. */
    private RecyclerView openOrderList(MainActivity main) {
        click(main, R.id.menu_order_list);
        waitFor("the order list", () -> center(main) instanceof OrderListFragment && center(main).getView() != null);
        RecyclerView list = center(main).requireView().findViewById(R.id.rv);
        waitFor("the orders", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Opens the row's menu; returns the popup. */
    private PopupMenu rowMenu(RecyclerView list, int position) {
        View button = row(list, position).findViewById(R.id.btnOrderMenu);
        assertTrue(button.isEnabled());
        button.performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static boolean toolbarHas(MainActivity main, int itemId) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(itemId) != null;
    }
}
