/*
 * Shares the latest Location between observers; it starts with no value, accepts posts from any
 * thread and hands out only a read-only LiveData.
 */
package com.renlelix.taxximodriverv2.model;

import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CurrentLocationViewModel extends ViewModel {
    private final MutableLiveData<Location> selectedItem = new MutableLiveData<Location>();

    public void selectItem(Location item) {
        selectedItem.postValue(item);
    }

    public LiveData<Location> getSelectedItem() {
        return selectedItem;
    }
}
