/*
 * Holds a user's profile as a serializable value object: identity and contact fields, roles, the
 * user's taxi service with its settings, the active vehicle, orders, worklog approval requests and
 * messages. Lombok generates accessors, equals, hashCode, toString, a builder and both
 * constructors for the outer class and both static nested classes, so each nested object can be
 * built on its own and then set on a UserDto.
 */
package com.renlelix.taxximodriverv2.model.dto.user;

import com.renlelix.taxximodriverv2.enums.DriverEnum;
import com.renlelix.taxximodriverv2.enums.TaxiserviceSettingsEnum;
import com.renlelix.taxximodriverv2.model.dto.message.MessageAllDto;
import com.renlelix.taxximodriverv2.model.dto.order.OrderDetailDto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or inserting
 * fields changes its signature for every positional caller.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDto implements Serializable {

    private Long id;
    private List<String> roleList;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * A primitive boolean defaults to false when the builder omits it, and Lombok names its getter
     * isSwitchEnvironmentApp.
     */
    private boolean switchEnvironmentApp;
    private String phone;
    private Taxiservice taxiservice;
    private Vehicle vehicleActive;
    private List<OrderDetailDto> orderList;
    private List<WorklogRequestApprovalDto> worklogRequestApproval;
    private MessageAllDto messageAllDto;

    //Taxiservice
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Taxiservice implements Serializable {
        private Long id;
        private String name;
        private String country;
        private String city;
        private DriverEnum.TaxiserviceDriverWorkStatusEnum workStatus;
        /**
         * Boxed Boolean fields here stay null when not set, while primitive flags fall back to
         * false, so callers must null-check getSilence but not isDispatcher.
         */
        private Boolean silence;
        private boolean dispatcher;
        private boolean driverDispatching;
        private boolean showClientPhoneDriverDispatch;
        private boolean reorderOrders;
        private boolean allowOrderMove;
        private Boolean approvalWorklog;
        private Boolean allowSilence;
        private Boolean allowWaiting;
        private Boolean allowStreetOrder;
        private TaxiserviceSettingsEnum.ReceiptEdit receiptEdit;
        private Boolean validateMileages;
        private TaxiserviceSettingsEnum.ShowDriversDriverMap showDriversDriverMap;
        private TaxiserviceSettingsEnum.ShowDriverCalllog showDriverCalllog;
        private TaxiserviceSettingsEnum.DispatchingMode dispatchingMode;
        private TaxiserviceSettingsEnum.ShowStreetOrderCreateBtn showStreetOrderCreateBtn;

    }

    //Vehicle
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Vehicle implements Serializable{
        private Long id;
        private String lpn;
        private String brand;
        private String model;
        private String internalName;
        /**
         * A primitive double, so a vehicle built without mileages reads as 0.0, which cannot be
         * told apart from a real zero.
         */
        private double mileages;
    }
}
