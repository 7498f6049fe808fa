// Part of the stand-in for the gym's web service (stubs/server): it replaces the api*.php?method=...
// endpoints that the app calls through RestClient and LoginUtilities. This file holds the HTTP server on
// the JDK's own com.sun.net.httpserver, the routing table keyed by (php file, method), the token check and
// small JSON helpers. Each area registers its methods in its own class (CoreApi.register(this), ...).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    /** TOKEN: a known token is required. NO_HEADER_OK: a request without Authorization header is
     *  accepted, an unknown token is not. OPEN: the token is not looked at. */
    public enum Access { TOKEN, NO_HEADER_OK, OPEN }

    /** Returns a JsonElement (sent as JSON), a String (sent as an HTML page) or a byte[] (sent as a JPEG image). */
    public interface Handler { Object handle(Request r) throws Exception; }

    static class Route {
        final Access access; final Handler handler;
        Route(Access access, Handler handler) { this.access = access; this.handler = handler; }
    }

    /** One request: query and body parameters, and the employee the token belongs to (null when
     *  there is no known token). */
    public static class Request {
        public final Map<String, String> query;
        public final JsonElement json;
        public final JsonObject body;
        public final JsonObject employee;
        /** The body as sent (e.g. the bytes of an uploaded image). */
        public final byte[] raw;

        Request(Map<String, String> query, JsonElement json, JsonObject employee, byte[] raw) {
            this.query = query; this.json = json; this.employee = employee; this.raw = raw;
            this.body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        /** A parameter from the JSON body, else from the query string; null when absent. */
        public String str(String key) {
            if (body.has(key)) return Store.str(body, key);
            return query.get(key);
        }

        public Integer integer(String key) {
            String s = str(key);
            try { return s == null ? null : (int) Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
        }

        public JsonArray array(String key) {
            return body.has(key) && body.get(key).isJsonArray() ? body.getAsJsonArray(key) : new JsonArray();
        }

        public JsonObject object(String key) {
            return body.has(key) && body.get(key).isJsonObject() ? body.getAsJsonObject(key) : new JsonObject();
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final String dataFile;
    private Store store;
    private final HttpServer http;
    boolean verbose;

    private StubServer(int port, String dataFile) throws IOException {
        this.dataFile = dataFile;
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Loads the seed data and registers every area's methods. */
    private synchronized void load() throws IOException {
        store = new Store(Paths.get(dataFile));
        CoreApi.register(this);
        ClientsApi.register(this);
        ClientRecordsApi.register(this);
        NotificationsApi.register(this);
        TasksApi.register(this);
        CalendarApi.register(this);
        ReservationsApi.register(this);
        TrainPlanApi.register(this);
    }

    /** Back to the seed data, as at start. */
    public void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the seed data reloaded from the data file. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port, System.getProperty("stubserver.data", "stubs/server/data.json"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public Store data() { return store; }

    public void stop() { http.stop(0); }

    /** Registers a method that needs a known token. */
    public void on(String file, String method, Handler h) { on(file, method, Access.TOKEN, h); }

    public void on(String file, String method, Access access, Handler h) { routes.put(file + "?" + method, new Route(access, h)); }

    /** Registers a path served without a method (a web page), e.g. "closeTaskForm/index.html". */
    public void page(String path, Handler h) { routes.put(path + "?null", new Route(Access.OPEN, h)); }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        Object result;
        try {
            String file = ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            JsonElement json = null;
            try { json = body.isEmpty() ? null : JsonParser.parseString(body); } catch (RuntimeException ignored) { }
            String method = query.get("method");
            Route route = routes.get(file + "?" + method);
            if (verbose) System.out.println(ex.getRequestMethod() + " " + file + " " + method);
            if (route == null) {
                code = 404;
                result = obj("message", "No such method: " + file + " " + method);
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
                synchronized (store) {
                    JsonObject employee = route.access == Access.OPEN || token == null ? null : store.employeeByToken(token);
                    if (route.access != Access.OPEN && employee == null && (token != null || route.access == Access.TOKEN)) {
                        result = obj("status", 110);
                    } else {
                        result = route.handler.handle(new Request(query, json, employee, raw));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            result = obj("message", String.valueOf(e));
        }
        boolean page = result instanceof String, image = result instanceof byte[];
        byte[] out = image ? (byte[]) result : (page ? (String) result : result.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", image ? "image/jpeg" : (page ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    // ---- JSON helpers ----

    /** obj("a", 1, "b", "x", "c", someJsonArray) builds {"a":1,"b":"x","c":[...]}. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    public static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    /** A copy of the given keys of a row (absent keys are left out). */
    public static JsonObject pick(JsonObject row, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (row.has(k)) o.add(k, row.get(k).deepCopy());
        return o;
    }

    public static void main(String[] args) {
        if (args.length > 1) System.setProperty("stubserver.data", args[1]);
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8080));
        server.verbose = true;
        System.out.println(server.baseUrl());
    }
}
