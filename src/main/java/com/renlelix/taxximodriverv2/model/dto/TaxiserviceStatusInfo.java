/*
 * Lombok data holder with two nullable average waiting-time integers and a nested object holding
 * three planning counts.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TaxiserviceStatusInfo implements Serializable {
    private TaxiservicePlanningInfo planningInfo;
    private Integer avgWaitingTime;
    private Integer avgWaitingTimeMy;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public class TaxiservicePlanningInfo implements Serializable {
        Integer planning5count;
        Integer planning15count;
        Integer planning30count;
    }

}
