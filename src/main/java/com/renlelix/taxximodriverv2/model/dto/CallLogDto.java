/*
 * Carries one call log entry for an order: its status, caller phone, client nickname, the driver's
 * names and id, and creation time.
 */
package com.renlelix.taxximodriverv2.model.dto;

import com.renlelix.taxximodriverv2.enums.CallLogEnum;

import java.io.Serializable;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class CallLogDto implements Serializable {
    private Long id;
    private String orderId;
    private CallLogEnum.Status status;
    private String callerPhone;
    private String clientNickname;
    private String driverFirstName;
    private String driverLastName;
    private Long driverId;
    /**
     * Primitive, so it defaults to false from the no-args constructor and Lombok names its getter
     * isMine().
     */
    private boolean mine;
    private ZonedDateTime createdAt;
}
