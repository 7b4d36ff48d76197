package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renlelix.taxximodriverv2.model.dto.UpdateFcmTokenDto;
import com.renlelix.taxximodriverv2.networking.IUserService;

import org.junit.Test;

import java.time.Duration;

/**
 * Job 10: MainActivity asks the server every 5 minutes whether this device still gets the
 * driver's orders, and warns when it does not.
 */
public class FcmCheckTest extends AppTestBase {

    @Test
    public void checkEveryFiveMinutesWarnsOnceAnotherDeviceGetsTheOrders() {
        MainActivity main = openMain();

        // the server holds this device's token: the check at 5 minutes says nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitForCalls();
        assertNull(snackbarText(main));

        // the driver signs in on another device, whose token the server keeps from now on
        call(api(IUserService.class).login(UpdateFcmTokenDto.builder().token("fcm-other-device").build()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(1));
        waitForCalls();
        assertNull("no check before the next 5 minutes", snackbarText(main));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the warning", () -> snackbarText(main) != null);
        assertEquals("Na tomto zariadení neprijímate objednávky. Ak chcete opäť prijímať objednávky, reštartujte túto "
                + "Taxximo aplikáciu a predtým sa odhláste na inom zariadení.", snackbarText(main));
    }
}
