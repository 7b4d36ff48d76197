/*
 * Holds one order's full detail as a serializable bean whose constructors, accessors, equals and
 * hashCode are generated by Lombok. The expanded flag is ignored by Jackson, so it is neither
 * written to nor read from JSON.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.fasterxml.jackson.annotation.JsonIgnore;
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

@AllArgsConstructor
@NoArgsConstructor
@Data
public class OrderDetailDto implements Serializable {

    private UUID id;
    private OrderEnum.Status status;
    private OrderEnum.Type type;
    private OrderEnum.Service service;
    private PaymentEnum.Type paymentType;
    private OrderEnum.Source source;
    private ZonedDateTime requestedTime;
    private ZonedDateTime acceptedAt;
    private ZonedDateTime waitingAt;
    private ZonedDateTime progressAt;
    private ZonedDateTime finishedAt;
    private ZonedDateTime interruptedAt;
    /**
     * Boxed Short, so a missing rating stays null rather than zero.
     */
    private Short clientRate;
    private Short driverRate;
    private String note;

    private FilterDto filter;
    private List<WaypointDto> waypointList;
    private WaitingDto actualWaiting;

    private String clientNickname;
    private String clientPhone;
    private String taxiservicePhone;
    private String preferredDriver;
    /**
     * Primitive booleans default to false and cannot be null.
     */
    private boolean showPhone;
    private TaxiserviceSettingsEnum.ShowDriverPhoneButton showDriverPhoneButton;
    private boolean showAllAddresses;

    private TaxiserviceSettingsEnum.ShowPrice showPrice;
    private BigDecimal estimatedPriceTotal;

    /**
     * The no-args constructor keeps false, while the all-args constructor takes it as its last
     * argument.
     */
    @JsonIgnore
    private boolean expanded = false;
}
