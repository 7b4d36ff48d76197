/*
 * Lombok data holder for a map start point and zoom; each defaults to 0.
 */
package com.renlelix.taxximodriverv2.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class InitPosition {

    private double latitude;
    private double longitude;
    private double zoom;

}
