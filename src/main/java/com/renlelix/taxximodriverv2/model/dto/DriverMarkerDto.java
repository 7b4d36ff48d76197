/*
 * Serializable Lombok data holder for one driver's map position and status flags, built via the
 * generated builder or constructors.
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
public class DriverMarkerDto implements Serializable {

    private Long id;
    private String internalName;
    private String vehicleInternalName;
    private Double latitude;
    private Double longitude;
    /**
     * Boxed Booleans, so each flag may be null, not only true or false.
     */
    private Boolean isOrder;
    private Boolean outWork;
    private Boolean delayed;

}
