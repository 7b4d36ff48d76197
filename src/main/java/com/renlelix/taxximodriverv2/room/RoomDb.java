package com.renlelix.taxximodriverv2.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;
import com.renlelix.taxximodriverv2.room.dao.UserDao;
import com.renlelix.taxximodriverv2.room.entity.UserEntity;

/**
 * The app's Room database, one instance per process. It holds the stored user.
 */
@Database(entities = {UserEntity.class}, version = 1, exportSchema = false)
@TypeConverters({RoomDb.Converters.class})
public abstract class RoomDb extends RoomDatabase {

    private static volatile RoomDb mInstance;

    public abstract UserDao userDao();

    /**
     * Built on the first call from the application context of the given context. Queries run on
     * the caller's thread; Room refuses them on the main thread.
     */
    public static RoomDb getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RoomDb.class) {
                if (mInstance == null) {
                    mInstance = Room.databaseBuilder(context.getApplicationContext(), RoomDb.class, "app_db").build();
                }
            }
        }
        return mInstance;
    }

    /**
     * Stores a UserDto as JSON text, with java.time values, as MyPreferenceManager does.
     */
    public static class Converters {
        private static final ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .registerModule(new JavaTimeModule());

        @TypeConverter
        public static String fromUserDto(UserDto userDto) {
            if (userDto == null) {
                return null;
            }
            try {
                return objectMapper.writeValueAsString(userDto);
            } catch (JsonProcessingException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @TypeConverter
        public static UserDto toUserDto(String json) {
            if (json == null) {
                return null;
            }
            try {
                return objectMapper.readValue(json, UserDto.class);
            } catch (JsonProcessingException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
