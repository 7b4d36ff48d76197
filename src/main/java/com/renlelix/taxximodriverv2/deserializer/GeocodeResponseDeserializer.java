/*
 * Turns a GeoJSON-style geocoding reply into a GeocodeResponse. The whole body is read as a tree,
 * each element of its "features" array becomes one AddressResult, and the list goes to the
 * GeocodeResponse constructor. Each field is read in its own try block, so a missing property
 * leaves only that field unset and keeps the feature.
 */
package com.renlelix.taxximodriverv2.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeResponseDeserializer extends StdDeserializer<GeocodeResponse> {

    public GeocodeResponseDeserializer() {
        this(null);
    }

    public GeocodeResponseDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public GeocodeResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);

        List<GeocodeResponse.AddressResult> addresses = new ArrayList<GeocodeResponse.AddressResult>();

        // If the body has no "features" key, get returns null and the loop fails on it. An empty
        // array gives an empty list.
        for(JsonNode address: node.get("features")) {
            GeocodeResponse.AddressResult result = new GeocodeResponse.AddressResult();
            try {
                result.setText(address.get("properties").get("label").asText());
            } catch (Exception e) {}

            try {
                result.setCountry(address.get("properties").get("country").asText());
            } catch (Exception e) {}

            try {
                result.setCountryCode(address.get("properties").get("country_code").asText());
            } catch (Exception e) {}

            try {
                result.setRegion(address.get("properties").get("region").asText());
            } catch (Exception e) {}

            try {
                // GeoJSON orders coordinates as longitude then latitude, so index 1 is latitude
                // and index 0 is longitude; for example, [14.5, 46.05] gives latitude 46.05.
                result.setLatitude(address.get("geometry").get("coordinates").get(1).asDouble());
            } catch (Exception e) {}

            try {
                result.setLongitude(address.get("geometry").get("coordinates").get(0).asDouble());
            } catch (Exception e) {}

            // Added even when every field failed, so the list has one entry per feature, in input
            // order.
            addresses.add(result);
        }


        return new GeocodeResponse(addresses);
    }

}
