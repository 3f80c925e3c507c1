// Stand-in for the ad server: a local HTTP server (the JDK's com.sun.net.httpserver) on a free port of
// this machine, for the core script's requests and the native code's. Point the base-URL setting
// (HyprMXProperties.baseUrl) at baseUrl().
//   /inventory              the inventory JSON, as given (see example/inventory.json)
//   /sdk_core.js?version=N  the core script given, declared as version N, for a core update
//   any other POST or PUT   accepted with an empty JSON object (events, duration updates, error reports)
//   anything else           404
// Every request is kept as "METHOD /path?query body" for the caller to read.
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServiceStandIn implements Closeable {
    private static final Pattern VERSION = Pattern.compile("(?:^|&)version=(\\d+)(?:&|$)");

    private final HttpServer server;
    private final String core;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String inventory;

    public AdServiceStandIn(String inventory, String core) throws IOException {
        this.inventory = inventory;
        this.core = core;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void setInventory(String inventory) {
        this.inventory = inventory;
    }

    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        Matcher version = VERSION.matcher(query == null ? "" : query);
        if (path.equals("/inventory")) {
            answer(exchange, 200, "application/json", inventory);
        } else if (path.equals("/sdk_core.js") && version.find()) {
            answer(exchange, 200, "application/javascript", "var HYPR_CORE_VERSION = " + version.group(1) + ";\n" + core);
        } else if (method.equals("POST") || method.equals("PUT")) {
            answer(exchange, 200, "application/json", "{}");
        } else {
            answer(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
