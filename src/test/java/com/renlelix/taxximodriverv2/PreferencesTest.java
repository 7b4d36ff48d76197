package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.preference.PreferenceManager;

import com.renlelix.taxximodriverv2.model.dto.InitPosition;
import com.renlelix.taxximodriverv2.utils.MyPreferenceManager;

import org.junit.Test;

import java.util.UUID;

/**
 * The stored objects of MyPreferenceManager, which keep the current order's id, the route and the
 * last position between the app's screens and services.
 */
public class PreferencesTest extends AppTestBase {

    /**
     * A saved object comes back equal; a missing key or unparsable text gives the default;
     * String.class gives plain stored text as it is and a saved text as it was; a boolean is kept
     * as a boolean.
     */
    @Test
    public void storedObjectsComeBack() {
        MyPreferenceManager preferences = MyApplication.getInstance().getMyPreferenceManager();
        UUID orderId = UUID.fromString("11111111-0000-4000-8000-000000000004");
        preferences.saveData("actualOrderId", orderId);
        assertEquals(orderId, preferences.getObject("actualOrderId", null, UUID.class));
        preferences.saveData("lastLocation", new InitPosition(48.1486, 17.1077, 19));
        assertEquals(new InitPosition(48.1486, 17.1077, 19), preferences.getObject("lastLocation", null, InitPosition.class));
        preferences.saveData("routeDistance", 5400);
        assertEquals(Integer.valueOf(5400), preferences.getObject("routeDistance", null, Integer.class));

        preferences.clearData("actualOrderId");
        assertNull(preferences.getObject("actualOrderId", null, UUID.class));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("routeDuration", "dvanásť").commit();
        assertEquals(Integer.valueOf(-1), preferences.getObject("routeDuration", -1, Integer.class));

        // the settings screen keeps the environment as plain text, not JSON; a saved text comes back as it was
        assertEquals("LOCAL", preferences.getObject("environment", "PROD", String.class));
        preferences.saveData("note", "Hlavná \"A\"");
        assertEquals("Hlavná \"A\"", preferences.getObject("note", null, String.class));
        // the street order's switch keeps a plain boolean
        preferences.saveData("local_address", false);
        assertFalse(preferences.getBoolean("local_address", true));
    }
}
