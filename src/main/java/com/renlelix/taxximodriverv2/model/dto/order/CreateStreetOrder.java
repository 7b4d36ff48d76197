/*
 * Describes a street order to be created: boarding and destination points, optional intermediate
 * points, order type and street type, a filter, a list of times, client phone and note. Lombok
 * generates accessors, both constructors and a builder for both the outer and the nested waypoint
 * type.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.OrderEnum;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CreateStreetOrder implements Serializable {

    private CreateWaypointDto boardWaypoint; //nastupni waypoint
    private CreateWaypointDto destWaypoint; //cilovy waypoint
    private List<CreateWaypointDto> waypoints; //pomocne waypointy
    private OrderEnum.Type type;
    private OrderEnum.StreetType streetType;
    private FilterDto filter;

    private List<ZonedDateTime> dateTimes;
    private String clientPhone;
    private String note;


    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class CreateWaypointDto implements Serializable {
        /**
         * Coordinates are boxed Doubles, so either may be null next to or instead of the address.
         */
        private Double latitude;
        private Double longitude;
        private String address;
    }

}
