/*
 * Drives the driver app through an order's life under Robolectric, against the stub server. An
 * offer pushed to the open map is accepted or refused, then the accepted order moves through
 * waiting, the ride and its end, with the near-waypoint prompt and the waiting stopwatch. Each
 * test builds its state with helpers inherited from AppTestBase, the Dispatcher, or direct calls
 * to the app's order API through nextStatus. It then works the screen by clicking views and
 * answering the dialog shown last. Results are checked both on screen and on the server, through
 * actualOrder.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.renlelix.taxximodriverv2.component.neworder.NewOrderBottomSheetFragment;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import com.renlelix.taxximodriverv2.map.payment.OrderPaymentFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetAcceptedFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetInProgressFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetWaitingFragment;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderGoNextStatusDto;
import com.renlelix.taxximodriverv2.model.dto.order.UpdateWaypointDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.Dispatcher;
import stubserver.StubServer;

/**
 * Jobs 20, 21 and 22: an offered order is accepted, then driven through its statuses on the map's
 * bottom sheet, with the near-waypoint prompt and the waiting stopwatch.
 */
public class OrderTest extends AppTestBase {

    /**
     * The addresses the Dispatcher's offer carries and the sheets must show; the waypoint test
     * reuses them as its first and last points.
     */
    private static final String BOARD = "Hlavná stanica, Predstaničné námestie 1, Bratislava";
    private static final String DESTINATION = "Eurovea, Pribinova 8, Bratislava";

