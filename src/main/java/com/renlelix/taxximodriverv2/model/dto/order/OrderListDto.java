/*
 * Serializable summary of one order: its state, type, payment, source, requested time, filter,
 * waypoints, total price, price-display setting, client phone, note, and driver and creator names.
 * Lombok generates accessors, equality, toString and both a no-args and an all-args constructor;
 * the all-args one takes fields in declaration order, so reordering them changes its parameters.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderListDto implements Serializable {
    private UUID id;
    private OrderEnum.Status status;
    private OrderEnum.Type type;
    private PaymentEnum.Type paymentType;
    private OrderEnum.Source source;
    private ZonedDateTime requestedTime;
    private FilterDto filter;
    private List<WaypointDto> waypointList;
    private BigDecimal finalPriceTotal;
    private TaxiserviceSettingsEnum.ShowPrice showPrice;
    private String clientPhone;
    private String driverFirstName;
    private String driverLastName;
    private String createdByFirstName;
    private String createdByLastName;
    private String note;
}
