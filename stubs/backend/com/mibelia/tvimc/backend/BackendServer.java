/*
 * Stand-in for the app's own server (the show's companion backend), which can't be had.
 * It is not a test fixture: it is the server this project's app talks to, run on this machine.
 * HTTP on -Dbackend.port (8765), the WebSocket chat / live channel on -Dbackend.wsport (8766),
 * starting content from stubs/backend/data.json (or -Dbackend.data). Every answer is computed
 * from the request and the in-memory state (Store).
 */
package com.mibelia.tvimc.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class BackendServer implements HttpHandler {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static BackendServer running;

    final Store store;
    final Api api;
    final ChatServer ws;
    private final HttpServer http;

    private BackendServer(int port, int wsPort, File data) throws IOException {
        store = new Store(data);
        http = HttpServer.create(new InetSocketAddress(port), 50);
        ws = new ChatServer(wsPort, store);
        store.ws = ws;
        api = new Api(store);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ws.setDaemon(true);
        ws.setReuseAddr(true);
        ws.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("backend on http://localhost:" + port() + "/ , ws://localhost:" + wsPort() + "/");
    }

    /** Starts the server once per JVM; false when the port was already bound (assume it runs). */
    public static synchronized boolean ensureStarted() {
        if (running != null) return true;
        try {
            start();
            return true;
        } catch (BindException e) {
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void start() throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        String data = System.getProperty("backend.data", "stubs/backend/data.json");
        running = null;
        running = new BackendServer(port(), wsPort(), new File(data));
    }

    /** The running server's state (same JVM); null when this JVM did not start it. */
    public static Store store() {
        return running == null ? null : running.store;
    }

    /** Drops every change and reloads the starting content (same JVM; connections stay open). */
    public static void reset() {
        synchronized (running.store) {
            try {
                running.store.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Operator control call from the same JVM; same actions as POST /operator/{action}. */
    public static JsonObject operator(String action, Map<String, String> params) {
        Req r = new Req();
        r.path = "operator/" + action;
        r.seg = r.path.split("/");
        r.p.putAll(params);
        synchronized (running.store) {
            return (JsonObject) running.api.handle(r);
        }
    }

    static int port() {
        return Integer.getInteger("backend.port", 8765);
    }

    static int wsPort() {
        return Integer.getInteger("backend.wsport", 8766);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Resp out;
        try {
            Req r = read(ex);
            Object res;
            synchronized (store) {
                res = api.handle(r);
            }
            out = Resp.of(res, "http://" + r.host);
        } catch (Exception e) {
            e.printStackTrace();
            out = Resp.of(Store.err("Error interno: " + e), "");
        }
        if (out.location != null) ex.getResponseHeaders().set("Location", out.location);
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(out.body);
        os.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        String p = ex.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*$", "").replaceAll("/+", "/");
        p = p.startsWith("/") ? p.substring(1) : p;
        if (p.startsWith("masterchef_portugal/api/")) p = p.substring(24);
        if (p.startsWith("masterchef_portugal/vendor/")) p = p.substring(20);
        if (p.matches("v/\\d+/.*")) p = p.substring(p.indexOf('/', 2) + 1);
        r.path = p;
        r.seg = p.split("/");
        for (int i = 0; i < r.seg.length; i++) r.seg[i] = dec(r.seg[i]);
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
        else if (body.length > 0) form(new String(body, "UTF-8"), r.p);
        return r;
    }

    static void form(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) into.put(dec(kv), "");
            else into.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        return bo.toByteArray();
    }

    /** Retrofit multipart bodies: text parts go to p, file parts to files (with their filename). */
    private static void multipart(byte[] body, String boundary, Req r) throws IOException {
        String all = new String(body, "ISO-8859-1");
        String sep = "--" + boundary;
        int at = all.indexOf(sep);
        while (at >= 0) {
            int start = at + sep.length();
            int end = all.indexOf(sep, start);
            if (end < 0) break;
            String part = all.substring(start, end);
            int h = part.indexOf("\r\n\r\n");
            if (h > 0) {
                String head = part.substring(0, h);
                String val = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String name = attr(head, "name");
                String file = attr(head, "filename");
                if (name != null && file != null) {
                    r.files.put(name, val.getBytes("ISO-8859-1"));
                    r.fileNames.put(name, file);
                } else if (name != null) {
                    r.p.put(name, new String(val.getBytes("ISO-8859-1"), "UTF-8"));
                }
            }
            at = end;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    /** One HTTP request: canonical path (prefixes v/NN and masterchef_portugal/api removed), params. */
    public static class Req {
        public String method = "GET", path, host = "localhost", auth;
        public String[] seg;
        public final Map<String, String> p = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        public final Map<String, String> fileNames = new HashMap<String, String>();

        String p(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int i(String k) {
            return Store.toInt(p.get(k));
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : "";
        }

        int segInt(int i) {
            return Store.toInt(seg(i));
        }
    }

    /** An answer: JSON is written on one line; "@/" at the start of a string becomes this host. */
    public static class Resp {
        int code = 200;
        String type = "application/json; charset=UTF-8", location;
        byte[] body = new byte[0];
        boolean gzip;

        static Resp json(JsonElement e, boolean gzip) {
            Resp r = new Resp();
            r.body = GSON.toJson(e).getBytes();
            r.gzip = gzip;
            return r;
        }

        static Resp bytes(byte[] b, String type) {
            Resp r = new Resp();
            r.body = b;
            r.type = type;
            return r;
        }

        static Resp text(String s, String type) {
            try {
                return bytes(s.getBytes("UTF-8"), type);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        static Resp redirect(String to) {
            Resp r = text("", "text/plain");
            r.code = 302;
            r.location = to;
            return r;
        }

        static Resp of(Object o, String base) throws IOException {
            Resp r = o instanceof Resp ? (Resp) o : o instanceof JsonElement ? json((JsonElement) o, false)
                    : text(String.valueOf(o), "text/plain; charset=UTF-8");
            if (r.type.startsWith("application/json") || r.type.startsWith("text/")) {
                String s = new String(r.body, "UTF-8").replace("\"@/", "\"" + base + "/").replace("'@/", "'" + base + "/").replace(" @/", " " + base + "/");
                r.body = s.getBytes("UTF-8");
            }
            if (r.location != null && r.location.startsWith("@/")) r.location = base + r.location.substring(1);
            if (r.gzip) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(bo);
                gz.write(r.body);
                gz.close();
                r.body = bo.toByteArray();
            }
            return r;
        }
    }

    /** Builds a JSON value from plain Java values (null, numbers, booleans, strings, lists, JSON). */
    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(j(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(List<?> l) {
        return (JsonArray) j(l);
    }
}
