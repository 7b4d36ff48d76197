/*
 * Serializable update for one waypoint, keyed by its id and carrying a new status, coordinates and
 * address, with Lombok accessors, constructors and a builder.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.WaypointEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UpdateWaypointDto implements Serializable {
    private Long id;
    private WaypointEnum.StatusEnum status;
    /**
     * Boxed coordinates may be null, so a caller can leave latitude or longitude unset.
     */
    private Double latitude;
    private Double longitude;
    private String address;
}
