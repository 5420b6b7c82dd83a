// Stand-in for the SDK's own backend and the TapTap pay API: one small local HTTP server on the JDK's
// com.sun.net.httpserver, with in-memory state. Each area adds its endpoints in its own XxxRoutes class.
// SDK calls (POST, everything in the query string "data=…&pcode=…&sign=…&timestamp=…") are checked
// and decoded here: the sign is the MD5 of "data=…&pcode=…&timestamp=…&" + the product key, and data
// is base64url JSON with four character pairs swapped. Answers are flat JSON {"code":0,"msg":"",…}.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    /** Code of an answer whose request is not signed with the product's key. */
    public static final int CODE_BAD_SIGN = 1001;
    /** The example game's product (src/main/assets/frame_config.properties), known from the start. */
    public static final String EXAMPLE_PRODUCT_CODE = "example";
    public static final String EXAMPLE_PRODUCT_KEY = "example-key";
    /** Path prefix of the game's SDK server addresses (frame_config.properties), dropped before routing. */
    public static final String SDK_PREFIX = "sdk/";

    private final HttpServer http;
    private final Map<String, String> productKeys = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    /** One SDK endpoint: gets the decoded call, returns the answer's fields (see ok / fail). */
    public interface Endpoint {
        JSONObject handle(Call call) throws Exception;
    }

    /** A checked SDK call: its decoded "data" fields, and the base URL the client used. */
    public static final class Call {
        public final JSONObject data;
        public final String baseUrl;
        public final String pcode;

        Call(JSONObject data, String baseUrl, String pcode) {
            this.data = data;
            this.baseUrl = baseUrl;
            this.pcode = pcode;
        }

        /** The field as a string, "" when absent. */
        public String str(String key) {
            return data.optString(key, "");
        }
    }

    /** Thrown by an endpoint to answer with an error code. */
    public static final class Failure extends Exception {
        final int code;
        final int bizCode;

        public Failure(int code, int bizCode, String msg) {
            super(msg);
            this.code = code;
            this.bizCode = bizCode;
        }
    }

    private static StubServer shared;

    /**
     * One server for every test of a run that goes through the SDK: the SDK keeps the first server
     * it is pointed at for the whole process (its failover list is filled once).
     */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null) {
            shared = new StubServer(0);
        }
        return shared;
    }

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        addProduct(EXAMPLE_PRODUCT_CODE, EXAMPLE_PRODUCT_KEY);
        CoreRoutes.register(this);
        FrameRoutes.register(this);
        PayRoutes.register(this);
        TapTapRoutes.register(this);
        TrackRoutes.register(this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL of this server, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** A plain handler for the path; calls that reach it with doubled slashes ("//v1/…") are handed on too. */
    public void route(String path, HttpHandler handler) {
        http.createContext(path, handler);
        handlers.put(normalize(path), handler);
    }

    /** Registers a signed SDK endpoint under its path (leading and doubled slashes do not matter). */
    public void post(String path, Endpoint endpoint) {
        endpoints.put(normalize(path), endpoint);
    }

    /** Accepts the SDK calls of one product (Config.productCode / productKey). */
    public void addProduct(String productCode, String productKey) {
        productKeys.put(productCode, productKey);
    }

    public void stop() {
        http.stop(0);
    }

    public static JSONObject ok() {
        return new JSONObject(Map.of("code", 0, "msg", "", "bizCode", 0));
    }

    public static Failure fail(int code, String msg) {
        return new Failure(code, 0, msg);
    }

    static String normalize(String path) {
        String p = path.replaceAll("/+", "/");
        return p.startsWith("/") ? p.substring(1) : p;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // a request line "//v1/…" parses as the authority "v1" and the path "/…": put the two together again;
        // SDK calls come under the prefix "sdk/" of the game's server addresses (newer JDKs refuse a target "//…")
        String path = normalize((uri.getRawAuthority() == null ? "" : uri.getRawAuthority() + "/") + uri.getRawPath())
                .replaceFirst("^" + SDK_PREFIX, "");
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null && handlers.containsKey(path)) {
            handlers.get(path).handle(exchange);
            return;
        }
        if (endpoint == null) {
            send(exchange, 404, "{\"code\":404,\"msg\":\"no such endpoint: " + path + "\"}");
            return;
        }
        JSONObject answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String pcode = query.getOrDefault("pcode", "");
            String key = productKeys.get(pcode);
            String data = query.getOrDefault("data", "");
            if (key == null || !sign(data, pcode, query.getOrDefault("timestamp", ""), key).equals(query.get("sign"))) {
                throw new Failure(CODE_BAD_SIGN, 0, "bad sign");
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer = endpoint.handle(new Call(decodeData(data), "http://" + host + "/", pcode));
        } catch (Failure f) {
            answer = new JSONObject();
            try {
                answer.put("code", f.code).put("msg", f.getMessage()).put("bizCode", f.bizCode);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            send(exchange, 500, "{\"code\":500,\"msg\":\"" + e + "\"}");
            return;
        }
        send(exchange, 200, answer.toString());
    }

    /** The query's fields, taken raw: the SDK does not URL-encode them. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> fields = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return fields;
    }

    static String sign(String data, String pcode, String timestamp, String productKey) throws Exception {
        String text = "data=" + data + "&pcode=" + pcode + "&timestamp=" + timestamp + "&" + productKey;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Undoes the client's swaps (1↔33, 10↔42, 18↔50, 19↔51 when longer than 51), then base64url. */
    static JSONObject decodeData(String data) throws JSONException {
        char[] chars = data.toCharArray();
        if (chars.length > 51) {
            int[] pairs = {1, 33, 10, 42, 18, 50, 19, 51};
            for (int i = 0; i < pairs.length; i += 2) {
                char c = chars[pairs[i]];
                chars[pairs[i]] = chars[pairs[i + 1]];
                chars[pairs[i + 1]] = c;
            }
        }
        return new JSONObject(new String(Base64.getUrlDecoder().decode(new String(chars)), StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    /** Answers the body, in UTF-8, as the given content type. */
    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The server's log (standard output), where e-mail codes are "sent". */
    public static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    /** Arguments: port (0 = any free one), then productCode=productKey pairs. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] product = args[i].split("=", 2);
            server.addProduct(product[0], product.length > 1 ? product[1] : "");
        }
        log("stand-in server at " + server.url());
    }
}
