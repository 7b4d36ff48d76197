/*
 * Pairs a phone number with a list of waypoints, each holding coordinates, an address and a type;
 * both classes get Lombok accessors and builders.
 */
package com.renlelix.taxximodriverv2.model.dto;

import com.renlelix.taxximodriverv2.enums.WaypointEnum;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class DriverClientDto implements Serializable {
    private String phone;
    private List<Waypoint> waypoints;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Waypoint implements Serializable {
        /**
         * Boxed Double, so a coordinate can be null, unlike a primitive double.
         */
        private Double latitude;
        private Double longitude;
        private String address;
        private WaypointEnum.TypeEnum type;
    }
}
