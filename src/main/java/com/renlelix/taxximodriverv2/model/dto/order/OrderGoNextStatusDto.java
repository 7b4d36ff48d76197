/*
 * Serializable payload pairing an order id with the driver's current position; Lombok generates
 * the constructors, a builder and the accessors.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.model.dto.position.DriverActualPositionDto;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class OrderGoNextStatusDto implements Serializable {

    private UUID orderId;
    private DriverActualPositionDto actualPositionDto;
}
