/*
 * Stand-in for the routing server OsrmRouter asks (the real one is not available here): answers
 * GET /route/v1/car/{lon},{lat};{lon},{lat} on a loopback port with the JSON OsrmRouter reads. The
 * route is worked out from the two points alone: along the first point's latitude to the second
 * point's longitude, then along that longitude to the second point, and an arrival step; lengths by
 * haversine, durations at a fixed speed.
 * Run: java stubs/servers/stubs/RoutingServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class RoutingServer {
    /** The fixed speed of every step, metres per second (36 km/h). */
    public static final double SPEED = 10.0;
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public RoutingServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/route/v1/car/", this::route);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Haversine distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6372797.560856 * Math.asin(Math.sqrt(a));
    }

    private void route(HttpExchange exchange) throws java.io.IOException {
        requests.incrementAndGet();
        String body;
        int status = 200;
        try {
            String[] points = exchange.getRequestURI().getPath().substring("/route/v1/car/".length()).split(";");
            String[] from = points[0].split(","), to = points[1].split(",");
            double lon1 = Double.parseDouble(from[0]), lat1 = Double.parseDouble(from[1]);
            double lon2 = Double.parseDouble(to[0]), lat2 = Double.parseDouble(to[1]);
            double d1 = distance(lat1, lon1, lat1, lon2), d2 = distance(lat1, lon2, lat2, lon2);
            String steps = step(d1, lon1, lat1, lon2, lat1, "depart") + "," + step(d2, lon2, lat1, lon2, lat2, "turn")
                    + "," + step(0, lon2, lat2, lon2, lat2, "arrive");
            double total = d1 + d2;
            body = String.format(Locale.ROOT, "{\"code\":\"OK\",\"routes\":[{\"distance\":%.1f,\"duration\":%.1f,"
                    + "\"legs\":[{\"distance\":%.1f,\"duration\":%.1f,\"steps\":[%s]}]}],\"waypoints\":[]}",
                    total, total / SPEED, total, total / SPEED, steps);
        } catch (Exception e) {
            status = 400;
            body = "{\"code\":\"InvalidQuery\",\"message\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String step(double length, double lon1, double lat1, double lon2, double lat2, String type) {
        return String.format(Locale.ROOT, "{\"distance\":%.1f,\"duration\":%.1f,\"maneuver\":{\"type\":\"%s\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.6f,%.6f],[%.6f,%.6f]]}}",
                length, length / SPEED, type, lon1, lat1, lon2, lat2);
    }

    public static void main(String[] args) throws Exception {
        RoutingServer server = new RoutingServer(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        server.start();
        System.out.println("routing stand-in on http://127.0.0.1:" + server.port());
    }
}
