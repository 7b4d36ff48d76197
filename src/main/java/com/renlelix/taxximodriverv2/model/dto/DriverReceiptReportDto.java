/*
 * Serializable Lombok data holder of a driver's order count and monetary amounts, with all-field
 * and empty constructors.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DriverReceiptReportDto implements Serializable {

    private Integer orderCount;

    private BigDecimal priceWaiting;

    private BigDecimal priceJourney;

    private BigDecimal priceExtra;

    private BigDecimal priceDiscount;

    /**
     * Stored as given; nothing here computes it from the other price fields.
     */
    private BigDecimal priceTotal;

}
