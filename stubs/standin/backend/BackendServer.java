// Stand-in for the app's HTTP backend (HttpClientManager.URL + "/Home/..."), which cannot be reached
// here: a small in-process server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free
// port, with its state in memory (BackendState) and the IM relay of the IM stand-in (ImRelay).
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackendServer {
    static final String SESSION_COOKIE = "PHPSESSID";

    private static HttpServer server;
    private static BackendState state;
    private static String baseUrl;

    private BackendServer() {
    }

    /**
     * Starts the server once per process; later calls return the same base URL,
     * e.g. "http://127.0.0.1:41234".
     */
    public static synchronized String start() {
        if (server != null) {
            return baseUrl;
        }
        try {
            BackendState s = new BackendState();
            HttpServer srv = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            srv.createContext("/", exchange -> handle(s, exchange));
            // Long polls of the IM relay hold their thread, so the pool grows as needed.
            srv.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-standin");
                t.setDaemon(true);
                return t;
            }));
            srv.start();
            state = s;
            server = srv;
            baseUrl = "http://127.0.0.1:" + srv.getAddress().getPort();
            System.out.println("[backend stand-in] listening on " + baseUrl);
            return baseUrl;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    /** The running server's state (starts the server if needed), for tests. */
    public static synchronized BackendState state() {
        start();
        return state;
    }

    /** The base URL, or null before start(). */
    public static synchronized String url() {
        return baseUrl;
    }

    /** One request: its path, its form fields (query and url-encoded body), the session's doctor. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> form;
        final byte[] body;
        final String base;
        String doctorId;
        String session;
        String setCookie;

        Call(String method, String path, Map<String, String> form, byte[] body, String base) {
            this.method = method;
            this.path = path;
            this.form = form;
            this.body = body;
            this.base = base;
        }

        String p(String name) {
            return form.get(name);
        }
    }

    interface Endpoint {
        JSONObject handle(Call c) throws Exception;
    }

    private static void handle(BackendState s, HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> form = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), form);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(method) && type != null
                    && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            Call c = new Call(method, path, form, body, baseUrl);
            c.session = cookie(ex.getRequestHeaders().get("Cookie"));

            if (path.startsWith("/im/")) {
                // Outside the state lock: a poll may wait up to two seconds.
                sendJson(ex, 200, s.im().handle(c));
                return;
            }
            if (path.equals("/qiniu/upload")) {
                JSONObject reply = s.qiniuUpload(c);
                sendJson(ex, "0".equals(reply.optString("state")) ? 200 : 401, reply);
                return;
            }
            Endpoint endpoint = s.routes.get(path);
            if (endpoint != null) {
                JSONObject reply;
                synchronized (s) {
                    c.doctorId = s.sessionDoctor(c.session);
                    if (c.doctorId == null && !s.publicRoutes.contains(path)) {
                        reply = BackendState.fail("10001");
                    } else {
                        reply = endpoint.handle(c);
                    }
                }
                if (c.setCookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie",
                            SESSION_COOKIE + "=" + c.setCookie + "; Path=/; HttpOnly");
                }
                sendJson(ex, 200, reply);
                return;
            }
            String page;
            synchronized (s) {
                page = s.page(c);
            }
            if (page != null) {
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] image = s.image(path.substring(1));
            if (image != null && "GET".equals(method)) {
                send(ex, 200, "image/png", image);
                return;
            }
            sendJson(ex, 404, BackendState.fail("10013").put("error", "no such path: " + path));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, BackendState.fail("10000").put("error", String.valueOf(e)));
            } catch (Exception ignored) {
                // the reply could not be written either
            }
        } finally {
            ex.close();
        }
    }

    private static String cookie(List<String> headers) {
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && SESSION_COOKIE.equals(kv[0])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8",
                json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
