/*
 * Serializable holder for one order UUID, with Lombok-generated accessors, equality, both
 * constructors and a builder.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AcceptOrderDto implements Serializable {
    private UUID orderId;
}
