/*
 * Holds a place's coordinates, address parts, display text, ordering values and category as a
 * serializable data object.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode, toString, a builder and both constructors; the
 * no-argument constructor leaves every field null.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PlaceDto implements Serializable {

    /**
     * All fields are boxed types, so any may be null and must be checked before unboxing.
     */
    private Long id;
    private Boolean active;
    private Double latitude;
    private Double longitude;

    private String amenityType;
    private String amenityName;
    private String houseNumber;
    private String road;
    private String neighbourhood;
    private String suburb;
    private String cityDistrict;
    private String city;
    private String county;
    private String state;
    private String postcode;
    private String country;
    private String countryCode;
    private String displayName;
    private String formattedAddress;
    private Integer ordering;
    private Integer priority;

    private Long categoryId;
    private String categoryName;

}
