/*
 * Pairs a type string with a string payload; Lombok supplies accessors, equality, toString, a
 * builder and no-arg and all-arg constructors.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WsMessage implements Serializable {
    private String type;
    private String payload;
}