    /** Job 20: the offer's sheet shows the order, one without an animal filter, and the driver accepts it. */
    @Test
    public void offeredOrderIsAccepted() {
        onlineDriver();
        MainActivity main = openMain();
        Map<String, String> offer = Dispatcher.newOrder(EMAIL);
        // The push is a plain map of fields; dropping this key sends an offer with no animal
        // filter, so the sheet must cope with the field absent.
        offer.remove("filterAnimal");
        View sheet = offer(main, offer);
        assertEquals(BOARD, text(sheet, R.id.etBoardAddress));
        assertEquals(DESTINATION, text(sheet, R.id.etDestAddress));
        assertEquals("Zákazník 1", text(sheet, R.id.chipClientNickname));

        sheet.findViewById(R.id.btnConfirm).performClick();
        // The accept answer arrives asynchronously, so the sheet swap and the snackbar are waited
        // for rather than asserted at once.
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);
        waitFor("the confirmation", () -> "Objednávka bola akceptovaná".equals(snackbarText(main)));
        // The offer's sheet, added under the tag NEW_ORDER, must be gone after the accept.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("NEW_ORDER"));
        assertEquals(offer.get("orderId"), actualOrder().getId().toString());
        assertEquals(OrderEnum.Status.ACCEPTED, actualOrder().getStatus());
    }

    /** Job 20: a timed offer shows its time; accepting it after the dispatcher withdrew it is refused. */
    @Test
    public void withdrawnOfferIsRefused() {
        onlineDriver();
        MainActivity main = openMain();
        Map<String, String> offer = Dispatcher.newOrder(EMAIL, OrderEnum.Type.TIME, OrderEnum.Source.DISPATCH_TAXISERVICE);
        View sheet = offer(main, offer);
        Chip time = sheet.findViewById(R.id.chipRequestedTime);
        // The offer carries an ISO zoned time; the chip shows it moved into the device's zone as
        // day.month.year hours:minutes, so the check holds in any zone.
        assertEquals(ZonedDateTime.parse(offer.get("requestedTime")).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")), time.getText().toString());

        // Withdrawn on the server while the sheet is still open, so the click below sends an
        // accept that the server refuses.
        Dispatcher.abortOrder(EMAIL, UUID.fromString(offer.get("orderId")));
        sheet.findViewById(R.id.btnConfirm).performClick();
        waitFor("the refusal", () -> "Nepodarilo sa akceptovať objednávku".equals(snackbarText(main)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("NEW_ORDER"));
        // After the refusal the map falls back to the idle sheet, and the server holds no current
        // order.
        assertTrue(sheet(main) instanceof PerSheetIdleFragment);
        assertTrue(call(api(IOrderService.class).getActualOrder()).isEmpty());
    }

    /**
     * Job 21: near the board the prompt offers the arrival; the sheet's buttons start and finish
     * the ride; the finished order opens the payment.
     */
    @Test
    public void rideGoesThroughItsStatuses() {
        acceptedOrder();
        MainActivity main = openMain();
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);
        assertEquals("Na ceste po zákazníka", map(main).getPerSheetTvMainInfo().getText().toString());
        assertEquals(BOARD, map(main).getPerSheetTvMainInfo2().getText().toString());
        // Placing the driver beside the board opens the near-waypoint prompt, read below from the
        // dialog shown last.
        driverAt(48.1585, 17.1062);
        assertEquals(BOARD, dialogText(R.id.tvAddress));
        assertEquals("Som na mieste", dialogText(R.id.btnConfirm));
        // Two confirmations: the prompt's button, then the button of the dialog shown after it;
        // only then does the order reach WAITING.
        clickInDialog(R.id.btnConfirm);
        clickInDialog(R.id.btnConfirm);
        waitFor("the waiting sheet", () -> sheet(main) instanceof PerSheetWaitingFragment);
        assertEquals("Čakám zákazníka", map(main).getPerSheetTvMainInfo().getText().toString());
        assertEquals(OrderEnum.Status.WAITING, actualOrder().getStatus());

        // From WAITING, the sheet's own button needs one confirmation and moves the order to
        // IN_PROGRESS, with the destination as the second line.
        sheet(main).requireView().findViewById(R.id.btnPSheetWaitingNextBtn).performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the ride's sheet", () -> sheet(main) instanceof PerSheetInProgressFragment);
        assertEquals("Veziem zákazníka", map(main).getPerSheetTvMainInfo().getText().toString());
        assertEquals(DESTINATION, map(main).getPerSheetTvMainInfo2().getText().toString());
        assertEquals(OrderEnum.Status.IN_PROGRESS, actualOrder().getStatus());

        // With no point left before the destination, the button reads as the ride's end; its
        // confirmed click finishes the order, and the map opens the payment.
        assertEquals("Ukončiť jazdu", text(sheet(main).requireView(), R.id.btnNext));
        sheet(main).requireView().findViewById(R.id.btnNext).performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the payment screen", () -> center(main) instanceof OrderPaymentFragment);
        assertEquals(OrderEnum.Status.FINISHED, actualOrder().getStatus());
    }

    /** Job 21: starting the ride needs a position; without one nothing is sent. */
    @Test
    public void rideStartNeedsAPosition() {
        UUID orderId = acceptedOrder();
        // One status on from ACCEPTED is WAITING; no driverAt call follows, so the app has no
        // position.
        nextStatus(orderId, 1);
        MainActivity main = openMain();
        waitFor("the waiting sheet", () -> sheet(main) instanceof PerSheetWaitingFragment);
        View start = sheet(main).requireView().findViewById(R.id.btnPSheetWaitingNextBtn);
        start.performClick();
        clickInDialog(R.id.btnConfirm);
        // The missing position shows as a snackbar; the button stays enabled and the server's
        // status is unchanged.
        waitFor("the prompt to turn on GPS", () -> "Zapnite GPS".equals(snackbarText(main)));
        assertTrue(start.isEnabled());
        assertEquals(OrderEnum.Status.WAITING, actualOrder().getStatus());
    }

    /**
     * Job 21: during the ride, within 100 m of the next point the prompt passes it; at the
     * destination it offers the end, once per point.
     */
    @Test
    public void nearWaypointPromptPassesThePoints() {
        UUID orderId = acceptedOrder();
        nextStatus(orderId, 1);
        // Replaces the route with three points, so one intermediate point lies between board and
        // destination; this is done while WAITING, before the next line starts the ride.
        call(api(IOrderService.class).updateWaypoints(orderId, List.of(
                UpdateWaypointDto.builder().address(BOARD).latitude(48.1589).longitude(17.1062).build(),
                UpdateWaypointDto.builder().address("Most SNP, Bratislava").latitude(48.1392).longitude(17.1045).build(),
                UpdateWaypointDto.builder().address(DESTINATION).latitude(48.1405).longitude(17.1223).build())));
        nextStatus(orderId, 1);
        MainActivity main = openMain();
        waitFor("the ride's sheet", () -> sheet(main) instanceof PerSheetInProgressFragment);
        // While an intermediate point remains, the next button passes a point instead of ending
        // the ride.
        assertEquals("Prejazd bodom", text(sheet(main).requireView(), R.id.btnNext));

        // The middle point is at latitude 48.1392. 48.1450 is 0.0058 degrees north, about 645 m at
        // roughly 111 km per degree, so no prompt opens; 48.1395 is 0.0003 degrees, about 33 m, so
        // one does.
        driverAt(48.1450, 17.1045);
        assertNull("no prompt 600 m away", ShadowDialog.getLatestDialog());
        driverAt(48.1395, 17.1045);
        assertEquals("Most SNP, Bratislava", dialogText(R.id.tvAddress));
        assertEquals("Prejazd bodom", dialogText(R.id.btnConfirm));
        clickInDialog(R.id.btnConfirm);
        clickInDialog(R.id.btnConfirm);
        // The status stays IN_PROGRESS, so only the button's label shows the pass; the server
        // marks the middle waypoint, index 1, COMPLETED.
        waitFor("the last point", () -> sheet(main) instanceof PerSheetInProgressFragment
                && "Ukončiť jazdu".equals(text(sheet(main).requireView(), R.id.btnNext)));
        assertEquals(OrderEnum.Status.IN_PROGRESS, actualOrder().getStatus());
        assertEquals(WaypointEnum.StatusEnum.COMPLETED, actualOrder().getWaypointList().get(1).getStatus());

        // About 0.0003 degrees, some 33 m, from the destination's 48.1405, so the end prompt
        // opens; it is kept to check that no second one follows.
        driverAt(48.1408, 17.1223);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(DESTINATION, dialogText(R.id.tvAddress));
        assertEquals("Ukončiť jazdu", dialogText(R.id.btnConfirm));
        // The prompt is dismissed unanswered, and the driver moves closer still, to about 11 m.
        end.cancel();
        driverAt(48.1406, 17.1223);
        // The latest dialog is still the cancelled one, so coming nearer did not prompt again for
        // a point already offered.
        assertSame("the prompt only once", end, ShadowDialog.getLatestDialog());
    }

    /**
     * Job 22: the waiting timer starts and stops; the stopwatch runs on the map meanwhile, and
     * stops with it; a stop answered after the driver left the app still counts.
     */
    @Test
    public void waitingTimerRunsOnTheMap() {
        // Two statuses from ACCEPTED give IN_PROGRESS, whose sheet has the waiting button.
        nextStatus(acceptedOrder(), 2);
        MainActivity main = openMain();
        waitFor("the ride's sheet", () -> sheet(main) instanceof PerSheetInProgressFragment);
        View sheet = sheet(main).requireView();
        View waiting = main.findViewById(R.id.cvWaiting);
        // The stopwatch card sits on the activity outside the sheet and stays hidden until waiting
        // starts.
        assertEquals(View.GONE, waiting.getVisibility());

        sheet.findViewById(R.id.btnWaiting).performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the waiting to start", () -> "Čakačka zapnutá".equals(snackbarText(main)));
        assertEquals(View.VISIBLE, waiting.getVisibility());
        assertEquals("00:00:00", text(waiting, R.id.tvWaiting));
        assertFalse(sheet.findViewById(R.id.btnNext).isEnabled());
        assertTrue(actualOrder().getActualWaiting() != null);
        // The paused main looper's clock moves two seconds and runs what falls due, so the
        // hours:minutes:seconds text goes from 00:00:00 to 00:00:02 with no real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:02", text(waiting, R.id.tvWaiting));

        sheet.findViewById(R.id.btnWaiting).performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the waiting to stop", () -> waiting.getVisibility() == View.GONE);
        assertTrue(sheet.findViewById(R.id.btnNext).isEnabled());
        assertNull(actualOrder().getActualWaiting());

        sheet.findViewById(R.id.btnWaiting).performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the waiting to start again", () -> waiting.getVisibility() == View.VISIBLE);
        sheet.findViewById(R.id.btnWaiting).performClick();
        // The stub server holds its answers while the stop is confirmed and the app is left, so
        // the answer arrives only after leaving.
        StubServer.answersHeld(() -> {
            clickInDialog(R.id.btnConfirm);
            leave(main);
        });
        // Read before the held answer is released; waitForCalls lets it through, and two seconds
        // later the text must be unchanged, so the late answer still stopped the stopwatch.
        String shown = text(waiting, R.id.tvWaiting);
        waitForCalls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, text(waiting, R.id.tvWaiting));
        assertNull(actualOrder().getActualWaiting());
    }

    /** Takes the order the given number of statuses on, through the app's API. */
    private static void nextStatus(UUID orderId, int times) {
        // One goNextStatus call per step, each moving the order one status on; a count of zero or
        // less sends nothing.
        for (int i = 0; i < times; i++) {
            call(api(IOrderService.class).goNextStatus(OrderGoNextStatusDto.builder().orderId(orderId).build()));
        }
    }

    /**
     * Delivers the offer's push and returns its sheet. The end of the sheet's slide-in animation
     * (the time to confirm) closes it, so its frames must follow the fake clock.
     */
    private View offer(MainActivity main, Map<String, String> offer) {
        // Called before the push, so the sheet's animation already runs on the fake clock when it
        // starts.
        framesOnTheFakeClock();
        push(offer);
        waitFor("the offer's sheet", () -> shown(main, NewOrderBottomSheetFragment.class) != null);
        return shown(main, NewOrderBottomSheetFragment.class).requireView();
    }

    /** The text of a view in the dialog shown last. */
    private static String dialogText(int id) {
        // Buttons are TextViews too, so this also reads a button's label; it fails if no dialog
        // was shown or the id is not in it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static OrderDetailDto actualOrder() {
        // get(0) throws on an empty list, so this is used only while the driver has a current
        // order.
        return call(api(IOrderService.class).getActualOrder()).get(0);
    }
}
