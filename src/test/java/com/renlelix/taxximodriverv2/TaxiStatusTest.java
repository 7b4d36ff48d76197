/*
 * Drives the toolbar's taxi service status dialog under Robolectric against the stub server. The
 * first test adds a time order through the Dispatcher and clicks the menu item. It waits for the
 * pending calls, then checks the latest dialog's text views against figures fetched from the same
 * server through ITaxiserviceService, and checks that the DTO serializes. The second test stops
 * the server before the click and expects the connection error snackbar.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.model.dto.TaxiserviceStatusInfo;
import com.renlelix.taxximodriverv2.networking.ITaxiserviceService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Job 9: the taxi service's status from the toolbar, a dialog filled from the server.
 */
public class TaxiStatusTest extends AppTestBase {

    @Test
    public void statusDialogShowsTheServersFigures() throws Exception {
        MainActivity main = openMain();
        // a time order for half an hour ahead joins the planned one due in 20 minutes
        Dispatcher.newOrder(EMAIL, OrderEnum.Type.TIME, OrderEnum.Source.DISPATCH_TAXISERVICE);

        shadowOf(main).clickMenuItem(R.id.menu_taxi_status);
        // the dialog shows "-" until the server's answer fills it
        waitForCalls();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected figures come from the server itself, so only the 30-minute count, which the
        // added order changes, is pinned to a literal.
        TaxiserviceStatusInfo info = call(api(ITaxiserviceService.class).getTaxiserviceStatusInfo(null, null, null, null));
        assertEquals(2, (int) info.getPlanningInfo().getPlanning30count());
        // The dialog shows the average waiting time with a " min" suffix and the planning counts
        // as bare numbers.
        assertEquals(info.getAvgWaitingTime() + " min", text(dialog.getWindow().getDecorView(), R.id.tvAvgWaitingTime));
        assertEquals("" + info.getPlanningInfo().getPlanning5count(), text(dialog.getWindow().getDecorView(), R.id.tvPlanning5));
        assertEquals("" + info.getPlanningInfo().getPlanning15count(), text(dialog.getWindow().getDecorView(), R.id.tvPlanning15));
        assertEquals("2", text(dialog.getWindow().getDecorView(), R.id.tvPlanning30));
        // it goes into a bundle whole
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
    }

    @Test
    public void unreachableServerIsShownAsAnError() {
        MainActivity main = openMain();
        StubServer.stop();
        try {
            shadowOf(main).clickMenuItem(R.id.menu_taxi_status);
            waitFor("the error snackbar", () -> snackbarText(main) != null);
            assertEquals("Skontrolujte internetové pripojenie", snackbarText(main));
        } finally {
            // Restarting in finally leaves the server running for later tests even when the wait
            // or an assertion fails.
            StubServer.start();
        }
    }
}
