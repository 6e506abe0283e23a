/*
 * Stand-in for the app's HTTP servers (the real ones are not available here), on a loopback port:
 * the registration server (/tryregistrationdriver answers from the registration-* headers it got,
 * and refuses a form without surname, name or contact phone with 400), the log server (/logdata
 * keeps each posted body and its TerminalID/CommandIDX headers and answers "accepted <n>"; a test
 * may make it refuse the next requests with 503) and menu icons (/icons/menu.png, a plain square; other names 404).
 * Run: java stubs/servers/stubs/HttpStandIn.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class HttpStandIn {
    /** Side of the square icon, in pixels. */
    public static final int ICON_SIZE = 12;
    /** Each registration form as its decoded registration-* headers (lower-case names without the prefix). */
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    /** Each log body as posted, and its "TerminalID|CommandIDX" headers at the same index. */
    public final List<String> logEntries = new CopyOnWriteArrayList<>();
    public final List<String> logHeaders = new CopyOnWriteArrayList<>();
    public final AtomicInteger logRequests = new AtomicInteger();
    public final AtomicInteger iconRequests = new AtomicInteger();
    /** Number of the next /logdata requests to refuse with 503. */
    public final AtomicInteger refuseLogs = new AtomicInteger();
    private final HttpServer server;

    public HttpStandIn(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tryregistrationdriver", this::register);
        server.createContext("/logdata", this::log);
        server.createContext("/icons/", this::icon);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://localhost:port + path */
    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
            if (header.getKey().toLowerCase().startsWith("registration-"))
                form.put(header.getKey().substring(13).toLowerCase(), URLDecoder.decode(header.getValue().get(0), "UTF-8"));
        registrations.add(form);
        System.out.println("registration " + form);
        String surname = form.getOrDefault("surname", ""), name = form.getOrDefault("name", "");
        String phone = form.getOrDefault("contactphonenumber", "");
        if (surname.isEmpty() || name.isEmpty() || phone.isEmpty()) answer(exchange, 400, "incomplete form");
        else answer(exchange, 200, "Заявка принята: " + surname + " " + name + ", тел. " + phone);
    }

    private void log(HttpExchange exchange) throws java.io.IOException {
        logRequests.incrementAndGet();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (refuseLogs.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            answer(exchange, 503, "unavailable");
            return;
        }
        logHeaders.add(exchange.getRequestHeaders().getFirst("TerminalID") + "|" + exchange.getRequestHeaders().getFirst("CommandIDX"));
        logEntries.add(body);
        System.out.println("log " + body);
        answer(exchange, 200, "accepted " + logEntries.size());
    }

    private void icon(HttpExchange exchange) throws java.io.IOException {
        iconRequests.incrementAndGet();
        if (!exchange.getRequestURI().getPath().equals("/icons/menu.png")) {
            answer(exchange, 404, "no such icon");
            return;
        }
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < ICON_SIZE; x++)
            for (int y = 0; y < ICON_SIZE; y++) image.setRGB(x, y, Color.GREEN.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png.toByteArray());
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        HttpStandIn server = new HttpStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        server.start();
        System.out.println("HTTP stand-in on " + server.url("/") + " (tryregistrationdriver, logdata, icons/menu.png)");
    }
}
