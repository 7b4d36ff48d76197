package com.renlelix.taxximodriverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.renlelix.taxximodriverv2.model.MyAddress;
import com.renlelix.taxximodriverv2.model.dto.geocodeearth.GeocodeResponse;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;
import com.renlelix.taxximodriverv2.utils.GeocodingUtils;

import org.junit.Test;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * The geocoding rules the address search and the near-waypoint prompt rest on: the geocode
 * answer's parsing (GeocodeResponseDeserializer) and the distance between two points.
 */
public class GeocodingTest extends AppTestBase {

    /** Each feature becomes an address; a key the feature lacks leaves only that field unset. */
    @Test
    public void geocodeAnswerBecomesAddresses() throws Exception {
        GeocodeResponse answer = parse("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[17.1062,48.1589]},"
                + "\"properties\":{\"label\":\"Hlavná stanica, Bratislava, Slovakia\",\"country\":\"Slovakia\","
                + "\"country_code\":\"SK\",\"region\":\"Bratislava\"}},"
                + "{\"properties\":{\"label\":\"Eurovea, Bratislava\",\"country\":\"Slovakia\"}},"
                + "{\"geometry\":{\"coordinates\":[17.4003,48.2196]},\"properties\":{}}]}");
        assertEquals(3, answer.getData().size());

        GeocodeResponse.AddressResult station = answer.getData().get(0);
        assertEquals("Hlavná stanica, Bratislava, Slovakia", station.getText());
        assertEquals("Slovakia", station.getCountry());
        assertEquals("SK", station.getCountryCode());
        assertEquals("Bratislava", station.getRegion());
        assertEquals(48.1589, station.getLatitude(), 1e-9);
        assertEquals(17.1062, station.getLongitude(), 1e-9);

        GeocodeResponse.AddressResult noPoint = answer.getData().get(1);
        assertEquals("Eurovea, Bratislava", noPoint.getText());
        assertNull(noPoint.getRegion());
        assertEquals(0.0, noPoint.getLatitude(), 0.0);
        assertEquals(0.0, noPoint.getLongitude(), 0.0);

        GeocodeResponse.AddressResult noLabel = answer.getData().get(2);
        assertNull(noLabel.getText());
        assertEquals(48.2196, noLabel.getLatitude(), 1e-9);

        assertTrue(parse("{\"features\":[]}").getData().isEmpty());
    }

    /** A reverse-geocoded place's name joins its parts, the first without a separator. */
    @Test
    public void placeNameJoinsItsParts() {
        MyAddress place = GeocodingUtils.buildAndroidAddress(JsonParser.parseString("{\"lat\":\"48.1455\",\"lon\":17.1239,"
                + "\"address\":{\"road\":\"Mlynské nivy\",\"town\":null,\"village\":\"Ružinov\",\"country\":\"Slovensko\"}}").getAsJsonObject());
        assertEquals("Mlynské nivy, Ružinov, Slovensko", place.getDisplayName());
        assertEquals(48.1455, place.getLatitude(), 1e-9);
    }

    /** The distance is the great circle's in metres: a degree of a meridian, and of a parallel. */
    @Test
    public void distanceIsTheGreatCircle() {
        // a degree of latitude is 111.2 km anywhere
        assertEquals(111_195, GeocodingUtils.calculateDistanceToCoords(48.0, 17.0, 49.0, 17.0), 150);
        // a degree of longitude shrinks with the cosine of the latitude: half of it at 60°
        assertEquals(55_597, GeocodingUtils.calculateDistanceToCoords(60.0, 17.0, 60.0, 18.0), 100);
        assertEquals(0.0, GeocodingUtils.calculateDistanceToCoords(48.1589, 17.1062, 48.1589, 17.1062), 1e-6);
    }

    /** Parses a geocode answer with the app's own Retrofit converter, as the app's calls do. */
    private static GeocodeResponse parse(String json) throws Exception {
        return RetrofitClientInstance.getRetrofitInstance()
                .<GeocodeResponse>responseBodyConverter(GeocodeResponse.class, new Annotation[0])
                .convert(ResponseBody.create(json, MediaType.get("application/json")));
    }
}
