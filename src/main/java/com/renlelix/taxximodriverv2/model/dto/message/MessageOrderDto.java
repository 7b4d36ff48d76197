/*
 * Holds one message tied to an order's UUID, with sender details, built through Lombok's builder
 * or either constructor.
 */
package com.renlelix.taxximodriverv2.model.dto.message;

import com.renlelix.taxximodriverv2.enums.MessageEnum;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MessageOrderDto implements Serializable {
    /**
     * All-arguments constructor parameters follow this field order, so reordering fields breaks
     * positional callers.
     */
    private Long id;
    private String message;
    private ZonedDateTime createdAt;
    private boolean iSent;
    private UUID orderId;

    private MessageEnum.FromType fromType;
    private String fromFirstName;
    private String fromLastName;
}
