/*
 * Bundles payment details and a client rating into one serializable value; Lombok generates
 * accessors, a builder and constructors.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FinalizeOrderDto implements Serializable {
    private PaymentDetailDto paymentDetailDto;
    /**
     * A primitive double with no range check here, so it defaults to 0.0 when left unset.
     */
    private double clientRating;
}
