/*
 * Serializable Lombok data holder for a single nullable taxiservice id, built through the
 * generated builder or either constructor.
 */
package com.renlelix.taxximodriverv2.model.dto.user;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriverChangeTaxiserviceDto implements Serializable {
    private Long taxiserviceId;
}
