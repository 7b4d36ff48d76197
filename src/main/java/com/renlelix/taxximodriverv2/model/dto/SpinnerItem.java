/*
 * Wraps one value of any type with Lombok accessors and a builder.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SpinnerItem<T> implements Serializable {
    private T value;

    /**
     * Replaces Lombok's toString and prints null when value is unset.
     */
    @Override
    public String toString() {
        return "SpinnerItem{value=" + value + "}";
    }
}
