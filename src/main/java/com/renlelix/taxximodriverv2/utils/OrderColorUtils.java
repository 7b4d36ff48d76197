/*
 * Maps each order status to a fixed display colour as a packed ARGB int. The map is filled once in
 * a static block when the class loads and is only read afterwards through getStatusColor. Any
 * status without an entry, null included, gets light grey instead of failing.
 */
package com.renlelix.taxximodriverv2.utils;

import android.graphics.Color;

import com.renlelix.taxximodriverv2.enums.OrderEnum;

import java.util.HashMap;
import java.util.Map;

public class OrderColorUtils {
    /**
     * Keyed by status, with values from Color.parseColor, which throws IllegalArgumentException on
     * a malformed string, so a bad literal in the block below would make class initialization
     * fail.
     */
    private static final Map<OrderEnum.Status, Integer> STATUS_COLORS = new HashMap<>();

    static {
        // przypisanie kolorów dla poszczególnych statusów
        STATUS_COLORS.put(OrderEnum.Status.PREREGISTERED, Color.parseColor("#9FA8DA")); // #9FA8DA
        STATUS_COLORS.put(OrderEnum.Status.TRANSFERED, Color.parseColor("#4DD0E1")); // #4DD0E1
        STATUS_COLORS.put(OrderEnum.Status.NEW, Color.parseColor("#FF8A65")); // #FF8A65
        STATUS_COLORS.put(OrderEnum.Status.PLANNED, Color.parseColor("#CE93D8")); // #CE93D8
        STATUS_COLORS.put(OrderEnum.Status.PENDING, Color.parseColor("#66BB6A")); // #66BB6A
        STATUS_COLORS.put(OrderEnum.Status.ACCEPTED, Color.parseColor("#FFD54F")); // #FFD54F
        STATUS_COLORS.put(OrderEnum.Status.WAITING, Color.parseColor("#FFB74D")); // #FFB74D
        STATUS_COLORS.put(OrderEnum.Status.IN_PROGRESS, Color.parseColor("#29B6F6")); // #29B6F6
        STATUS_COLORS.put(OrderEnum.Status.FINISHED, Color.parseColor("#039BE5")); // #039BE5
        STATUS_COLORS.put(OrderEnum.Status.CHARGED, Color.parseColor("#D4E157")); // #D4E157
        STATUS_COLORS.put(OrderEnum.Status.SETTLED, Color.parseColor("#9CCC65")); // #9CCC65
        STATUS_COLORS.put(OrderEnum.Status.ARCHIVED, Color.parseColor("#EF9A9A")); // #EF9A9A
        // Each CANCELLED_ status has its own entry here, separate from its active counterpart;
        // removing one makes that status fall back to grey.
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_PREREGISTERED, Color.parseColor("#C5CAE9")); // #C5CAE9
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_NEW, Color.parseColor("#FFCDD2")); // #FFCDD2
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_PLANNED, Color.parseColor("#E1BEE7")); // #E1BEE7
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_PENDING, Color.parseColor("#C8E6C9")); // #C8E6C9
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_ACCEPTED, Color.parseColor("#FFF59D")); // #FFF59D
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_WAITING, Color.parseColor("#FFE0B2")); // #FFE0B2
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_IN_PROGRESS, Color.parseColor("#B3E5FC")); // #B3E5FC
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_FINISHED, Color.parseColor("#B0BEC5")); // #B0BEC5
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_CHARGED, Color.parseColor("#E6EE9C")); // #E6EE9C
        // Putting the same status twice would keep only the last colour, since HashMap.put
        // overwrites.
        STATUS_COLORS.put(OrderEnum.Status.CANCELLED_SETTLED, Color.parseColor("#C5E1A5")); // #C5E1A5
    }

    // metoda do pobierania koloru statusu
    public static int getStatusColor(OrderEnum.Status status) {
        // domyślny kolor jasnoszary, jeśli nie znaleziono koloru dla danego statusu
        return STATUS_COLORS.getOrDefault(status, Color.LTGRAY); // #CCCCCC
    }
}
