/*
 * Carries an ok flag, a geocoding key string and a map service key object, with Lombok-generated
 * accessors, equality, builder and constructors.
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
public class VopPrivacyPolicyResponseDto implements Serializable {
    private boolean ok;
    private String geocodeKey;
    private ServiceKeyDto mapService;
}
