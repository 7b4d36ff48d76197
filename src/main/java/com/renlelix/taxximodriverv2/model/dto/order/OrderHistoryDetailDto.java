/*
 * Carries the full detail of one order's history: a timestamp for each lifecycle stage, ratings,
 * estimated and final pricing parts, the filter and the waypoints. Lombok's @Data generates
 * getters, setters, equals, hashCode and toString over every field. @AllArgsConstructor takes the
 * fields as parameters in their declaration order, so reordering or inserting fields changes that
 * constructor's signature for every caller. @NoArgsConstructor allows empty construction followed
 * by setters.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.CompanyEnum;
import com.renlelix.taxximodriverv2.enums.CustomerEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrderHistoryDetailDto implements Serializable {
    /**
     * Every field is a reference type, including the numbers and flags, so a null value can stand
     * for an unset value instead of zero or false.
     */
    private String id;
    private OrderEnum.Status status;
    private OrderEnum.Type type;
    private ZonedDateTime createdAt;
    private ZonedDateTime finishedAt;
    private OrderEnum.Service service;
    private PaymentEnum.Type paymentType;
    private OrderEnum.Source source;
    private ZonedDateTime requestedTime;
    private ZonedDateTime acceptedAt;
    private ZonedDateTime waitingAt;
    private ZonedDateTime progressAt;
    private ZonedDateTime interruptedAt;
    private Short clientRate;
    private Short driverRate;
    private String currency;
    private Double estimatedPrice;
    private Double estimatedPriceExact;
    /**
     * Distance and time estimates are held as strings, unlike the numeric finalDistance and
     * finalTime.
     */
    private String estimatedDistance;
    private String estimatedTime;
    private String note;
    private ZonedDateTime plannedAt;
    private ZonedDateTime pendingAt;
    private FilterDto filter;
    private String interruptedFor;
    private Boolean sentArriveNoti;
    private Double finalDistance;
    private Integer finalTime;
    private Integer waitingTime;
    private Double finalDistancePrice;
    private Double finalTimePrice;
    private Double minimumFare;
    private Double startFare;
    private Double finalDrivePrice;
    private Double finalWaitingPrice;
    private Double priceDiscount;
    private Double priceExtra;
    private Double fareDistance;
    private Double fareTime;
    private Short priceType;
    private Short waitingLimit;
    private Double waitingFare;
    private ZonedDateTime settledAt;
    private ZonedDateTime chargedAt;
    private Double finalPrice;
    private CompanyEnum.Type companyType;
    private CustomerEnum.Type customerType;
    private Double countedDrivePrice;
    private Double fixedDrivePrice;
    private Integer remainingTime;
    private Double estimatedFees;
    private Double estimatedPaymentFees;
    private Integer sendTime;
    private List<WaypointDto> waypointList;
    /**
     * This total is a BigDecimal while the other price fields are Double, so combining them needs
     * an explicit conversion.
     */
    private BigDecimal finalPriceTotal;
    private TaxiserviceSettingsEnum.ShowPrice showPrice;
}
