/*
 * Stand-in for the two servers the app talks to, which can't be had here: the company's attendance
 * server (string web_url + account + /api/...) and Google's Geocoding API (google_geocoding_url).
 * Drivers come from drivers.csv and places from places.csv beside this file; each attendance or
 * location record received is kept and printed as one line.
 * Run from the project folder: java stubs/server/StubServer.java [port]  (default 8080, localhost)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final double NEAR_KM = 3.0;
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
    /** When set, the next request is held past the app's one-second read timeout and dropped. */
    public final AtomicBoolean hangNext = new AtomicBoolean();
    private final List<String[]> drivers = read("drivers.csv");
    private final List<String[]> places = read("places.csv");
    private final HttpServer server;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StubServer(port);
        System.out.println("StubServer listening on http://localhost:" + port + "/");
    }

    private static List<String[]> read(String name) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs/server", name), UTF_8);
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            rows.add(line.split(",", -1));
        }
        return rows;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return values;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (hangNext.getAndSet(false)) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/", -1);
        int code = 200;
        String body = "{}";
        // Google's Geocoding API answers REQUEST_DENIED to a request without a key. This stub
        // needs no key and reads only latlng, ignoring language.
        if (path.equals("/maps/api/geocode/json")) {
            body = geocode(query.getOrDefault("latlng", ""));
        } else if (path.endsWith("/api/driver/register") && parts.length == 5) {
            body = register(parts[1], query.get("access_key"));
        } else if (exchange.getRequestMethod().equals("POST") && parts.length == 4 && parts[2].equals("api")
                && (parts[3].equals("attendances") || parts[3].equals("locations"))) {
            Map<String, String> record = new LinkedHashMap<>();
            record.put("account", parts[1]);
            record.put("kind", parts[3]);
            record.putAll(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            records.add(record);
            System.out.println(record);
        } else {
            code = 404;
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String register(String account, String accessKey) {
        for (String[] d : drivers) {
            if (d[0].equals(account) && d[1].equals(accessKey)) {
                return "{\"driver_id\":" + d[2] + ",\"name\":\"" + d[3] + "\",\"access_key\":\"" + d[1] + "\"}";
            }
        }
        return "{}";
    }

    private String geocode(String latlng) {
        String[] ll = latlng.split(",");
        // A malformed latlng throws here, whereas Google answers INVALID_REQUEST.
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        String[] nearest = null;
        double best = NEAR_KM;
        for (String[] p : places) {
            double dLat = Math.toRadians(Double.parseDouble(p[0]) - lat);
            double dLng = Math.toRadians(Double.parseDouble(p[1]) - lng) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.hypot(dLat, dLng);
            if (km <= best) {
                best = km;
                nearest = p;
            }
        }
        // Google's results also carry formatted_address, geometry, place_id and types, often
        // several results at once. This returns at most one result, the nearest listed place
        // within NEAR_KM, with address_components only, and ZERO_RESULTS otherwise.
        if (nearest == null) return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        List<String> components = new ArrayList<>();
        if (!nearest[4].isEmpty()) components.add(component(nearest[4], "political", "sublocality"));
        components.add(component(nearest[3], "locality", "political"));
        components.add(component(nearest[2], "administrative_area_level_1", "political"));
        components.add(component("日本", "country", "political"));
        return "{\"results\":[{\"address_components\":[" + String.join(",", components) + "]}],\"status\":\"OK\"}";
    }

    private static String component(String name, String type1, String type2) {
        return "{\"long_name\":\"" + name + "\",\"types\":[\"" + type1 + "\",\"" + type2 + "\"]}";
    }
}
