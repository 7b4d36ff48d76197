/*
 * Serializable Lombok holder of four boxed values (mileages, vehicle id, latitude and longitude),
 * any of which may be left null.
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
public class DriverStartWorkDto implements Serializable {
    private Double mileages;
    private Long vehicleId;
    private Double latitude;
    private Double longitude;
}
