/*
 * Serializable driver record with Lombok getters and setters only, so equals and hashCode stay
 * identity-based.
 */
package com.renlelix.taxximodriverv2.model.dto;

import com.renlelix.taxximodriverv2.enums.DriverEnum;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DriverMoveOrderDto implements Serializable {

    private Long id;

    private String internalName;

    private String firstName;

    private String lastName;

    private DriverEnum.TaxiserviceDriverWorkStatusEnum workStatus;

    private Long orderCount;

    /**
     * Display text joins first and last name with a space; a null part prints as "null".
     */
    @Override
    public String toString() {
        return firstName + " " + lastName;
    }
}
