// Stand-in for the Google Geocoding web service (maps.googleapis.com/maps/api/geocode/json), not the real service.
// It answers address=... and latlng=... from a small places file, on 127.0.0.1 only.
// Start: java stubs/geocode/GeocodeStubServer.java [port, default 8089] [places file, default stubs/geocode/places.csv]
package geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves GET /maps/api/geocode/json in the JSON shape the app's GeocodeJSONParser reads:
 * {"results":[{"formatted_address":..,"geometry":{"location":{"lat":..,"lng":..}}}],"status":..}.
 * address=...: the places sharing a word with the address, most shared words first.
 * latlng=lat,lng: the nearest place. No match gives status ZERO_RESULTS.
 * The app's geocoding URL setting (see README) is url() of a running server.
 */
public final class GeocodeStubServer {

    public static final String PATH = "/maps/api/geocode/json";

    private static final class Place {
        final String address;
        final double lat, lng;

        Place(String address, double lat, double lng) {
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private final HttpServer server;
    private final List<Place> places = new ArrayList<>();
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    private GeocodeStubServer(int port, Path placesFile) throws IOException {
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length < 4) continue;
            places.add(new Place(f[0].trim() + ", " + f[1].trim(), Double.parseDouble(f[2]), Double.parseDouble(f[3])));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. */
    public static GeocodeStubServer start(int port, Path placesFile) throws IOException {
        return new GeocodeStubServer(port, placesFile);
    }

    /** The value for the app's geocoding URL setting: the query follows it directly. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?";
    }

    /** The query strings received so far, in order. */
    public List<String> queries() {
        return new ArrayList<>(queries);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Any query is answered without an API key check, unlike the real Geocoding service, which
     * answers REQUEST_DENIED when no valid key is given.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(query == null ? "" : query);
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        List<Place> found = new ArrayList<>();
        String status = "OK";
        if (params.containsKey("address")) {
            found = byWords(params.get("address"));
        } else if (params.containsKey("latlng")) {
            try {
                String[] ll = params.get("latlng").split(",");
                // Reverse geocoding here gives at most one result, the single nearest place in the
                // file however far away it is, whereas the real service can return several results
                // for one point.
                found = nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
            } catch (RuntimeException e) {
                status = "INVALID_REQUEST";
            }
        } else {
            status = "INVALID_REQUEST";
        }
        if (found.isEmpty() && status.equals("OK")) status = "ZERO_RESULTS";

        StringBuilder json = new StringBuilder("{\"results\":[");
        for (int i = 0; i < found.size(); i++) {
            Place p = found.get(i);
            if (i > 0) json.append(',');
            // Each result carries only formatted_address and geometry.location, unlike the real
            // service, whose results also hold fields such as address_components, place_id and
            // types.
            json.append("{\"formatted_address\":\"").append(p.address.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"geometry\":{\"location\":{\"lat\":").append(p.lat)
                    .append(",\"lng\":").append(p.lng).append("}}}");
        }
        json.append("],\"status\":\"").append(status).append("\"}");
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static List<String> words(String s) {
        List<String> words = new ArrayList<>(Arrays.asList(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    /**
     * Address lookup here only counts words the query shares with each place, ranking more shared
     * words first, rather than the real service's own address matching.
     */
    private List<Place> byWords(String address) {
        List<String> asked = words(address);
        List<Place> found = new ArrayList<>();
        final Map<Place, Integer> shared = new HashMap<>();
        for (Place p : places) {
            List<String> own = words(p.address);
            int n = 0;
            for (String w : asked) if (own.contains(w)) n++;
            if (n > 0) {
                shared.put(p, n);
                found.add(p);
            }
        }
        found.sort((a, b) -> shared.get(b) - shared.get(a));
        return found;
    }

    private List<Place> nearest(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            // Central angle by the haversine formula; the order is all that counts.
            double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
            if (h < bestDistance) {
                bestDistance = h;
                best = p;
            }
        }
        List<Place> found = new ArrayList<>();
        if (best != null) found.add(best);
        return found;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/geocode/places.csv");
        GeocodeStubServer server = start(port, file);
        System.out.println("Geocoding stand-in (" + server.places.size() + " places from " + file + ") serving on "
                + server.url());
        System.out.println("Point the app's setting \"geocodeUrl\" at that address. Stop with Ctrl+C.");
    }
}
