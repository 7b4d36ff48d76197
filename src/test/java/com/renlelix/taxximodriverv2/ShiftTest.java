package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.enums.WorklogEnum;
import com.renlelix.taxximodriverv2.map.FabActionBottomSheetDialog;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOfflineFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetOnBreakFragment;
import com.renlelix.taxximodriverv2.map.startwork.StartWorkFragment;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeTaxiserviceDto;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.model.dto.user.WorklogRequestApprovalDto;
import com.renlelix.taxximodriverv2.networking.IUserService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.reactivex.rxjava3.schedulers.Schedulers;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Jobs 14, 16 to 19: the driver's shift from the map: start work from the offline sheet, a break
 * and back online, the break and shift-end requests when the dispatcher approves them, finishing
 * work, and silence.
 */
public class ShiftTest extends AppTestBase {

    /**
     * Job 14: the offline sheet's button opens the start-work screen; the driver picks a vehicle,
     * enters its mileage and starts the shift at the GPS position.
     */
    @Test
    public void offlineSheetStartsTheShift() {
        MainActivity main = openMain();
        waitFor("the offline sheet", () -> sheet(main) instanceof PerSheetOfflineFragment && sheet(main).getView() != null);
        assertEquals("Mimo zmeny", map(main).getPerSheetTvMainInfo().getText().toString());
        sheet(main).requireView().findViewById(R.id.btnStartWork).performClick();

        StartWorkFragment startWork = startWorkScreen(main);
        RecyclerView vehicles = startWork.requireView().findViewById(R.id.rv);
        ExtendedFloatingActionButton start = startWork.requireView().findViewById(R.id.fab);
        assertFalse("no vehicle picked yet", start.isShown());
        assertEquals("BA456ZZ", text(row(vehicles, 1), R.id.tvVehicleLpn));
        row(vehicles, 1).findViewById(R.id.cardView).performClick();
        waitFor("the start button", start::isShown);
        start.performClick();

        Dialog details = dialogWith(R.id.etVehicleMileages);
        assertEquals(View.GONE, details.findViewById(R.id.etNoteLay).getVisibility());
        ((EditText) details.findViewById(R.id.etVehicleMileages)).setText("98200");
        driverAt(48.1486, 17.1077);
        clickInDialog(R.id.btnConfirm);

        waitFor("the shift started", () -> "Zmena začatá".equals(snackbarText(main)));
        waitFor("the idle sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        assertFalse(startWork.isAdded());
        UserDto user = userInfo();
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE, user.getTaxiservice().getWorkStatus());
        assertEquals(11L, (long) user.getVehicleActive().getId());
        assertEquals(98200d, user.getVehicleActive().getMileages(), 0);
    }

    /**
     * Job 14: without a GPS fix, or with a mileage that is no number, the details stay open
     * asking for it; a mileage below the vehicle's is refused by a taxi service that checks
     * mileages, and the screen stays; its vehicles failing after the driver went back end the
     * loading.
     */
    @Test
    public void startWorkNeedsAFixAndAMileageTheServiceAccepts() {
        signIn();
        call(api(IUserService.class).changeTaxiservice(DriverChangeTaxiserviceDto.builder().taxiserviceId(2L).build()));
        MainActivity main = openMain();
        waitFor("the offline sheet", () -> sheet(main) instanceof PerSheetOfflineFragment && sheet(main).getView() != null);
        sheet(main).requireView().findViewById(R.id.btnStartWork).performClick();
        StartWorkFragment startWork = startWorkScreen(main);
        row(startWork.requireView().findViewById(R.id.rv), 0).findViewById(R.id.cardView).performClick();
        startWork.requireView().findViewById(R.id.fab).performClick();

        Dialog details = dialogWith(R.id.etVehicleMileages);
        ((EditText) details.findViewById(R.id.etVehicleMileages)).setText("150000");
        clickInDialog(R.id.btnConfirm);
        waitFor("the GPS request", () -> "Zapnite GPS".equals(snackbarText(details)));
        assertTrue(details.isShowing());
        snackbarGone(details.getWindow());

        driverAt(48.2196, 17.4003);
        ((EditText) details.findViewById(R.id.etVehicleMileages)).setText("150000,5");
        clickInDialog(R.id.btnConfirm);
        waitFor("the prompt for a number", () -> "Zadajte stav tachometra číslom".equals(snackbarText(details)));
        assertTrue(details.isShowing());
        snackbarGone(details.getWindow());
        ((EditText) details.findViewById(R.id.etVehicleMileages)).setText("150000");
        clickInDialog(R.id.btnConfirm);
        waitFor("the refusal", () -> snackbarText(main) != null);
        assertEquals("MILEAGES_BAD_RANGE", snackbarText(main));
        assertTrue(startWork.isAdded());
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE, userInfo().getTaxiservice().getWorkStatus());

