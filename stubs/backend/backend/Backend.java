/*
 * Stand-in for the app's backend (not part of the app): one local HTTP server, JDK HttpServer and
 * Gson, that serves the REST endpoints the app's Retrofit interfaces call, the auth service that
 * issues the sign-in password, a plain Cognito user-pool/identity stand-in (AWS JSON protocol,
 * X-Amz-Target) and the Google geocode/static-map calls. It answers from stubs/backend/data.json
 * (a fresh copy per server) and keeps what is posted. Every AppConfig URL points at this one server
 * (see README, "Stand-ins"). This file: the server, routing and the shared JSON helpers.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One request: method, path, decoded query (repeated keys kept), path variables, body. */
    public static final class Req {
        public final String method, path, body;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, String> vars = new LinkedHashMap<>();
        final HttpExchange ex;

        Req(HttpExchange ex, String body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getRawPath();
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
                query.computeIfAbsent(k.replace("[]", ""), x -> new ArrayList<>()).add(v);
            }
        }

        /** First value of a query parameter, or null. */
        public String q(String name) { List<String> l = query.get(name); return l == null ? null : l.get(0); }
        /** All values of a query parameter; "a,b" and a list's text "[a, b]" are split too. */
        public List<String> qs(String name) {
            List<String> out = new ArrayList<>();
            for (String v : query.getOrDefault(name, Collections.emptyList()))
                for (String s : v.replaceAll("^\\[|]$", "").split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
            return out;
        }
        public String var(String name) { return vars.get(name); }
        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        public JsonObject json() {
            JsonElement e = body == null || body.trim().isEmpty() ? null : JsonParser.parseString(body);
            if (e == null || !e.isJsonObject()) throw fail(400, "A JSON object body is required");
            return e.getAsJsonObject();
        }
    }

    /** Thrown by handlers to answer with an error status and body. */
    public static final class Fail extends RuntimeException {
        final int status; final Object body;
        Fail(int status, Object body) { super(String.valueOf(status)); this.status = status; this.body = body; }
    }

    public interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route {
        final String method; final Pattern pattern; final List<String> names; final Handler handler;
        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method; this.pattern = pattern; this.names = names; this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    /** The working data: a fresh copy of data.json, changed by what the app posts. */
    public final JsonObject db;
    /** Everything the app posted, by kind (e.g. "claim", "feedback", "stock_count"), for tests. */
    private final Map<String, List<JsonObject>> posted = new LinkedHashMap<>();
    /** Messages the stand-in "sends" (confirmation and reset codes, transfer codes, reports). */
    private final List<JsonObject> outbox = new ArrayList<>();
    final Accounts accounts;

    private Backend(JsonObject data) {
        this.db = data;
        Catalog.register(this);
        Work.register(this);
        accounts = new Accounts(this);
    }

    /** Starts a server on a free local port with stubs/backend/data.json (or -Dbackend.data). */
    public static Backend start() { return start(0); }

    public static Backend start(int port) {
        try {
            String file = System.getProperty("backend.data", "stubs/backend/data.json");
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
            Backend b = new Backend(data);
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            b.server.createContext("/", b::serve);
            b.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }
    /** Base URL with a trailing slash, the value for every AppConfig URL setting. */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { server.stop(0); }

    /** What the app posted of one kind, oldest first. */
    public synchronized List<JsonObject> posted(String kind) { return new ArrayList<>(posted.getOrDefault(kind, Collections.emptyList())); }
    /** Messages sent to users (to, subject, body, code), oldest first. */
    public synchronized List<JsonObject> outbox() { return new ArrayList<>(outbox); }

    synchronized void record(String kind, JsonObject o) { posted.computeIfAbsent(kind, k -> new ArrayList<>()).add(o); }
    synchronized void send(String to, String subject, String body, String code) {
        outbox.add(obj("to", to, "subject", subject, "body", body, "code", code));
    }

    /** Registers a handler; "{name}" segments are path variables, a trailing "/" is ignored. */
    void on(String method, String path, Handler h) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuffer re = new StringBuffer();
        while (m.find()) { names.add(m.group(1)); m.appendReplacement(re, "([^/]+)"); }
        m.appendTail(re);
        String p = re.toString().replace(".", "\\.").replaceAll("/+$", "");
        routes.add(new Route(method, Pattern.compile(p), names, h));
    }

    private void serve(HttpExchange ex) throws IOException {
        Object out; int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Req r = new Req(ex, body);
            String target = r.header("X-Amz-Target");
            synchronized (this) { out = target != null ? accounts.aws(target, r) : dispatch(r); }
        } catch (Fail f) {
            status = f.status; out = f.body;
        } catch (Exception e) {
            status = 500; out = error(500, String.valueOf(e));
            e.printStackTrace();
        }
        byte[] bytes; String type = "application/json; charset=utf-8";
        if (out instanceof byte[]) { bytes = (byte[]) out; type = "image/png"; }
        else if (out instanceof Accounts.Aws) { bytes = GSON.toJson(((Accounts.Aws) out).body).getBytes(StandardCharsets.UTF_8); type = "application/x-amz-json-1.1"; }
        else bytes = (out == null ? "" : out instanceof String ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (status >= 400 && out instanceof Accounts.Aws) ex.getResponseHeaders().set("x-amzn-ErrorType", ((Accounts.Aws) out).body.get("__type").getAsString());
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Object dispatch(Req r) throws Exception {
        String path = r.path.replaceAll("/+", "/").replaceAll("(.)/$", "$1");
        boolean pathMatched = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathMatched = true;
            if (!route.method.equals(r.method)) continue;
            for (int i = 0; i < route.names.size(); i++) r.vars.put(route.names.get(i), dec(m.group(i + 1)));
            return route.handler.handle(r);
        }
        throw fail(pathMatched ? 405 : 404, "No endpoint " + r.method + " " + path);
    }

    // ---- shared JSON helpers -------------------------------------------------------------------

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** An error in the shape the app's error classes read: errors[0].status/title/detail/code/message. */
    static JsonObject error(int status, String detail) {
        JsonObject e = obj("status", String.valueOf(status), "code", String.valueOf(status), "title",
                status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : status == 422 ? "Unprocessable Entity" : "Error",
                "detail", detail, "message", detail);
        JsonArray errors = new JsonArray(); errors.add(e);
        return obj("errors", errors);
    }

    static Fail fail(int status, String detail) { return new Fail(status, error(status, detail)); }
    static Fail fail(int status, JsonObject body) { return new Fail(status, body); }

    /** Builds a JSON object from name/value pairs; values go through Gson. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    static JsonElement tree(Object v) { return v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v); }

    static JsonObject data(Object v) { return obj("data", v); }

    static JsonArray arr(Iterable<? extends JsonElement> items) { JsonArray a = new JsonArray(); for (JsonElement e : items) a.add(e); return a; }

    /** The records of one collection of the data file (created empty when absent). */
    List<JsonObject> all(String coll) {
        if (!db.has(coll)) db.add(coll, new JsonArray());
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(coll)) out.add(e.getAsJsonObject());
        return out;
    }

    void add(String coll, JsonObject o) { all(coll); db.getAsJsonArray(coll).add(o); }

    void remove(String coll, JsonObject o) { all(coll); db.getAsJsonArray(coll).remove(o); }

    /** First record whose field equals the value (compared as text, ignoring case), or null. */
    JsonObject find(String coll, String field, String value) {
        for (JsonObject o : all(coll)) if (value != null && value.equalsIgnoreCase(s(o, field))) return o;
        return null;
    }

    JsonObject need(String coll, String field, String value) {
        JsonObject o = find(coll, field, value);
        if (o == null) throw fail(404, "No " + coll + " with " + field + " " + value);
        return o;
    }

    /** Next number for a collection's id field (one more than the largest). */
    int nextId(String coll, String field) {
        int max = 0;
        for (JsonObject o : all(coll)) if (o.has(field) && !o.get(field).isJsonNull()) max = Math.max(max, (int) o.get(field).getAsDouble());
        return max + 1;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k) { String v = s(o, k); return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v); }

    static double d(JsonObject o, String k) { String v = s(o, k); return v == null || v.isEmpty() ? 0 : Double.parseDouble(v); }

    static boolean b(JsonObject o, String k) { return "true".equalsIgnoreCase(s(o, k)); }

    /** A copy holding only the named fields that the record has. */
    static JsonObject pick(JsonObject o, String... fields) {
        JsonObject out = new JsonObject();
        for (String f : fields) if (o.has(f)) out.add(f, o.get(f).deepCopy());
        return out;
    }

    /** A copy without the named fields. */
    static JsonObject drop(JsonObject o, String... fields) {
        JsonObject out = o.deepCopy();
        for (String f : fields) out.remove(f);
        return out;
    }

    static JsonArray list(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) if (!e.isJsonNull()) out.add(e.getAsString());
        return out;
    }

    static boolean has(String text, String part) { return text != null && part != null && text.toLowerCase().contains(part.toLowerCase()); }

    /** Distance in miles between two coordinates. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.toRadians(lat2 - lat1), t = Math.toRadians(lon2 - lon1);
        double a = Math.sin(r / 2) * Math.sin(r / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(t / 2) * Math.sin(t / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Runs the stand-in until stopped: {@code java -cp … backend.Backend [port]}. */
    public static void main(String[] args) throws InterruptedException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in at " + b.url());
        Thread.currentThread().join();
    }
}
