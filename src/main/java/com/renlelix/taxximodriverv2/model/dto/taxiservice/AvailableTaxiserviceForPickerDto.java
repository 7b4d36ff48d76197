/*
 * Pairs the active taxi service with the list offered in a picker, with Lombok-generated
 * accessors, equality, constructors and builder.
 */
package com.renlelix.taxximodriverv2.model.dto.taxiservice;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AvailableTaxiserviceForPickerDto implements Serializable {
  private TaxiserviceForPickerDto taxiserviceActive;
  /**
   * Nothing ties this list to the active entry, so it may be null or also contain it.
   */
  private List<TaxiserviceForPickerDto> taxiserviceAvailableList;
}
