/*
 * Groups three message lists, with order messages nested per Order entry alongside that order's id
 * and board address; Lombok generates accessors, builders and constructors for both classes.
 */
package com.renlelix.taxximodriverv2.model.dto.message;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MessageAllDto implements Serializable {

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Order implements Serializable {
        private UUID id;
        private String boardAddress;

        /**
         * Order messages sit inside their Order entry rather than in a top-level list.
         */
        private List<MessageOrderDto> messageOrderList;
    }

    private List<MessagePublicDto> messagePublicList;
    private List<MessageDispDriverDto> messageDispDriverList;
    private List<Order> orderList;
}
