/*
 * Opens the receipt report from the drawer, fills its two date fields through the date and time
 * pickers, and compares the shown totals with the server's own report for the same range. A submit
 * with no dates only prompts; a wide range then narrows to the last twelve hours; last, a submit
 * is left pending while the activity is left and the stub server stops, which is started again
 * once the calls settle.
 */
package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.renlelix.taxximodriverv2.model.dto.DriverReceiptReportDto;
import com.renlelix.taxximodriverv2.networking.IReportService;
import com.renlelix.taxximodriverv2.report.ReportReceiptFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import stubserver.StubServer;

/**
 * Job 36: the receipt report from the drawer, for a range picked with the date and time pickers.
 * Seeded paid orders: 10.30 € finished today, 16.70 € finished yesterday.
 */
public class ReportReceiptTest extends AppTestBase {

    /**
     * Job 36: both ends are required; the picked range's totals are shown; a report that fails
     * after the driver left is let go.
     */
    @Test
    public void reportSumsThePickedRange() {
        MainActivity main = openMain();
        click(main, R.id.menu_report_receipt);
        // The fragment and its view are both waited for, since the view is read right after.
        waitFor("the report", () -> center(main) instanceof ReportReceiptFragment && center(main).getView() != null);
        View report = center(main).requireView();

        report.findViewById(R.id.btnSubmit).performClick();
        waitFor("the prompt", () -> "Zadajte oba dátumy".equals(snackbarText(main)));

        // Seconds are cut off because the pickers only set date, hour and minute; the server call
        // below must get the same moments the fields hold. From two days ago to an hour ahead
        // covers both seeded orders.
        ZonedDateTime from = ZonedDateTime.now().minusDays(2).truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime to = ZonedDateTime.now().plusHours(1).truncatedTo(ChronoUnit.MINUTES);
        pick(report, R.id.etDateFrom, from);
        pick(report, R.id.etDateTo, to);
        report.findViewById(R.id.btnSubmit).performClick();
        waitFor("the totals", () -> text(report, R.id.etOrderCount).length() > 0);

        // The server's own report for the same range is the reference for the text on screen.
        DriverReceiptReportDto server = call(api(IReportService.class).getReceiptReport(from, to));
        assertEquals(2, server.getOrderCount().intValue());
        assertEquals("2", text(report, R.id.etOrderCount));
        assertEquals("" + server.getPriceTotal(), text(report, R.id.etPriceTotal));
        // Both seeded orders add up: 10.30 + 16.70 = 27.0, compared within 0.001 against
        // floating-point error.
        assertEquals(27.0, Double.parseDouble(text(report, R.id.etPriceTotal)), 0.001);
        assertEquals("" + server.getPriceJourney(), text(report, R.id.etPriceJourney));

        // Moving only the start to twelve hours ago leaves one order, the 10.30 one.
        pick(report, R.id.etDateFrom, ZonedDateTime.now().minusHours(12).truncatedTo(ChronoUnit.MINUTES));
        report.findViewById(R.id.btnSubmit).performClick();
        waitFor("the day's totals", () -> text(report, R.id.etOrderCount).equals("1"));
        assertEquals(10.3, Double.parseDouble(text(report, R.id.etPriceTotal)), 0.001);

        // The submit, the leaving and the server's stop all happen inside answersHeld;
        // waitForCalls lets the pending call end, and the test passes only if nothing fails after
        // that.
        StubServer.answersHeld(() -> {
            report.findViewById(R.id.btnSubmit).performClick();
            leave(main);
            StubServer.stop();
        });
        waitForCalls();
        // The server is started again so later tests find it running.
        StubServer.start();
    }

    /** Clicks a date field and sets the moment in the date picker, then in the time picker. */
    private void pick(View report, int field, ZonedDateTime at) {
        report.findViewById(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker counts months from 0, so getMonthValue's 1 to 12 is shifted down: March,
        // 3, becomes 2.
        date.updateDate(at.getYear(), at.getMonthValue() - 1, at.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens only after the date is confirmed.
        waitFor("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.getHour(), at.getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field shows text only once both pickers are done.
        waitFor("the picked moment", () -> text(report, field).length() > 0);
    }
}
