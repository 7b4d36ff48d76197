package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ncorti.slidetoact.SlideToActView;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOfflineFragment;
import com.renlelix.taxximodriverv2.map.picktaxiservice.PickTaxiserviceFragment;
import com.renlelix.taxximodriverv2.map.pickvehicle.PickVehicleFragment;

import org.junit.Test;

import stubserver.StubServer;

/**
 * Jobs 13 and 15: the driver picks another taxi service (drawer) and another vehicle (offline
 * sheet).
 */
public class TaxiAndVehicleTest extends AppTestBase {

    /** Job 13: the drawer's button opens the picker; picking a service switches the driver to it. */
    @Test
    public void pickedTaxiServiceBecomesTheDriversService() {
        MainActivity main = openMain();
        click(main, R.id.btnPickTaxi);
        RecyclerView list = pickerList(main, PickTaxiserviceFragment.class);
        View dunaj = row(list, 0);
        View senec = row(list, 1);
        assertEquals("Taxi Dunaj", text(dunaj, R.id.tvTaxiName));
        assertEquals(View.GONE, dunaj.findViewById(R.id.btnPickTaxi).getVisibility());
        assertEquals("Taxi Senec", text(senec, R.id.tvTaxiName));

        senec.findViewById(R.id.btnPickTaxi).performClick();
        waitFor("the nav header with the new service", () -> "Taxi Senec".equals(text(main.getWindow().getDecorView(), R.id.tvNavHeaderTaxiActive)));
        waitFor("the picked service marked active", () -> row(list, 1).findViewById(R.id.btnPickTaxi).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btnPickTaxi).getVisibility());
        assertEquals("Taxi Senec", userInfo().getTaxiservice().getName());

        // a switch back answered after the driver left the app still counts
        StubServer.answersHeld(() -> {
            row(list, 0).findViewById(R.id.btnPickTaxi).performClick();
            leave(main);
        });
        waitForCalls();
        assertEquals("Taxi Dunaj", userInfo().getTaxiservice().getName());
    }

    /** Job 13: during a shift the picker refuses to switch, before asking the server. */
    @Test
    public void taxiServiceCannotChangeDuringAShift() {
        onlineDriver();
        MainActivity main = openMain();
        click(main, R.id.btnPickTaxi);
        RecyclerView list = pickerList(main, PickTaxiserviceFragment.class);
        row(list, 1).findViewById(R.id.btnPickTaxi).performClick();
        waitFor("the refusal", () -> snackbarText(main) != null);
        assertEquals("Najprv ukončite pracovnú zmenu", snackbarText(main));
        assertEquals("Taxi Dunaj", userInfo().getTaxiservice().getName());
    }

    /**
     * Job 15: the offline sheet opens the vehicle picker; a completed slide asks the server to
     * switch (PUT change-vehicle), and the picked row then loses its slide.
     */
    @Test
    public void slidOutVehicleBecomesTheActiveOne() {
        MainActivity main = openMain();
        waitFor("the offline sheet", () -> sheet(main) instanceof PerSheetOfflineFragment && sheet(main).getView() != null);
        sheet(main).requireView().findViewById(R.id.btnPickVehicle).performClick();
        RecyclerView list = pickerList(main, PickVehicleFragment.class);
        View octavia = row(list, 0);
        View corolla = row(list, 1);
        assertEquals("BA123XY", text(octavia, R.id.tvVehicleLpn));
        assertEquals(View.GONE, octavia.findViewById(R.id.swipeBtn).getVisibility());
        assertEquals("BA456ZZ", text(corolla, R.id.tvVehicleLpn));

        Fragment sheetBefore = sheet(main);
        ((SlideToActView) corolla.findViewById(R.id.swipeBtn)).completeSlider();
        // the activity, told of the pick, refreshes the driver, and the map puts up a new sheet
        waitFor("the refresh after the pick", () -> sheet(main) != sheetBefore);
        assertEquals(11L, (long) userInfo().getVehicleActive().getId());
        waitFor("the picked vehicle marked active", () -> row(list, 1).findViewById(R.id.swipeBtn).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.swipeBtn).getVisibility());

        // the vehicles failing to load after the driver left the app are let go
        main.onBackPressed();
        waitFor("the map", () -> center(main) == map(main));
        StubServer.answersHeld(() -> {
            sheet(main).requireView().findViewById(R.id.btnPickVehicle).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            leave(main);
            StubServer.stop();
        });
        waitForCalls();
        StubServer.start();
    }

    /** The list of the picker screen shown over the map, once both entries are in. */
    private RecyclerView pickerList(MainActivity main, Class<? extends Fragment> screen) {
        waitFor("the picker", () -> screen.isInstance(center(main)) && center(main).getView() != null);
        RecyclerView list = center(main).requireView().findViewById(R.id.rv);
        waitFor("both entries", () -> list.getAdapter().getItemCount() == 2);
        return list;
    }
}
