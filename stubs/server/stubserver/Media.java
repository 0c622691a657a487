// Stand-in for the app's tracking server (a server that commands devices in vehicles, which cannot
// be had here): the images it serves (marker icons, dashcam pictures: one plain shape each) and the
// Directions-API-shaped route it answers (an L-shaped path from origin to destination, encoded with
// the Directions API's polyline algorithm).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

final class Media {
    private static final Color[] COLOURS = {
        new Color(0x1E88E5), new Color(0x43A047), new Color(0xFB8C00), new Color(0x8E24AA), new Color(0xE53935)};
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    private Media() {
    }

    /** A marker icon: a disc in the colour of the icon index, grey while the vehicle is stopped. */
    static byte[] icon(int iconIdx, boolean running) {
        return IMAGES.computeIfAbsent("icon" + iconIdx + running, k -> png(48, 48, null,
                running ? COLOURS[Math.floorMod(iconIdx, COLOURS.length)] : Color.GRAY, true));
    }

    /** A dashcam picture: a coloured block (one colour per camera) on a dark ground. */
    static byte[] picture(int camId) {
        return IMAGES.computeIfAbsent("picture" + camId, k -> png(320, 240, new Color(0x263238),
                COLOURS[Math.floorMod(camId, COLOURS.length)], false));
    }

    private static byte[] png(int w, int h, Color ground, Color shape, boolean disc) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (ground != null) {
            g.setColor(ground);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(shape);
        if (disc) g.fillOval(2, 2, w - 4, h - 4);
        else g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The reply of GET maps/api/directions/json. */
    static Map<String, Object> directions(String origin, String destination, String key, Function<double[], String> address) {
        // Only a "lat,lng" pair is accepted here, and anything else gives INVALID_REQUEST, whereas
        // the Directions API also takes addresses and place names as origin and destination.
        double[] from = latLng(origin), to = latLng(destination);
        if (from == null || to == null) {
            return Json.obj("status", "INVALID_REQUEST", "error_message", "Invalid origin or destination", "routes", Json.arr());
        }
        // Any key that is not empty passes here; the Directions API checks that the key is valid
        // and allowed to use the service.
        if (key == null || key.isEmpty()) {
            return Json.obj("status", "REQUEST_DENIED", "error_message", "You must use an API key", "routes", Json.arr());
        }
        double[] corner = {to[0], from[1]};
        List<Object> steps = new ArrayList<>();
        List<double[]> all = new ArrayList<>();
        double metres = 0;
        for (double[][] leg : new double[][][] {{from, corner}, {corner, to}}) {
            double length = Track.metres(leg[0][0], leg[0][1], leg[1][0], leg[1][1]);
            if (length < 1 && !(steps.isEmpty() && leg[1] == to)) continue;
            List<double[]> points = new ArrayList<>();
            int parts = Math.max(1, (int) Math.ceil(length / 200));
            for (int i = 0; i <= parts; i++) {
                double f = (double) i / parts;
                points.add(new double[] {leg[0][0] + (leg[1][0] - leg[0][0]) * f, leg[0][1] + (leg[1][1] - leg[0][1]) * f});
            }
            all.addAll(all.isEmpty() ? points : points.subList(1, points.size()));
            metres += length;
            String heading = leg[1][0] != leg[0][0] ? (leg[1][0] > leg[0][0] ? "Bắc" : "Nam") : (leg[1][1] >= leg[0][1] ? "Đông" : "Tây");
            steps.add(Json.obj("distance", distance(length), "duration", duration(length),
                "start_location", location(leg[0]), "end_location", location(leg[1]),
                "html_instructions", "Đi về hướng <b>" + heading + "</b>",
                "polyline", Json.obj("points", encode(points)), "travel_mode", "DRIVING"));
        }
        // The start and end addresses are the names of the nearest data-set places, given by the
        // address function, not geocoded street addresses as in the Directions API.
        Map<String, Object> leg = Json.obj("distance", distance(metres), "duration", duration(metres),
            "start_address", address.apply(from), "end_address", address.apply(to),
            "start_location", location(from), "end_location", location(to), "steps", steps);
        Map<String, Object> bounds = Json.obj(
            "northeast", location(new double[] {Math.max(from[0], to[0]), Math.max(from[1], to[1])}),
            "southwest", location(new double[] {Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        Map<String, Object> route = Json.obj("bounds", bounds, "legs", Json.arr(leg),
            "overview_polyline", Json.obj("points", encode(all)), "summary", "", "warnings", Json.arr());
        // The reply has no geocoded_waypoints list, which the Directions API's replies carry.
        return Json.obj("status", "OK", "routes", Json.arr(route));
    }

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> location(double[] p) {
        return Json.obj("lat", p[0], "lng", p[1]);
    }

    private static Map<String, Object> distance(double metres) {
        String text = metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000) : Math.round(metres) + " m";
        return Json.obj("text", text, "value", Math.round(metres));
    }

    /** At 30 km/h on average through the city. */
    private static Map<String, Object> duration(double metres) {
        // The duration comes from distance alone, not from road or traffic data as the Directions
        // API's estimates do.
        long seconds = Math.round(metres / (30 / 3.6));
        return Json.obj("text", Math.max(1, Math.round(seconds / 60.0)) + " phút", "value", seconds);
    }

    /** The Directions API's encoded polyline: each coordinate's change in 1e-5 degrees, zig-zag
     *  signed, in 5-bit chunks (0x20 set on all but the last), each chunk plus 63 as a character. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(sb, lat - lastLat);
            encode(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
