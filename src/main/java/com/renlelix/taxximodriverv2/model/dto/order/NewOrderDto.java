/*
 * Holds the details of a new taxi order as a serializable value: boarding and destination
 * coordinates with addresses, order type, timing, client data and vehicle filter requirements.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.FilterEnum;
import com.renlelix.taxximodriverv2.enums.OrderEnum;
import com.renlelix.taxximodriverv2.enums.UserClientEnum;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok adds accessors, equals/hashCode, toString, a builder and both constructors; the all-args
 * constructor takes fields in declaration order, so reordering fields reorders its parameters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NewOrderDto implements Serializable {

    private Double destinationLat;
    private Double destinationLong;
    private String destAddress;
    private Double boardLat;
    private Double boardLong;
    private String boardAddress;
    private UUID orderId;
    private OrderEnum.Type type;
    private String note;
    private Integer confirmTime;
    /**
     * Primitive, so it defaults to false when unset, whereas the boxed fields stay null.
     */
    private boolean showAllAddresses;
    private ZonedDateTime requestedTime;
    private String preferredDriver;
    private Integer realDistance;
    private String clientNickname;
    private UserClientEnum.Mark clientMark;
    private FilterEnum.SpecialTransport filterSpecialTransport;
    private FilterEnum.Luggage filterLuggage;
    private FilterEnum.Animal filterAnimal;
    private FilterEnum.ChildrenChair filterChildrenChair;
    private FilterEnum.PaymentTerminal filterPaymentTerminal;
    private Integer filterMaxPerson;

}
