package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.map.streetorder.StreetOrderDialogFragment;
import com.renlelix.taxximodriverv2.model.dto.order.OrderHistoryDetailDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;
import com.renlelix.taxximodriverv2.orderhistory.OrderHistoryDetailFragment;
import com.renlelix.taxximodriverv2.orderhistory.OrderHistoryFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.UUID;

import stubserver.StubServer;

/**
 * Job 35: the driver's order history from the drawer, an order's detail and its duplicate. Seeded
 * history, newest first: 2222…0001 charged today, 2222…0002 charged yesterday with a stop on the
 * way, 2222…0003 cancelled two days ago.
 */
public class OrderHistoryTest extends AppTestBase {

    private static final UUID WITH_STOP = UUID.fromString("22222222-0000-4000-8000-000000000002");

    /** Job 35: the history lists the past orders and a row opens the order's detail. */
    @Test
    public void historyOpensAnOrdersDetail() {
        MainActivity main = openMain();
        RecyclerView list = openHistory(main);
        assertEquals(call(api(IOrderService.class).getOrderHistory()).size(), list.getAdapter().getItemCount());
        View row = row(list, 1);
        assertEquals("Nivy, Mlynské nivy 5, Bratislava", text(row, R.id.etBoardAddress));
        assertEquals("16.7 €", text(row, R.id.etPriceTotal));

        row.findViewById(R.id.cardView).performClick();
        waitFor("the detail", () -> center(main) instanceof OrderHistoryDetailFragment
                && text(center(main).requireView(), R.id.etOrderId).length() > 0);
        View detail = center(main).requireView();
        OrderHistoryDetailDto server = call(api(IOrderService.class).getOrderHistoryDetail(WITH_STOP));
        assertEquals(server.getId(), text(detail, R.id.etOrderId));
        assertEquals("16.7 €", text(detail, R.id.etPrice));
        assertEquals("Letisko M. R. Štefánika, Ivanská cesta, Bratislava", text(detail, R.id.etDestAddress));
        RecyclerView stops = detail.findViewById(R.id.rvWaypoint);
        assertEquals(1, stops.getAdapter().getItemCount());
        assertEquals("Eurovea, Pribinova 8, Bratislava", text(row(stops, 0), R.id.etAddress));
    }

    /** Job 35: a past order is duplicated into a new street order for the same client and addresses. */
    @Test
    public void pastOrderIsDuplicated() {
        MainActivity main = openMain();
        RecyclerView list = openHistory(main);
        View menuButton = row(list, 0).findViewById(R.id.btnOrderMenu);
        assertTrue(menuButton.isEnabled());
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.menu_create_order, 0);

        waitFor("the street order form", () -> shown(main, StreetOrderDialogFragment.class) != null);
        View form = shown(main, StreetOrderDialogFragment.class).requireView();
        assertEquals("+421905123456", text(form, R.id.etClientPhone));
        assertEquals("Hlavná stanica, Predstaničné námestie 1, Bratislava", text(form, R.id.etBoard));
        assertEquals("Eurovea, Pribinova 8, Bratislava", text(form, R.id.etDestination));
        click(main, R.id.btnNewOrder);
        waitFor("the new order", () -> "Objednávka vytvorená".equals(snackbarText(main)));
        assertTrue(call(api(IOrderService.class).getOrderList()).stream().anyMatch(o -> "+421905123456".equals(o.getClientPhone())
                && "Hlavná stanica, Predstaničné námestie 1, Bratislava".equals(o.getWaypointList().get(0).getAddress())));
    }

    /**
     * Job 35: a cancelled order shows no price and no finish, in its row and in its detail; a
     * detail that loads after the driver left is let go.
     */
    @Test
    public void cancelledOrderShowsNoPrice() {
        MainActivity main = openMain();
        RecyclerView list = openHistory(main);
        View row = row(list, 2);
        assertEquals(View.GONE, row.findViewById(R.id.etPriceTotal).getVisibility());

        row.findViewById(R.id.cardView).performClick();
        waitFor("the detail", () -> center(main) instanceof OrderHistoryDetailFragment
                && text(center(main).requireView(), R.id.etOrderId).length() > 0);
        View detail = center(main).requireView();
        assertEquals("22222222-0000-4000-8000-000000000003", text(detail, R.id.etOrderId));
        assertEquals("", text(detail, R.id.etPrice));
        assertEquals("", text(detail, R.id.etFinishedAt));
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.rvWaypoint)).getAdapter().getItemCount());

        StubServer.answersHeld(() -> {
            row(list, 1).findViewById(R.id.cardView).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            leave(main);
        });
        waitForCalls();
    }

    /** Opens the history from the drawer; returns its list once the orders are in. */
    private RecyclerView openHistory(MainActivity main) {
        click(main, R.id.menu_order_history);
        waitFor("the history", () -> center(main) instanceof OrderHistoryFragment && center(main).getView() != null);
        RecyclerView list = center(main).requireView().findViewById(R.id.rv);
        waitFor("the past orders", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }
}
