/*
 * Stand-in for the app's own backend (https://backend.example), which can't be had here: a small
 * HTTP server on 127.0.0.1 that records each device registration, POST /api/v1/device with
 * seller_id, mws_token, device_id and device_type, and answers it. Run on its own:
 *   java stubs/server/backend/BackendServer.java 8091
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    private final List<Map<String, String>> registrations = new ArrayList<>();
    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/device", this::register);
        server.start();
        return server.getAddress().getPort();
    }

    /** The registrations received so far, each with its four fields. */
    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> device = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            device.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status;
        String answer;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            answer = "{\"error\":\"POST only\"}";
        } else if (device.get("seller_id") == null || device.get("device_id") == null) {
            status = 400;
            answer = "{\"error\":\"seller_id and device_id are required\"}";
        } else {
            synchronized (this) {
                registrations.removeIf(d -> d.get("device_id").equals(device.get("device_id")));
                registrations.add(device);
            }
            status = 200;
            answer = "{\"status\":\"registered\",\"seller_id\":\"" + device.get("seller_id") + "\",\"device_id\":\""
                    + device.get("device_id") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port);
    }
}
