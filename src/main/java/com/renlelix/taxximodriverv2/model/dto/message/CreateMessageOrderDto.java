/*
 * Bundles a message string with an order UUID; Lombok adds accessors, equality, toString, a
 * builder and no-arg and all-arg constructors.
 */
package com.renlelix.taxximodriverv2.model.dto.message;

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
public class CreateMessageOrderDto implements Serializable {
    private String message;
    private UUID orderId;
}
