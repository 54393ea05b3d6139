// Backend stand-in: the file storage behind the AWSS3StoragePlugin stand-in. POST /storage/<key> keeps the body's bytes
// under the key, GET /storage/<key> serves them back (the seed's files there are MediaFiles').
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

final class StorageService {

    private static final String PREFIX = "/storage/";
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final Map<String, String> TYPES = new HashMap<>();

    private StorageService() {
    }

    static void register() {
        Backend.HANDLERS.put(PREFIX, StorageService::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(PREFIX.length());
        byte[] body;
        int code = 200;
        synchronized (FILES) {
            if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                FILES.put(key, exchange.getRequestBody().readAllBytes());
                TYPES.put(key, exchange.getRequestHeaders().getFirst("Content-Type"));
                body = new byte[0];
            } else if (FILES.containsKey(key)) {
                body = FILES.get(key);
                String type = TYPES.get(key);
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            } else {
                code = 404;
                body = ("No file " + key).getBytes();
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
