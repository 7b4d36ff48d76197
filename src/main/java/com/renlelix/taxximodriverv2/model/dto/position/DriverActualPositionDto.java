/*
 * Holds one recorded driver position with its accuracy, speed and bearing, plus an order id,
 * distance and duration. Lombok generates the accessors, equality, toString, both constructors and
 * a builder.
 */
package com.renlelix.taxximodriverv2.model.dto.position;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DriverActualPositionDto implements Serializable {

  private Double latitude;
  private Double longitude;
  private ZonedDateTime recordedAt;

  private Integer accuracy;

  private Double speed;
  private Float bearing;

  /**
   * These fields use boxed types like the rest, so each one can stay null.
   */
  private UUID orderId;
  private Integer distance;
  private Integer duration;
}
