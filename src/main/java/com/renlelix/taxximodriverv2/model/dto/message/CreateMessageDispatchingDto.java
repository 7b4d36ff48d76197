/*
 * Wraps one message string in a serializable object; Lombok adds accessors, equality, toString, a
 * builder and both constructors.
 */
package com.renlelix.taxximodriverv2.model.dto.message;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CreateMessageDispatchingDto implements Serializable {
    private String message;
}
