/*
 * Carries what is needed to abort an order: the order id, a reason from OrderEnum.AbortReason and
 * an optional free-text note, with Lombok-generated builder and accessors.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.OrderEnum;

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
public class OrderAbortDto implements Serializable {

    private UUID orderId;
    private OrderEnum.AbortReason abortedReason;
    private String abortNote;
}
