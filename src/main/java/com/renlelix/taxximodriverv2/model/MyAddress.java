/*
 * Address record filled by Gson from the JSON keys lat, lon, place_id and display_name, with
 * Lombok generating accessors, a builder and constructors; being Serializable, it can be put into
 * a Bundle.
 */
package com.renlelix.taxximodriverv2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MyAddress implements Serializable {
    /**
     * A missing lat or lon leaves the primitive at 0.0 rather than null.
     */
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("display_name")
    private String displayName;
}
