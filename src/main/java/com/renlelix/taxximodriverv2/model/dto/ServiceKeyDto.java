/*
 * Lombok data holder with an id, a validity window, three enum classifiers, an active flag, a note
 * and a token string.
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
public class ServiceKeyDto implements Serializable {
    private Long id;
    private ZonedDateTime validFrom;
    private ZonedDateTime validTo;
    private ServiceKeyEnum.Type type;
    /**
     * Primitive, so when unset it reads false rather than null.
     */
    private boolean active;
    private ServiceKeyEnum.System systemType;
    private ServiceKeyEnum.ServiceName serviceName;
    private String note;
    private String token;
}
