/*
 * Holds a list of address results. Jackson builds it through GeocodeResponseDeserializer rather
 * than default field binding, while Lombok supplies getters, setters and constructors for the
 * outer and nested classes.
 */
package com.renlelix.taxximodriverv2.model.dto.geocodeearth;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.renlelix.taxximodriverv2.deserializer.GeocodeResponseDeserializer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@JsonDeserialize(using = GeocodeResponseDeserializer.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GeocodeResponse {
    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AddressResult {
        private String text;
        private String country;
        private String countryCode;
        private String region;
        private double latitude;
        private double longitude;

        /**
         * Returns only the text field, so string conversion of a result shows just that text, or
         * null when text is unset.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    private List<AddressResult> data;
}
