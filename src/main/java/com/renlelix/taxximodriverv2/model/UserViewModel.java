/*
 * Holds the current UserDto and a loading indicator that starts at NONE. Both are LiveData updated
 * through postValue, so callers on background threads can publish results.
 */
package com.renlelix.taxximodriverv2.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.renlelix.taxximodriverv2.enums.LoadingEnum;
import com.renlelix.taxximodriverv2.model.dto.user.UserDto;

public class UserViewModel extends AndroidViewModel {
    private final MutableLiveData<UserDto> item = new MutableLiveData<UserDto>();
    private final MutableLiveData<LoadingEnum> showLoading = new MutableLiveData<LoadingEnum>(LoadingEnum.NONE);

    private SavedStateHandle state;

    public UserViewModel(Application application, SavedStateHandle state){
        super(application);
        this.state = state;
    }

    public MutableLiveData<UserDto> getItem() {
        return item;
    }

    public MutableLiveData<LoadingEnum> getShowLoading() {
        return showLoading;
    }

    public void setItem(UserDto items) {
        item.postValue(items);
    }
    /**
     * Posts the loading state first and then the user, so one call publishes a result together
     * with its loading change.
     */
    public void setItem(UserDto items, LoadingEnum show) {
        showLoading.postValue(show);
        item.postValue(items);
    }

    public void setLoading(LoadingEnum show) {
        showLoading.postValue(show);
    }
}
