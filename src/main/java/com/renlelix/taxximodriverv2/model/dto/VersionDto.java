/*
 * Lombok data holder for a minimum version string, system type, force time and force flag.
 */
package com.renlelix.taxximodriverv2.model.dto;

import com.renlelix.taxximodriverv2.enums.ServiceKeyEnum;

import java.io.Serializable;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class VersionDto implements Serializable {
    private String minimalVersion;
    private ServiceKeyEnum.System systemType;
    private ZonedDateTime forceTime;
    /**
     * Primitive, so when unset it reads false, never null.
     */
    private boolean force;
}
