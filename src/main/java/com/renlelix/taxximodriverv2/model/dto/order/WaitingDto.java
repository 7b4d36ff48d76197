/*
 * Holds one waiting period as a serializable Lombok data object with status, start and finish
 * timestamps and an integer time, built through its builder or either constructor.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.WaitingEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.ZonedDateTime;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WaitingDto implements Serializable {

	private Long id;
	private WaitingEnum.Status status;
	private ZonedDateTime startedAt;
	private ZonedDateTime finishedAt;
	private Integer time;
}
