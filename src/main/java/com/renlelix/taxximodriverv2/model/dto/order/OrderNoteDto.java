/*
 * Serializable pair of an order id and note text, with Lombok accessors, both constructors and a
 * builder.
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
public class OrderNoteDto implements Serializable {
    private UUID orderId;
    private String note;
}
