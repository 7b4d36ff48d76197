/*
 * Drives the street order dialog of MainActivity through its UI against the stub server. It then
 * checks the orders that the stub API lists afterwards, or the refusal snackbars shown instead.
 * Each test first makes an online driver and opens the main screen. It then opens the dialog
 * either from the map button, which fills in the caller's phone, or from the FAB menu, which
 * leaves the phone empty. Small helpers wait for the dialog and the locality picker as fragments.
 * Others pick a date and time through the two picker dialogs and confirm an AlertDialog, idling
 * the main looper after each click.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.renlelix.taxximodriverv2.component.TimePickerDialogCustom;
import com.renlelix.taxximodriverv2.enums.FilterEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.map.addresschange.DelayAutoCompleteTextView;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetAcceptedFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.streetorder.StreetOrderDialogFragment;
import com.renlelix.taxximodriverv2.map.streetorder.picklocality.PickLocalityDialog;
import com.renlelix.taxximodriverv2.model.dto.order.CreateStreetOrder;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderListDto;
import com.renlelix.taxximodriverv2.model.dto.order.WaypointDto;
import com.renlelix.taxximodriverv2.networking.IOrderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * Job 27: the street order dialog: the caller's phone from the PBX, board, destination and stops
 * (suggestions, place search, localities), filters, time and multi-time, and the order it sends.
 */
public class StreetOrderTest extends AppTestBase {

    /**
     * Expected in etClientPhone once the dialog is opened from the map, and as the client phone of
     * every order that test creates.
     */
    private static final String CALLER = "+421905123456";
    /**
     * Expected as the first of the caller's suggested addresses, then as the board address and as
     * the first waypoint.
     */
    private static final String STATION = "Hlavná stanica, Predstaničné námestie 1, Bratislava";

