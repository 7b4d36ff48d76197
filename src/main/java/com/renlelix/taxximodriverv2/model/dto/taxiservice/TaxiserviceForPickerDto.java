/*
 * Describes one taxi service for a picker by id, name, country and city, with Lombok-generated
 * accessors, equality, constructors and builder.
 */
package com.renlelix.taxximodriverv2.model.dto.taxiservice;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TaxiserviceForPickerDto implements Serializable {
  private Long id;
  private String name;
  private String country;
  private String city;
}
