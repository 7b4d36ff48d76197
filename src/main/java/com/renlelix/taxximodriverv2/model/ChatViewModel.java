/*
 * Keeps chat state for observers: a MessageAllDto whose messagePublicList, messageDispDriverList
 * and orderList start empty, plus two sets recording flagged badge types and flagged order IDs.
 * Every update goes through postValue, so it may be called off the main thread and observers
 * receive it later.
 */
package com.renlelix.taxximodriverv2.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renlelix.taxximodriverv2.enums.MessageBadgeEnum;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class ChatViewModel extends ViewModel {

    private final MutableLiveData<MessageAllDto> item = new MutableLiveData<MessageAllDto>(
            MessageAllDto.builder().messagePublicList(new ArrayList<>()).messageDispDriverList(new ArrayList<>()).orderList(new ArrayList<>()).build());

    private final MutableLiveData<HashSet<MessageBadgeEnum>> badgeItem = new MutableLiveData<HashSet<MessageBadgeEnum>>(new HashSet<>());

    private final MutableLiveData<HashSet<UUID>> badgeOrderItem = new MutableLiveData<HashSet<UUID>>(new HashSet<>());

    public MutableLiveData<MessageAllDto> getItem() {
        return item;
    }

    public void setItem(MessageAllDto items) {
        item.postValue(items);
    }

    public MutableLiveData<HashSet<MessageBadgeEnum>> getBadgeItem() {
        return badgeItem;
    }

    public MutableLiveData<HashSet<UUID>> getBadgeOrderItem() {
        return badgeOrderItem;
    }

    /**
     * The existing set is changed in place and reposted as the same object, so adding a type twice
     * leaves it unchanged, and nothing here ever removes one.
     */
    public void setBadgeItem(MessageBadgeEnum type) {
        badgeItem.getValue().add(type);
        badgeItem.postValue(badgeItem.getValue());
    }

    public void setBadgeOrderItem(UUID orderId) {
        badgeOrderItem.getValue().add(orderId);
        badgeOrderItem.postValue(badgeOrderItem.getValue());
    }

}
