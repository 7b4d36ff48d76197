/*
 * Serializable request pairing an order id with a driver id and an abort note; Lombok adds
 * accessors, both constructors and a builder.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.UUID;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OrderMoveToDriverDto implements Serializable {
    private UUID orderId;
    private Long driverId;
    private String abortNote;
}
