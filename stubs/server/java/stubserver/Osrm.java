/*
 * Stub backend for the app's runs and tests: stand-in for the OSRM v5 route service
 * (R.string.url_routing) and the map tile server (R.string.url_map).
 */
package stubserver;

import static stubserver.StubServer.route;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Routes as straight segments between the given points (haversine length, duration at the fixed
 * speed, polyline geometry of the points) and one plain tile for every tile path.
 */
final class Osrm {

    private static byte[] tile;

    private Osrm() {
    }

    static void register() {
        route("GET", "/route/v1/driving/([^/]*)", false, c -> road(c.path(1)));
        route("GET", "/tiles/[0-9]+/[0-9]+/[0-9]+\\.png", false, c -> new StubServer.Reply(200, "image/png", tile()));
    }

    /** The OSRM answer for "lon,lat;lon,lat;...", or code InvalidQuery with HTTP 400. */
    private static StubServer.Reply road(String coordinates) {
        List<double[]> points = new ArrayList<>();
        try {
            for (String pair : coordinates.split(";")) {
                String[] lonLat = pair.split(",", -1);
                if (lonLat.length != 2) {
                    throw new NumberFormatException(pair);
                }
                double lon = Double.parseDouble(lonLat[0]);
                double lat = Double.parseDouble(lonLat[1]);
                if (!(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180)) {
                    throw new NumberFormatException(pair);
                }
                points.add(new double[]{lat, lon});
            }
        } catch (RuntimeException e) {
            points.clear();
        }
        if (points.size() < 2) {
            Map<String, Object> invalid = new LinkedHashMap<>();
            invalid.put("code", "InvalidQuery");
            invalid.put("message", "Query string malformed close to position 0");
            return StubServer.json(400, invalid);
        }

        List<Map<String, Object>> legs = new ArrayList<>();
        List<Map<String, Object>> waypoints = new ArrayList<>();
        double distance = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            Map<String, Object> waypoint = new LinkedHashMap<>();
            waypoint.put("hint", "");
            waypoint.put("distance", 0);
            waypoint.put("name", "");
            waypoint.put("location", new double[]{p[1], p[0]});
            waypoints.add(waypoint);
            if (i > 0) {
                double leg = World.meters(points.get(i - 1)[0], points.get(i - 1)[1], p[0], p[1]);
                distance += leg;
                legs.add(leg(leg));
            }
        }
        Map<String, Object> road = leg(distance);
        road.remove("summary");
        road.remove("steps");
        road.put("geometry", polyline(points));
        road.put("weight_name", "routability");
        road.put("weight", road.get("duration"));
        road.put("legs", legs);

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", "Ok");
        answer.put("routes", List.of(road));
        answer.put("waypoints", waypoints);
        return StubServer.json(200, answer);
    }

    private static Map<String, Object> leg(double meters) {
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", round(meters));
        leg.put("duration", round(meters / World.SPEED));
        leg.put("summary", "");
        leg.put("steps", new ArrayList<>());
        return leg;
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** Google's encoded polyline of the points, precision 5. */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lon = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lon - lastLon, sb);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encode(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** A 256×256 PNG of one light colour, made once. */
    private static byte[] tile() throws IOException {
        if (tile == null) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[256 * 256];
            Arrays.fill(pixels, 0xEEEAE0);
            image.setRGB(0, 0, 256, 256, pixels, 0, 256);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            tile = out.toByteArray();
        }
        return tile;
    }
}
