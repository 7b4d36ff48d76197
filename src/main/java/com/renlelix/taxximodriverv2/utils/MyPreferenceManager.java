/*
 * A process-wide singleton over the default SharedPreferences. It stores booleans natively and any
 * other value as Jackson JSON, and reads them back by type. It also writes the user into the Room
 * database. The string constants are the keys of the stored entries.
 */
package com.renlelix.taxximodriverv2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.room.RoomDb;
import com.renlelix.taxximodriverv2.room.entity.UserEntity;

public class MyPreferenceManager {
    private SharedPreferences sharedPreferences;
    private static MyPreferenceManager mInstance = null;
    /**
     * Shared by all reads and writes. The JavaTimeModule registered in the constructor lets
     * java.time values round-trip as JSON.
     */
    private static ObjectMapper objectMapper;
    public static final String FLOATING_WIDGET_X = "floatingWidgetX";
    public static final String FLOATING_WIDGET_Y = "floatingWidgetY";
    public static final String PREF_ACTUAL_ORDER_ID = "actualOrderId";
    public static final String PREF_ROUTE_DISTANCE = "routeDistance";
    public static final String PREF_ROUTE_DURATION = "routeDuration";
    public static final String PREF_LOCAL_ADDRESS = "local_address";
    public static final String PREF_LAST_LOCATION = "lastLocation";
    public static final String PREF_ENVIRONMENT = "environment";
    public static final String PREF_SETTINGS_DARK_MODE = "darkMode";
    public static final String PREF_SETTINGS_FLOATING_ICON = "floatingIcon";

    private MyPreferenceManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
    }

    /**
     * Creates the instance lazily on the first call; later calls return it, whatever context they
     * pass.
     */
    public static MyPreferenceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyPreferenceManager(context);
        }
        return mInstance;
    }

    /**
     * Only for keys written with saveData(name, boolean); SharedPreferences throws
     * ClassCastException if the key holds a string.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        return sharedPreferences.getBoolean(name, defaultValue);
    }

    /**
     * String.class gets plain stored text, such as the settings' own values, back without
     * parsing; a JSON string that saveData stored comes back decoded. A missing key or unparsable
     * JSON returns defaultValue. Keys written with saveData(name, boolean) must be read with
     * getBoolean, not here.
     */
    public <T> T getObject(String name, T defaultValue, Class<T> classType) {
        String json = sharedPreferences.getString(name, null);
        if(json != null) {
            if (classType == String.class && !json.startsWith("\"")) {
                return (T)json;
            }

            try {
                // Jackson parses the stored text into classType. For example, the stored text
                // "\"abc\"" read as String gives abc, and an object saved with saveData comes back
                // as a new instance.
                return objectMapper.readValue(json, classType);
            } catch (JsonProcessingException ex) {
                return defaultValue;
            }

        } else {
            return defaultValue;
        }
    }

    public void clearData(String name) {
        sharedPreferences.edit().remove(name).apply();
    }

    /**
     * Booleans are kept as native preference booleans, not JSON, which is why getBoolean reads
     * them.
     */
    public void saveData(String name, boolean value) {
        sharedPreferences.edit().putBoolean(name, value).apply();
    }

    /**
     * Any other value is stored as its JSON text, so the String abc is kept with quotes. If
     * serialization fails, the old value stays and only the stack trace is printed. apply()
     * updates memory at once and writes to disk in the background.
     */
    public void saveData(String name, Object object) {
        try {
            String json = objectMapper.writeValueAsString(object);
            sharedPreferences.edit().putString(name, json).apply();
        } catch(JsonProcessingException ex) {
            ex.printStackTrace();
        }
    }

    public void saveUserToRoom(UserDto userDto, Context context) {
        try {
            // Always uses id 1 for the stored user and runs on the calling thread. Any failure is
            // rethrown as a RuntimeException without the original cause.
            UserEntity userEntity = new UserEntity(1, userDto);
            RoomDb.getInstance(context).userDao().insert(userEntity);
        } catch(Exception ex) {
            throw new RuntimeException("failed store user");
        }
    }

}