        main.onBackPressed();
        waitFor("the map", () -> center(main) == map(main));
        StubServer.answersHeld(() -> {
            sheet(main).requireView().findViewById(R.id.btnStartWork).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StubServer.stop();
        });
        waitForCalls();
        StubServer.start();
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
    }

    /** Job 16: the FAB menu starts a break; the break sheet's button, confirmed, ends it. */
    @Test
    public void breakAndBackOnline() {
        onlineDriver();
        MainActivity main = openMain();
        Dialog menu = fabMenu(main);
        assertTrue(menu.findViewById(R.id.btnBreakGo).isEnabled());
        clickInDialog(R.id.btnBreakGo);
        waitFor("the break sheet", () -> sheet(main) instanceof PerSheetOnBreakFragment && sheet(main).getView() != null);
        assertEquals("Na prestávke", snackbarText(main));
        snackbarGone(main.getWindow());
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.ON_BREAK, userInfo().getTaxiservice().getWorkStatus());

        sheet(main).requireView().findViewById(R.id.btnGoOnline).performClick();
        dialogWith(R.id.btnConfirm);
        clickInDialog(R.id.btnConfirm);
        waitFor("the idle sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        waitFor("the message", () -> "Prestávka ukončená".equals(snackbarText(main)));
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE, userInfo().getTaxiservice().getWorkStatus());
    }

    /**
     * Job 17: with the dispatcher approving breaks, the FAB menu offers a request instead of the
     * break; a sent request can be cancelled, and meanwhile blocks the shift-end request.
     */
    @Test
    public void breakRequestIsSentAndCancelled() {
        Dispatcher.setApprovalWorklog(EMAIL, true);
        onlineDriver();
        MainActivity main = openMain();
        Dialog menu = fabMenu(main);
        assertFalse(menu.findViewById(R.id.btnBreakGo).isEnabled());
        clickInDialog(R.id.btnBreakRequest);
        waitFor("the request sent", () -> "Počkajte na schválenie".equals(snackbarText(main)));
        assertEquals(WorklogEnum.RequestStatus.NEW, approval(userInfo(), WorklogEnum.Status.ON_BREAK));
        snackbarGone(main.getWindow());

        menu = fabMenu(main);
        assertFalse(menu.findViewById(R.id.btnBreakRequest).isEnabled());
        assertTrue(menu.findViewById(R.id.btnBreakCancel).isEnabled());
        assertFalse(menu.findViewById(R.id.btnOfflineRequest).isEnabled());
        assertFalse(menu.findViewById(R.id.btnOfflineGo).isEnabled());
        clickInDialog(R.id.btnBreakCancel);
        waitFor("the request cancelled", () -> "Žiadosť zrušená".equals(snackbarText(main)));
        assertEquals(WorklogEnum.RequestStatus.CANCELLED, approval(userInfo(), WorklogEnum.Status.ON_BREAK));
    }

    /**
     * Job 18: the FAB menu finishes the shift with the mileage and a note; a mileage that is no
     * number keeps the details open asking for it.
     */
    @Test
    public void fabMenuFinishesTheShift() {
        onlineDriver();
        MainActivity main = openMain();
        fabMenu(main);
        clickInDialog(R.id.btnOfflineGo);
        Dialog details = dialogWith(R.id.etNote);
        assertEquals(View.VISIBLE, details.findViewById(R.id.etNoteLay).getVisibility());
        ((EditText) details.findViewById(R.id.etVehicleMileages)).setText("152500,5");
        clickInDialog(R.id.btnConfirm);
        waitFor("the prompt for a number", () -> "Zadajte stav tachometra číslom".equals(snackbarText(details)));
        assertTrue(details.isShowing());
        ((EditText) details.findViewById(R.id.etVehicleMileages)).setText("152500");
        ((EditText) details.findViewById(R.id.etNote)).setText("Koniec zmeny");
        clickInDialog(R.id.btnConfirm);

        waitFor("the shift finished", () -> "Zmena ukončená".equals(snackbarText(main)));
        waitFor("the offline sheet", () -> sheet(main) instanceof PerSheetOfflineFragment);
        UserDto user = userInfo();
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE, user.getTaxiservice().getWorkStatus());
        assertEquals(152500d, user.getVehicleActive().getMileages(), 0);
    }

    /**
     * Jobs 17 and 18: with approval on, the server refuses to finish the shift until the
     * dispatcher confirms the driver's request; then the same button finishes it.
     */
    @Test
    public void shiftEndWaitsForTheDispatchersConfirmation() {
        Dispatcher.setApprovalWorklog(EMAIL, true);
        onlineDriver();
        MainActivity main = openMain();
        finishFromTheFabMenu(main);
        waitFor("the refusal", () -> snackbarText(main) != null);
        assertEquals("NO_EXISTS_WORKLOG_REQUEST", snackbarText(main));
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.ONLINE, userInfo().getTaxiservice().getWorkStatus());
        snackbarGone(main.getWindow());

        fabMenu(main);
        clickInDialog(R.id.btnOfflineRequest);
        waitFor("the request sent", () -> "Počkajte na schválenie".equals(snackbarText(main)));
        snackbarGone(main.getWindow());
        push(Dispatcher.decideWorklog(EMAIL, WorklogEnum.Status.OFFLINE, true));
        alert("Ukončenie zmeny schválené").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCalls();

        finishFromTheFabMenu(main);
        waitFor("the shift finished", () -> "Zmena ukončená".equals(snackbarText(main)));
        assertEquals(DriverEnum.TaxiserviceDriverWorkStatusEnum.OFFLINE, userInfo().getTaxiservice().getWorkStatus());
    }

    /** Job 16: an open order keeps the FAB menu from starting a break or finishing the shift. */
    @Test
    public void openOrderBlocksBreakAndShiftEnd() {
        acceptedOrder();
        MainActivity main = openMain();
        Dialog menu = fabMenu(main);
        assertFalse(menu.findViewById(R.id.btnBreakGo).isEnabled());
        assertFalse(menu.findViewById(R.id.btnOfflineGo).isEnabled());
    }

    /** Job 19: the map's silence button toggles silence at the server and shows the state. */
    @Test
    public void silenceButtonTogglesSilence() {
        onlineDriver();
        MainActivity main = openMain();
        waitFor("the idle sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        ImageButton silence = map(main).requireView().findViewById(R.id.btnSilence);
        assertEquals(View.VISIBLE, silence.getVisibility());

        silence.performClick();
        waitFor("silence on", () -> "Tichý režim zapnutý".equals(snackbarText(main)));
        assertEquals(R.drawable.ic_baseline_volume_off_24, shadowOf(silence.getDrawable()).getCreatedFromResId());
        assertTrue(userInfo().getTaxiservice().getSilence());
        snackbarGone(main.getWindow());

        silence.performClick();
        waitFor("silence off", () -> "Tichý režim vypnutý".equals(snackbarText(main)));
        assertEquals(R.drawable.ic_baseline_volume_up_24, shadowOf(silence.getDrawable()).getCreatedFromResId());
        assertFalse(userInfo().getTaxiservice().getSilence());

        // a toggle answered after the driver left the app is let go
        StubServer.answersHeld(() -> {
            silence.performClick();
            leave(main);
        });
        waitForCalls();
        assertTrue(userInfo().getTaxiservice().getSilence());
        // the Rx form of the toggle reaches the same endpoint
        assertFalse(api(IUserService.class).toggleSilence2().subscribeOn(Schedulers.io()).blockingGet());
    }

    /** Job 19: a taxi service that does not allow silence shows no silence button. */
    @Test
    public void noSilenceButtonWhereSilenceIsNotAllowed() {
        signIn();
        call(api(IUserService.class).changeTaxiservice(DriverChangeTaxiserviceDto.builder().taxiserviceId(2L).build()));
        MainActivity main = openMain();
        waitFor("the offline sheet", () -> sheet(main) instanceof PerSheetOfflineFragment);
        assertEquals(View.GONE, map(main).requireView().findViewById(R.id.btnSilence).getVisibility());
    }

    /** The FAB menu over the map, opened by the FAB. */
    private Dialog fabMenu(MainActivity main) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(main, R.id.fab);
        waitFor("the FAB menu", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof FabActionBottomSheetDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** Finish work from the FAB menu with the details left empty. */
    private void finishFromTheFabMenu(MainActivity main) {
        fabMenu(main);
        clickInDialog(R.id.btnOfflineGo);
        dialogWith(R.id.etNote);
        clickInDialog(R.id.btnConfirm);
    }

    /** The dialog shown last, once it holds the view. */
    private Dialog dialogWith(int id) {
        waitFor("a dialog with " + app.getResources().getResourceEntryName(id),
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private StartWorkFragment startWorkScreen(MainActivity main) {
        waitFor("the start-work screen", () -> center(main) instanceof StartWorkFragment);
        Fragment screen = center(main);
        RecyclerView vehicles = screen.requireView().findViewById(R.id.rv);
        waitFor("the vehicles", () -> vehicles.getAdapter().getItemCount() == 2);
        return (StartWorkFragment) screen;
    }

    /** The text of the snackbar shown now in the dialog, or null. */
    private static String snackbarText(Dialog dialog) {
        TextView text = dialog.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static WorklogEnum.RequestStatus approval(UserDto user, WorklogEnum.Status type) {
        return user.getWorklogRequestApproval().stream().filter(a -> a.getType() == type).findFirst()
                .map(WorklogRequestApprovalDto::getStatus).get();
    }
}
