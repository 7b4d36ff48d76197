/*
 * Serializable Lombok holder for a Double mileages value and a String note; both are object types,
 * so either may be null.
 */
package com.renlelix.taxximodriverv2.model.dto.user;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriverFinishWorkDto implements Serializable {

    private Double mileages;

    private String note;
}
