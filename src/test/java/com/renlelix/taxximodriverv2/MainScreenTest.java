/*
 * Checks MainActivity's frame around the map: the nav header filled from the user it gets, the
 * drawer whose items swap the centre screen, the chat end panel, and the loading overlay with its
 * retry. panel reads which side of the OverlappingPanelsLayout is selected, and navText reads a
 * header line. The retry test builds an abort message and stops the stub server before pushing it,
 * so the refresh that follows fails. It then starts the server again and changes the driver's taxi
 * service, so the retried refresh shows data it did not have before.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.discord.panels.OverlappingPanelsLayout;
import com.google.android.material.tabs.TabLayout;
import com.renlelix.taxximodriverv2.chat.ChatFragment;
import com.renlelix.taxximodriverv2.iface.IToolbarTitle;
import com.renlelix.taxximodriverv2.map.MapFragment;
import com.renlelix.taxximodriverv2.map.picktaxiservice.PickTaxiserviceFragment;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeTaxiserviceDto;
import com.renlelix.taxximodriverv2.networking.IUserService;
import com.renlelix.taxximodriverv2.orderhistory.OrderHistoryFragment;
import com.renlelix.taxximodriverv2.orderlist.OrderListFragment;
import com.renlelix.taxximodriverv2.report.ReportReceiptFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Job 8: MainActivity around the map: the user it is started with, the drawer, the chat panel,
 * and the loading overlay with its retry.
 */
public class MainScreenTest extends AppTestBase {

    /**
     * START while the drawer is open, CENTER for the screen in the middle, END for the chat.
     */
    private static OverlappingPanelsLayout.Panel panel(MainActivity main) {
        return ((OverlappingPanelsLayout) main.findViewById(R.id.overlapping_panels)).getSelectedPanel();
    }

    private static String navText(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Job 8: the nav header shows the user SplashActivity handed over; the toolbar's home opens
     * the drawer, each drawer item opens its screen over the map with its title, and home goes
     * back; the toolbar's chat item opens the end panel with the chat, which back closes.
     */
    @Test
    public void drawerAndChatPanelAroundTheMap() {
        MainActivity main = openMain();
        // The header shows the name, email and active taxi service of the user the activity was
        // opened with.
        assertEquals("Ján Vodička", navText(main, R.id.tvNavHeaderName));
        assertEquals(EMAIL, navText(main, R.id.tvNavHeaderEmail));
        assertEquals("Taxi Dunaj", navText(main, R.id.tvNavHeaderTaxiActive));
        assertNotNull(main.getToolbar().getMenu().findItem(R.id.menu_taxi_status));

        // A LinkedHashMap keeps insertion order, so the screens open in the order listed;
        // btnPickTaxi is a button id rather than a menu id.
        Map<Integer, Class<?>> items = new LinkedHashMap<>();
        items.put(R.id.menu_order_list, OrderListFragment.class);
        items.put(R.id.menu_order_history, OrderHistoryFragment.class);
        items.put(R.id.menu_report_receipt, ReportReceiptFragment.class);
        items.put(R.id.menu_settings, SettingsFragment.class);
        items.put(R.id.menu_about_app, AboutAppFragment.class);
        items.put(R.id.btnPickTaxi, PickTaxiserviceFragment.class);
        for (Map.Entry<Integer, Class<?>> item : items.entrySet()) {
            // Each round opens the drawer with the toolbar's home, so the START panel must be
            // selected before the item is clicked.
            shadowOf(main).clickMenuItem(android.R.id.home);
            assertEquals(OverlappingPanelsLayout.Panel.START, panel(main));
            click(main, item.getKey());
            // The wait needs both the right class in the centre and its view before the panel and
            // the title are checked.
            waitFor(item.getValue().getSimpleName(), () -> item.getValue().isInstance(center(main)) && center(main).getView() != null);
            assertEquals(OverlappingPanelsLayout.Panel.CENTER, panel(main));
            // The toolbar title must equal the title the screen itself reports through
            // IToolbarTitle.
            assertEquals(((IToolbarTitle) center(main)).getTitle(), main.getToolbar().getTitle().toString());

            shadowOf(main).clickMenuItem(android.R.id.home);
            // Home on a screen over the map goes back to MapFragment, whose toolbar title is
            // empty.
            waitFor("the map again", () -> center(main) instanceof MapFragment);
            assertEquals("", main.getToolbar().getTitle().toString());
        }

        // The chat item selects the END panel and makes fragmentEnd visible.
        shadowOf(main).clickMenuItem(R.id.menu_toolbar_chat);
        assertEquals(OverlappingPanelsLayout.Panel.END, panel(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentEnd).getVisibility());
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("CHAT");
        // The fragment tagged CHAT is the very one held in fragmentEnd.
        assertSame(chat, main.getSupportFragmentManager().findFragmentById(R.id.fragmentEnd));
        TabLayout tabs = chat.requireView().findViewById(R.id.tab_layout);
        assertEquals("Disp", tabs.getTabAt(0).getText().toString());
        // Back with the end panel open closes it and returns to CENTER, leaving the map in the
        // middle.
        main.onBackPressed();
        assertEquals(OverlappingPanelsLayout.Panel.CENTER, panel(main));
        assertTrue(center(main) instanceof MapFragment);
    }

    /**
     * Job 8: a refresh of the user that fails leaves the loading overlay with its retry button;
     * retry refreshes through PUT /driver/user/info and shows the server's new data.
     */
    @Test
    public void failedRefreshOffersRetryThatLoadsTheNewData() {
        MainActivity main = openMain();
        View loading = main.findViewById(R.id.loading_layout);
        View retry = main.findViewById(R.id.btnLoadingRepeat);
        // The overlay starts hidden, so its later appearance comes from the failed refresh.
        assertEquals(View.GONE, loading.getVisibility());

        // the dispatcher withdraws an offer; the app refreshes the user when the driver confirms
        UUID offered = UUID.fromString(Dispatcher.newOrder(EMAIL).get("orderId"));
        // The abort message is built while the server still runs. The server is then stopped
        // before the message is pushed, so the refresh after the driver confirms fails.
        Map<String, String> abort = Dispatcher.abortOrder(EMAIL, offered);
        StubServer.stop();
        push(abort);
        waitFor("the abort dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A failed refresh leaves the overlay shown with its retry button and a snackbar.
        waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Skontrolujte internetové pripojenie", snackbarText(main));

        StubServer.start();
        // With the server back, the driver's taxi service is changed to id 2, so the retried
        // refresh brings new data: the header goes from Taxi Dunaj to Taxi Senec.
        call(api(IUserService.class).changeTaxiservice(DriverChangeTaxiserviceDto.builder().taxiserviceId(2L).build()));
        retry.performClick();
        // The overlay hides once the retried refresh succeeds, and the retry button hides with it.
        waitFor("the refreshed user", () -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals("Taxi Senec", navText(main, R.id.tvNavHeaderTaxiActive));
    }
}
