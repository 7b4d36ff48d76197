/*
 * Holds one route waypoint as a serializable Lombok data object, with its position in order,
 * coordinates, address, type, status and locality id, plus one UI flag kept out of JSON.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.renlelix.taxximodriverv2.enums.WaypointEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class WaypointDto implements Serializable {
	private Long id;

	private WaypointEnum.StatusEnum status;

	private Integer ordering;

	private Double latitude;

	private Double longitude;

	private String address;

	private WaypointEnum.TypeEnum type;

	private Long localityId;

	// client-side popup flag, not serialized
	@JsonIgnore
	private boolean isNearPopup = false;
}
