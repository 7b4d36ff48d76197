/*
 * Serializable Lombok data holder that describes one vehicle for a picker by id, lpn, brand, model
 * and internal name; since all fields are reference types, an instance built with the no-args
 * constructor or a partial builder leaves them null.
 */
package com.renlelix.taxximodriverv2.model.dto.vehicle;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VehicleForPickerDto implements Serializable {
    private Long id;
    private String lpn;
    private String brand;
    private String model;
    private String internalName;
}
