/*
 * Holds the payment view of one order as a plain data object. It carries ids, status and type
 * enums, time, distance and BigDecimal price parts, client and broker account lists with a single
 * account, payment options, price extras and order items. Lombok generates the accessors,
 * equals/hashCode and constructors. The nested Account, OrderItem and PriceExtra types are
 * Serializable like the outer class, so the whole object can be Java-serialized. Fields marked
 * @JsonIgnore take no part in Jackson JSON mapping.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.renlelix.taxximodriverv2.enums.AccountEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.PaymentEnum;
import com.renlelix.taxximodriverv2.enums.PriceExtraEnum;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class PaymentDetailDto implements Serializable {
    private UUID id;
    private OrderEnum.Status status;
    private OrderEnum.Type type;
    private OrderEnum.Service service;

    private PaymentEnum.Type paymentType;
    private OrderEnum.Source source;

    private Integer time;
    private Integer distance;
    private BigDecimal priceExtra;
    private BigDecimal priceDiscount;
    private BigDecimal priceStart;
    private BigDecimal priceDrive;
    private BigDecimal priceTotal;

    private List<Account> clientAccountList;
    private List<Account> brokerAccountList;
    private Account account;

    private List<PaymentEnum.Type> paymentOptionList;
    private List<PriceExtra> priceExtraList;
    private List<OrderItem> orderItemList;

    private OrderItem priceJourneyItem;
    private OrderItem priceWaitingItem;

    private Long pricelistId;
    private Integer priceRound;
    private String currency;
    private String currencySymbol;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Account implements Serializable {
        private Long id;
        private AccountEnum.Status status;
        private String name;


        /**
         * Replaces the Lombok-generated toString, so converting an account to a string yields only
         * its name, or null when no name is set.
         */
        @Override
        public String toString() {
            return getName();
        }
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OrderItem implements Serializable {
        private Long id;
        private Long priceExtraId;
        private boolean active;
        private boolean resetToDefaultPrice;
        private boolean cancelPriceFixation;
        private String name;
        private BigDecimal unitPrice;
        private Double quantity;
        private PriceExtraEnum.Unit unit;
        private BigDecimal price;
        private String relatedId;
        private String type;
        private boolean editable;
        private Integer occurenceLimit;
        private PriceExtraEnum.Operation operation;
        private BigDecimal priceBase;
        @JsonIgnore
        private boolean isFromApp = false;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PriceExtra implements Serializable {
        private Long id;
        private boolean active;
        private String name;
        private boolean resetToDefaultPrice;
        private boolean cancelPriceFixation;
        private BigDecimal price;
        private String type;
        private PriceExtraEnum.Operation operation;
        private boolean automatic;
        private boolean driverSummary;
        private Integer occurenceLimit;
        private Integer ordering;
        private boolean editable;
        /**
         * Ignored by Jackson, like disabled and checked below, so these fields are never read from
         * or written to JSON and only hold values set in code.
         */
        @JsonIgnore
        private BigDecimal calculatedPrice;
        @JsonIgnore
        private boolean disabled = false;
        @JsonIgnore
        private boolean checked = false;
    }
}
