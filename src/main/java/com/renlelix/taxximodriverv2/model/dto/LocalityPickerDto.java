/*
 * Serializable Lombok data holder for a named locality with coordinates and a priority, creatable
 * through the generated builder.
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
public class LocalityPickerDto implements Serializable {

    private Long id;

    private String name;

    private Double latitude;

    private Double longitude;

    /**
     * Boxed, so it may be null; nothing here sorts by it.
     */
    private Integer priority;
}
