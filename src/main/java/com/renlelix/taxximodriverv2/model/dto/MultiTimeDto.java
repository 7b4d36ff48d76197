/*
 * Pairs a zoned date-time with a checked flag; Lombok generates accessors and constructors.
 */
package com.renlelix.taxximodriverv2.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.ZonedDateTime;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MultiTimeDto {

    private ZonedDateTime dateTime;
    /**
     * Primitive, so it is false after the no-argument constructor.
     */
    private boolean checked;
}
