package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server, which is not part of this project: it serves the two calls of
 * services.InternetClient on localhost and keeps what it gets in memory.
 * POST /api/photos  multipart "uuid" + "photo": keeps the photo under its uuid.
 * POST /api/entries the EntryDTO as JSON: 401 without a token, 400 with a message when the
 * species, date or coordinates are missing, else stores it and answers {"id": N}.
 * Start: java stubs/StubServer.java [port]   (default 8095, as in the app's server_url)
 */
public class StubServer {
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** Photos by uuid. */
    public final Map<String, List<byte[]>> photos = new ConcurrentHashMap<>();
    /** Entries by id, each as its JSON fields. */
    public final Map<Long, Map<String, String>> entries = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/photos", exchange -> handle(exchange, true));
        server.createContext("/api/entries", exchange -> handle(exchange, false));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean photo) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "Только POST");
        } else if (token == null || token.isBlank()) {
            answer(exchange, 401, "Нужна авторизация");
        } else if (photo) {
            postPhoto(exchange, body);
        } else {
            postEntry(exchange, new String(body, StandardCharsets.UTF_8));
        }
    }

    private void postPhoto(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            answer(exchange, 400, "Нужен multipart/form-data");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the photo's bytes survive the split.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        String uuid = parts.get("uuid");
        String picture = parts.get("photo");
        if (uuid == null || uuid.isEmpty() || picture == null || picture.isEmpty()) {
            answer(exchange, 400, "Нужны uuid и photo");
            return;
        }
        photos.computeIfAbsent(uuid, key -> new ArrayList<>()).add(picture.getBytes(StandardCharsets.ISO_8859_1));
        answer(exchange, 200, "{\"uuid\":\"" + uuid + "\"}");
    }

    private synchronized void postEntry(HttpExchange exchange, String json) throws IOException {
        Map<String, String> entry = new HashMap<>();
        Matcher field = JSON_FIELD.matcher(json);
        while (field.find()) {
            entry.put(field.group(1), unescape(field.group(2)));
        }
        String error = null;
        if (!isNumber(entry.get("speciesId"))) {
            error = "Не указан вид";
        } else if (entry.get("dateOfObservation") == null
                || !entry.get("dateOfObservation").matches("\\d{4}-\\d{2}-\\d{2}")) {
            error = "Не указана дата наблюдения";
        } else if (!isNumber(entry.get("latitude")) || !isNumber(entry.get("longitude"))) {
            error = "Не указаны координаты";
        }
        if (error != null) {
            answer(exchange, 400, error);
            return;
        }
        long id = entries.size() + 1;
        entries.put(id, entry);
        answer(exchange, 200, "{\"id\":" + id + "}");
    }

    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                c = value.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        new StubServer(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/");
    }
}
