/*
 * Serializable Lombok data holder pairing one active vehicle entry with a list of further vehicle
 * entries, both typed as VehicleForPickerDto.
 */
package com.renlelix.taxximodriverv2.model.dto.vehicle;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AvailableVehicleForPickerDto implements Serializable {
    private VehicleForPickerDto vehicleActive;
    private List<VehicleForPickerDto> vehicleAvailableList;
}
