/*
 * Room entity for one stored user: an int primary key and a UserDto payload. It has a no-argument
 * constructor with setters, and a constructor that takes both values.
 */
package com.renlelix.taxximodriverv2.room.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.renlelix.taxximodriverv2.model.dto.user.UserDto;

import java.io.Serializable;

@Entity
public class UserEntity implements Serializable {

    @PrimaryKey
    public int id;

    public UserDto data;

    public UserEntity(int id, UserDto data) {
        this.id = id;
        this.data = data;
    }

    public UserEntity() {
    }

    public void setData(UserDto data) {
        this.data = data;
    }

    public void setId(int id) {this.id = id;}

    public int getId() {
        return id;
    }

    public UserDto getData() {
        return data;
    }
}
