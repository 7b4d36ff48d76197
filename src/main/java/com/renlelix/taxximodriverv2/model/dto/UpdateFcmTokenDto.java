/*
 * Serializable single-field body carrying a token string, with Lombok accessors, constructors and
 * builder.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UpdateFcmTokenDto implements Serializable {
    private String token;

}
