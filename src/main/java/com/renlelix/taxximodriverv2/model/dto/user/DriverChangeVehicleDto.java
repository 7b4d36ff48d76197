/*
 * Serializable Lombok data holder with one nullable vehicle id, set through the builder, the
 * constructors or the generated setter.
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
public class DriverChangeVehicleDto implements Serializable {
    private Long vehicleId;
}