    /**
     * Job 27: from the map, a timed order for the caller on the line, on two days, with a stop,
     * a locality as destination and filters, is sent to the dispatch.
     */
    @Test
    public void timedOrderIsCreatedForTheCaller() {
        onlineDriver();
        MainActivity main = openMain();
        View dialog = openFromTheMap(main);

        // the board among the caller's last addresses
        RecyclerView suggestions = dialog.findViewById(R.id.recyclerView);
        // The caller's address list must hold exactly 4 entries, and row 0 must be the station.
        waitFor("the caller's addresses", () -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 4);
        assertEquals(STATION, text(row(suggestions, 0), R.id.tvAddress));
        row(suggestions, 0).findViewById(R.id.card).performClick();
        assertEquals(STATION, text(dialog, R.id.etBoard));

        // the destination from the locality list
        dialog.findViewById(R.id.btnPickDestLocality).performClick();
        pickLocality(main, "Senec");
        assertEquals("Senec", text(dialog, R.id.etDestination));

        // a stop found by the place search
        dialog.findViewById(R.id.btnAddWaypoint).performClick();
        RecyclerView stops = dialog.findViewById(R.id.rvWaypoint);
        // The stop's text field sits in the first row of the waypoint list that btnAddWaypoint has
        // just added.
        DelayAutoCompleteTextView stop = row(stops, 0).findViewById(R.id.etText);
        windowOnTop(main);
        stop.requestFocus();
        stop.setText("eurovea");
        // The place search must return exactly one match and show its popup before that match can
        // be chosen.
        waitFor("the place found", () -> stop.getAdapter().getCount() == 1);
        waitFor("the suggestions", stop::isPopupShowing);
        // Selecting row 0 and completing stands in for a tap on the only suggestion.
        stop.setListSelection(0);
        stop.performCompletion();
        waitFor("the chosen stop", () -> "Eurovea, Pribinova 8, Bratislava".equals(text(row(stops, 0), R.id.etText)));

        // filters
        dialog.findViewById(R.id.btnFilter).performClick();
        // The filter dialog is taken as the latest dialog right after the click, so no other
        // dialog may open in between.
        AlertDialog filters = (AlertDialog) ShadowDialog.getLatestDialog();
        filters.findViewById(R.id.toggleAnimalSmall).performClick();
        filters.findViewById(R.id.toggleMaxPerson4).performClick();
        positive(filters);

        // a timed order, tomorrow at 10:30 and the day after
        dialog.findViewById(R.id.toggleOrderTypeTime).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dateTimeLay).getVisibility());
        assertFalse(dialog.findViewById(R.id.btnMultiTime).isEnabled());
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        pickDateAndTime(dialog, tomorrow, "10", "30");
        assertTrue(dialog.findViewById(R.id.btnMultiTime).isEnabled());
        dialog.findViewById(R.id.btnMultiTime).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView dayList = days.findViewById(R.id.rv);
        // The day list offers 14 rows, and row 0 cannot be chosen. The asserts at the end expect
        // the click on row 2 to add the day after tomorrow as the second day.
        assertEquals(14, dayList.getAdapter().getItemCount());
        assertFalse(row(dayList, 0).findViewById(R.id.cardView).isEnabled());
        row(dayList, 2).findViewById(R.id.cardView).performClick();
        positive(days);

        ((TextView) dialog.findViewById(R.id.etNote)).setText("Volajte pri príchode");
        // For an order with the caller's phone, taking it at once is not offered, so creating it
        // is the only way to send it.
        assertFalse(dialog.findViewById(R.id.btnAcceptOrder).isEnabled());
        // Called before each action whose snackbar text is awaited, as throughout these tests.
        snackbarGone(main.getWindow());
        dialog.findViewById(R.id.btnNewOrder).performClick();
        waitFor("the confirmation", () -> "Objednávka vytvorená".equals(snackbarText(main)));
        waitFor("the dialog to close", () -> shown(main, StreetOrderDialogFragment.class) == null);

        // Only orders with the DRIVER_ANDROID source are kept, sorted by requested time, so that
        // index i matches tomorrow plus i days.
        List<OrderListDto> created = call(api(IOrderService.class).getOrderList()).stream()
                .filter(o -> o.getSource() == OrderEnum.Source.DRIVER_ANDROID)
                .sorted(Comparator.comparing(OrderListDto::getRequestedTime))
                .collect(Collectors.toList());
        // One order is created for each chosen day: tomorrow and the day after.
        assertEquals(2, created.size());
        for (int i = 0; i < 2; i++) {
            OrderListDto order = created.get(i);
            assertEquals(OrderEnum.Status.PLANNED, order.getStatus());
            assertEquals(OrderEnum.Type.TIME, order.getType());
            assertEquals(CALLER, order.getClientPhone());
            assertEquals("Volajte pri príchode", order.getNote());
            assertEquals(FilterEnum.Animal.SMALL, order.getFilter().getAnimal());
            assertEquals(Integer.valueOf(4), order.getFilter().getMaxPerson());
            // Waypoints run board, stop, destination. The stop sits between the two addresses even
            // though it was added after the destination.
            assertEquals(List.of(STATION, "Eurovea, Pribinova 8, Bratislava", "Senec"),
                    order.getWaypointList().stream().map(WaypointDto::getAddress).collect(Collectors.toList()));
            // The time is compared in the system zone, with seconds and nanos dropped, because the
            // picker sets only the hour and minute. For example, a picked 10:30 must come back as
            // 10:30 on each day.
            ZonedDateTime at = order.getRequestedTime().withZoneSameInstant(ZoneId.systemDefault());
            assertEquals(tomorrow.plusDays(i), at.toLocalDate());
            assertEquals(LocalTime.of(10, 30), at.toLocalTime().withSecond(0).withNano(0));
        }
    }

    /**
     * Job 27: a street order (from the FAB menu, no client phone) needs both addresses chosen,
     * takes at most 2 stops and only filled ones; then the driver takes it at once.
     */
    @Test
    public void streetOrderNeedsItsAddresses() throws Exception {
        onlineDriver();
        MainActivity main = openMain();
        // The FAB is clicked only after the idle sheet is showing.
        waitFor("the idle sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        click(main, R.id.fab);
        clickInDialog(R.id.btnStreetOrder);
        View dialog = dialog(main);
        // Opened from the FAB there is no instant type and no "new order" button, so accepting is
        // the only way to send.
        assertEquals(View.GONE, dialog.findViewById(R.id.toggleOrderTypeInstant).getVisibility());
        assertFalse(dialog.findViewById(R.id.btnNewOrder).isEnabled());
        snackbarGone(main.getWindow());
        // With neither address chosen, accepting is refused with a snackbar.
        dialog.findViewById(R.id.btnAcceptOrder).performClick();
        waitFor("the refusal", () -> "Vyberte adresy".equals(snackbarText(main)));
        snackbarGone(main.getWindow());

        dialog.findViewById(R.id.etBoard).requestFocus();
        ((TextView) dialog.findViewById(R.id.etBoard)).setText("nivy");
        RecyclerView suggestions = dialog.findViewById(R.id.recyclerView);
        // Typing "nivy" into the focused board field must yield exactly one place suggestion.
        waitFor("the place found", () -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 1);
        row(suggestions, 0).findViewById(R.id.card).performClick();
        assertEquals("Nivy, Mlynské nivy 5, Bratislava", text(dialog, R.id.etBoard));
        dialog.findViewById(R.id.btnPickDestLocality).performClick();
        pickLocality(main, "Pezinok");

        // The third click goes over the limit of 2 stops: it is refused with a snackbar, and the
        // list keeps 2 rows.
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(R.id.btnAddWaypoint).performClick();
        }
        waitFor("the refusal", () -> "Maximálny počet prejazdových bodov 2".equals(snackbarText(main)));
        snackbarGone(main.getWindow());
        RecyclerView stops = dialog.findViewById(R.id.rvWaypoint);
        assertEquals(2, stops.getAdapter().getItemCount());
        // Empty stops block accepting, even though both addresses are set.
        dialog.findViewById(R.id.btnAcceptOrder).performClick();
        waitFor("the refusal", () -> "Vyplňte všetky prejazdové body".equals(snackbarText(main)));
        // Both clicks go to the same button. Only one stop may disappear, so the wait below
        // expects 1 row rather than 0.
        View delete = row(stops, 0).findViewById(R.id.btnDelete);
        delete.performClick();
        delete.performClick();
        waitFor("one stop", () -> stops.getAdapter().getItemCount() == 1);
        row(stops, 0).findViewById(R.id.btnDelete).performClick();
        waitFor("no stop", () -> stops.getAdapter().getItemCount() == 0);

        // With no stops left, accepting succeeds and the sheet switches to the accepted order.
        dialog.findViewById(R.id.btnAcceptOrder).performClick();
        waitFor("the accepted order's sheet", () -> sheet(main) instanceof PerSheetAcceptedFragment);
        OrderDetailDto order = call(api(IOrderService.class).getActualOrder()).get(0);
        assertEquals(OrderEnum.Type.STREET, order.getType());
        assertEquals(OrderEnum.Status.ACCEPTED, order.getStatus());
        // Only board and destination remain, because both stops were deleted.
        assertEquals(List.of("Nivy, Mlynské nivy 5, Bratislava", "Pezinok"),
                order.getWaypointList().stream().map(WaypointDto::getAddress).collect(Collectors.toList()));
        // a street order with a stop goes into a bundle whole
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(CreateStreetOrder.builder()
                .waypoints(List.of(CreateStreetOrder.CreateWaypointDto.builder().address("Pezinok").build())).build());
    }

    /**
     * Job 27: a timed order needs a date and time that are not past; the taxi status shows the
     * planned orders. Nothing is sent meanwhile; then a street order sent as the driver leaves
     * the app is created.
     */
    @Test
    public void timedOrderNeedsAFutureTime() {
        onlineDriver();
        MainActivity main = openMain();
        View dialog = openFromTheMap(main);
        RecyclerView suggestions = dialog.findViewById(R.id.recyclerView);
        waitFor("the caller's addresses", () -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 4);
        row(suggestions, 0).findViewById(R.id.card).performClick();
        dialog.findViewById(R.id.btnPickDestLocality).performClick();
        pickLocality(main, "Senec");

        // Choosing the timed type without a date and time is refused when creating.
        dialog.findViewById(R.id.toggleOrderTypeTime).performClick();
        snackbarGone(main.getWindow());
        dialog.findViewById(R.id.btnNewOrder).performClick();
        waitFor("the refusal", () -> "Vyberte dátum a čas".equals(snackbarText(main)));
        snackbarGone(main.getWindow());
        // Today at 00:00 counts as past. The choice is rejected and the field is cleared, so
        // multi-time stays disabled.
        pickDateAndTime(dialog, LocalDate.now(), "0", "0");
        waitFor("the refusal", () -> "Dátum a čas nemôže byť v minulosti".equals(snackbarText(main)));
        assertEquals("", text(dialog, R.id.etDateTime));
        assertFalse(dialog.findViewById(R.id.btnMultiTime).isEnabled());
        snackbarGone(main.getWindow());
        // Because the rejected time was cleared, the next attempt gets the "choose date and time"
        // refusal again.
        dialog.findViewById(R.id.btnNewOrder).performClick();
        waitFor("the refusal", () -> "Vyberte dátum a čas".equals(snackbarText(main)));

        dialog.findViewById(R.id.btnTaxiStatus).performClick();
        AlertDialog status = (AlertDialog) ShadowDialog.getLatestDialog();
        // "-" is the text until the status has loaded. The expected 0 and 1 planned counts come
        // from the stub server's data.
        waitFor("the taxi service's status", () -> !"-".equals(text(status.getWindow().getDecorView(), R.id.tvPlanning30)));
        assertEquals("0", text(status.getWindow().getDecorView(), R.id.tvPlanning15));
        assertEquals("1", text(status.getWindow().getDecorView(), R.id.tvPlanning30));
        assertTrue(text(status.getWindow().getDecorView(), R.id.tvAvgWaitingTime).endsWith(" min"));
        // None of the refused attempts may have reached the server as an order.
        assertTrue(call(api(IOrderService.class).getOrderList()).stream().noneMatch(o -> o.getSource() == OrderEnum.Source.DRIVER_ANDROID));

        status.dismiss();
        dialog.findViewById(R.id.toggleOrderTypeStreet).performClick();
        // The click that sends the street order and leaving the app both run inside
        // StubServer.answersHeld. waitForCalls then lets the calls finish before the order is
        // looked for.
        StubServer.answersHeld(() -> {
            dialog.findViewById(R.id.btnNewOrder).performClick();
            leave(main);
        });
        waitForCalls();
        assertTrue(call(api(IOrderService.class).getOrderList()).stream().anyMatch(o -> o.getSource() == OrderEnum.Source.DRIVER_ANDROID));
    }

    /** Opens the dialog with the map's street order button; it finds the caller's phone. */
    private View openFromTheMap(MainActivity main) {
        click(main, R.id.btnStreetOrder);
        View dialog = dialog(main);
        // Opening from the map is done once the caller's phone appears in etClientPhone.
        waitFor("the caller's phone", () -> CALLER.equals(text(dialog, R.id.etClientPhone)));
        return dialog;
    }

    private View dialog(MainActivity main) {
        // Waits until the street order dialog fragment is shown, then returns its view.
        waitFor("the street order dialog", () -> shown(main, StreetOrderDialogFragment.class) != null);
        return shown(main, StreetOrderDialogFragment.class).requireView();
    }

    /** Picks the locality by name in the locality dialog just opened. */
    private void pickLocality(MainActivity main, String name) {
        // The locality picker is found by its fragment tag. Both the fragment and its dialog must
        // exist before the list is read.
        waitFor("the locality dialog", () -> localities(main) != null && localities(main).getDialog() != null);
        RecyclerView list = localities(main).getDialog().findViewById(R.id.rv);
        // Exactly 5 localities are expected, and only those rows are scanned. A name not among
        // them fails the test with an AssertionError.
        waitFor("the localities", () -> list.getAdapter().getItemCount() == 5);
        for (int i = 0; i < 5; i++) {
            if (name.equals(text(row(list, i), R.id.tvName))) {
                row(list, i).findViewById(R.id.cardView).performClick();
                // Returns only after the picker fragment is gone, so the caller reads the
                // filled-in destination.
                waitFor("the locality dialog to close", () -> localities(main) == null);
                return;
            }
        }
        throw new AssertionError("no locality " + name);
    }

    private static PickLocalityDialog localities(MainActivity main) {
        // Returns null while no fragment with this tag is added.
        return (PickLocalityDialog) main.getSupportFragmentManager().findFragmentByTag("picklocality");
    }

    /** Picks the date in the date dialog and the hour and minute chips in the time dialog. */
    private void pickDateAndTime(View dialog, LocalDate date, String hour, String minute) {
        dialog.findViewById(R.id.btnDateTime).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the minus one; for example, March is passed as
        // 2.
        datePicker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the date is confirmed lets the time dialog open, so it is the latest dialog
        // on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialogCustom timePicker = (TimePickerDialogCustom) ShadowDialog.getLatestDialog();
        chip(timePicker.findViewById(R.id.chipGroupHours), hour).performClick();
        chip(timePicker.findViewById(R.id.chipGroupMinutes), minute).performClick();
        // The chosen chips must read back zero-padded. For example, "0" and "0" give "00:00", and
        // "10" and "30" give "10:30".
        assertEquals(String.format("%02d:%02d", Integer.parseInt(hour), Integer.parseInt(minute)), text(timePicker.getWindow().getDecorView(), R.id.tvTime));
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Chip chip(ViewGroup group, String label) {
        // Each child of the group is cast to Chip and matched on its whole label. contentEquals
        // compares the string with the chip's CharSequence text.
        for (int i = 0; i < group.getChildCount(); i++) {
            Chip chip = (Chip) group.getChildAt(i);
            if (label.contentEquals(chip.getText())) {
                return chip;
            }
        }
        throw new AssertionError("no chip " + label);
    }

    private static void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's confirm handling run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
