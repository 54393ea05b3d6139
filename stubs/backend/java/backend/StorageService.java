// Backend stand-in: the file storage behind the AWSS3StoragePlugin stand-in. POST /storage/<key> keeps the body's bytes
// under the key, GET /storage/<key> serves them back (the seed's files there are MediaFiles').
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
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
        String type = "text/plain";
        int code = 200;
        synchronized (FILES) {
            if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                FILES.put(key, exchange.getRequestBody().readAllBytes());
                TYPES.put(key, exchange.getRequestHeaders().getFirst("Content-Type"));
                body = new byte[0];
            } else if (FILES.containsKey(key)) {
                body = FILES.get(key);
                type = TYPES.get(key) != null ? TYPES.get(key) : "application/octet-stream";
            } else {
                code = 404;
                body = ("No file " + key).getBytes();
            }
        }
        Backend.send(exchange, code, type, body);
    }
}
