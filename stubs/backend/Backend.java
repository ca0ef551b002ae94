// Small working replacement for the back-end servers that the SDKs call (the real ones can't be
// had): HTTP and HTTPS listeners on loopback, on the ports that the code names, reached through
// the host names in stubs/hosts. Each area's API class (BasisApi, SsopApi, ...) adds its routes and
// answers from the requests, its own state and the small data files beside it.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    public static final Gson GSON = new Gson();
    /** Every request served, as "METHOD host:port/path", for the console and the tests. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean echo;

    private static final Map<Integer, Object> SERVERS = new ConcurrentHashMap<>();
    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> DOWN = new ConcurrentHashMap<>();

    private Backend() {
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        /** The address the request came from, e.g. "127.0.0.1". */
        public final String remote;
        /** The port the request came from. */
        public final int remotePort;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange ex, String body) {
            this.method = ex.getRequestMethod();
            this.remote = ex.getRemoteAddress().getAddress().getHostAddress();
            this.remotePort = ex.getRemoteAddress().getPort();
            String h = ex.getRequestHeaders().getFirst("Host");
            this.host = h == null ? "" : h.replaceAll(":\\d+$", "");
            this.path = ex.getRequestURI().getPath();
            this.query = parseForm(ex.getRequestURI().getRawQuery());
            this.headers = ex.getRequestHeaders();
            this.body = body;
        }

        /** The body as form fields (name=value&...), decoded leniently: the code sends raw values. */
        public Map<String, String> form() {
            return parseForm(body);
        }

        /** The body as JSON, or the form field that carries JSON (jsonParam=...). */
        public JsonObject json(String formField) {
            String text = formField == null ? body : rawField(body, formField);
            JsonElement e = text == null || text.isEmpty() ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    public static final class Response {
        final int status;
        final String type;
        final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(Object value) {
            String text = value instanceof String ? (String) value : GSON.toJson(value);
            return new Response(200, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status) {
            return new Response(status, "text/plain", new byte[0]);
        }
    }

    /** Starts every area's replacement (the console's start); each area adds its line here. */
    public static void startAll() {
        BasisApi.start();
        SsopApi.start();
        DnsServer.start();
        ScspApi.start();
        SsmpApi.start();
    }

    /** Adds a route on host-independent (port, path) and starts that port's listener if needed. */
    public static synchronized void route(int port, boolean tls, String path, Handler handler) {
        ROUTES.put(port + path, handler);
        if (!SERVERS.containsKey(port)) {
            SERVERS.put(port, listen(port, tls));
        }
    }

    /** A test's own call: the listener on this port answers 503 to everything until up again. */
    public static void setDown(int port, boolean down) {
        DOWN.put(port, down);
    }

    /** The data files beside this class (stubs/backend, or -Dbackend.dir). */
    public static Path file(String name) {
        return Paths.get(System.getProperty("backend.dir", "stubs/backend"), name);
    }

    public static String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("backend data file " + name, e);
        }
    }

    public static Map<String, String> parseForm(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
            } catch (Exception ignored) {
                // a raw value with a stray '%' stays as sent
            }
            m.put(k, v);
        }
        return m;
    }

    /** The raw text after "name=" up to the end: a JSON form field is sent unencoded. */
    static String rawField(String body, String name) {
        if (body == null) return null;
        int i = body.indexOf(name + "=");
        return i < 0 ? null : body.substring(i + name.length() + 1);
    }

    private static Object listen(int port, boolean tls) {
        try {
            InetSocketAddress at = new InetSocketAddress("127.0.0.1", port);
            HttpServer server;
            if (tls) {
                HttpsServer s = HttpsServer.create(at, 64);
                s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server = s;
            } else {
                server = HttpServer.create(at, 64);
            }
            server.createContext("/", ex -> serve(port, ex));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-" + port);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("backend can't listen on 127.0.0.1:" + port, e);
        }
    }

    /** The server side of TLS: the key in backend.p12; clients trust truststore.p12. */
    public static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("backend.p12").toFile())) {
            ks.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "backend".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(int port, HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody(); OutputStream out = ex.getResponseBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            Request req = new Request(ex, buf.toString(StandardCharsets.UTF_8));
            String line = req.method + " " + req.host + ":" + port + req.path;
            LOG.add(line);
            if (echo) System.out.println("[backend] " + line);
            Handler h = ROUTES.get(port + req.path);
            Response res;
            if (Boolean.TRUE.equals(DOWN.get(port))) {
                res = Response.status(503);
            } else if (h == null) {
                res = Response.status(404);
            } else {
                try {
                    res = h.handle(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    res = Response.status(500);
                }
            }
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            out.write(res.body);
        }
    }
}
