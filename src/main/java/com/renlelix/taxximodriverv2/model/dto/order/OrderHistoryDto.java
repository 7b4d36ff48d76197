/*
 * Serializable flat record of an order's status, type, payment, source, timing, route, final price
 * and client phone; Lombok's @Data supplies accessors, equals, hashCode and toString over all
 * fields.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering them changes its
 * parameter order.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class OrderHistoryDto implements Serializable {

    private UUID id;
    private OrderEnum.Status status;
    private OrderEnum.Type type;
    private PaymentEnum.Type paymentType;
    private OrderEnum.Source source;
    private ZonedDateTime requestedTime;
    private ZonedDateTime acceptedAt;
    private FilterDto filter;
    private List<WaypointDto> waypointList;
    /**
     * BigDecimal keeps the money total exact.
     */
    private BigDecimal finalPriceTotal;
    private TaxiserviceSettingsEnum.ShowPrice showPrice;
    private String clientPhone;
}
