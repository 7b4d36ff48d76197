package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelix.taxximodriverv2.calllog.CallLogFragment;
import com.renlelix.taxximodriverv2.map.perbottomsheet.PerSheetIdleFragment;
import com.renlelix.taxximodriverv2.map.streetorder.StreetOrderDialogFragment;
import com.renlelix.taxximodriverv2.model.dto.CallLogDto;
import com.renlelix.taxximodriverv2.model.dto.user.DriverChangeTaxiserviceDto;
import com.renlelix.taxximodriverv2.networking.ICallLogService;
import com.renlelix.taxximodriverv2.networking.IUserService;

import org.junit.Test;

import java.util.List;

/**
 * Job 33: the call log, opened from the map's button, with the PBX call back and a new order for
 * a caller.
 */
public class CallLogTest extends AppTestBase {

    /** Job 33: the log lists the calls, calls a caller back through the PBX and starts an order for the caller. */
    @Test
    public void callLogCallsBackAndStartsAnOrder() {
        onlineDriver();
        MainActivity main = openMainWithCallLog();
        RecyclerView list = openCallLog(main);
        List<CallLogDto> calls = call(api(ICallLogService.class).getCallLogs());
        waitFor("the calls", () -> list.getAdapter().getItemCount() == calls.size());
        View newest = row(list, 0);
        assertEquals("Pani Nováková", text(newest, R.id.tvClientNickname));
        assertEquals("+421905123456", text(newest, R.id.tvClientPhone));

        newest.findViewById(R.id.btnCreateCall).performClick();
        clickInDialog(R.id.btnConfirm);
        waitFor("the PBX call", () -> "Hovor sa uskutočňuje".equals(snackbarText(main)));

        row(list, 0).findViewById(R.id.btnCreateOrder).performClick();
        waitFor("the street order form", () -> shown(main, StreetOrderDialogFragment.class) != null);
        assertEquals("+421905123456", text(shown(main, StreetOrderDialogFragment.class).requireView(), R.id.etClientPhone));
        assertFalse(center(main) instanceof CallLogFragment);
    }

    /** Job 33: each row offers what its call allows, newest first. */
    @Test
    public void rowsFollowTheirCall() {
        onlineDriver();
        RecyclerView list = openCallLog(openMainWithCallLog());
        waitFor("the calls", () -> list.getAdapter().getItemCount() == 4);

        View call = row(list, 0);
        assertEquals("Hovor", text(call, R.id.tvOrderId));
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnCreateOrder).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.tvDriverName).getVisibility());

        View othersOrder = row(list, 1);
        assertEquals("11111111-0000-4000-8000-000000000004", text(othersOrder, R.id.tvOrderId));
        assertEquals("Peter Novák", text(othersOrder, R.id.tvDriverName));
        assertEquals(View.GONE, othersOrder.findViewById(R.id.btnCreateOrder).getVisibility());

        View info = row(list, 2);
        assertEquals("Info", text(info, R.id.tvOrderId));
        assertEquals(View.GONE, info.findViewById(R.id.tvClientNickname).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnCreateOrder).getVisibility());

        assertEquals("22222222-0000-4000-8000-000000000001 (Moje)", text(row(list, 3), R.id.tvOrderId));
    }

    /**
     * Job 33: the map offers no log to a driver online in a service whose dispatch does not show
     * it to drivers (Taxi Senec).
     */
    @Test
    public void noCallLogWhereTheServiceHidesIt() {
        signIn();
        call(api(IUserService.class).changeTaxiservice(new DriverChangeTaxiserviceDto(2L)));
        onlineDriver();
        MainActivity main = openMain();
        waitFor("the online sheet", () -> sheet(main) instanceof PerSheetIdleFragment);
        assertEquals(View.GONE, main.findViewById(R.id.cvBtnCallLog).getVisibility());
        assertEquals(0, call(api(ICallLogService.class).getCallLogs()).size());
    }

    /** Opens MainActivity and waits for the map's call-log button. */
    private MainActivity openMainWithCallLog() {
        MainActivity main = openMain();
        waitFor("the call-log button", () -> main.findViewById(R.id.cvBtnCallLog).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Clicks the map's call-log button; returns the log's list. */
    private RecyclerView openCallLog(MainActivity main) {
        click(main, R.id.btnCallLog);
        waitFor("the call log", () -> center(main) instanceof CallLogFragment && center(main).getView() != null);
        return center(main).requireView().findViewById(R.id.rv);
    }
}
