package com.renlelix.taxximodriverv2.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import com.renlelix.taxximodriverv2.room.entity.UserEntity;

/**
 * Access to the stored user.
 */
@Dao
public interface UserDao {

    /**
     * A user with the same id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UserEntity userEntity);
}
