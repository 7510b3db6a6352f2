/*
 * Stand-in for the app's backend server, which can't be had here. A JDK-only HTTP server on
 * 127.0.0.1 that answers POST/GET /api/{Controller}/{action} with the envelope
 * {"code":0,"msg":"...","res":...} (HTTP 200; a code other than 0 is an error), takes form and
 * multipart posts, keeps the session in a host-only "SID" cookie (or a "token" parameter),
 * serves uploads under /upload/ and seeded files under /static/, and keeps its state in a Store
 * seeded from stubs/backend/seed.json. The endpoints live in the *Api classes of this package.
 *
 * Start: java -cp target/classes backend.BackendServer [port] [data dir] [seed file]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** An endpoint: does its work on the call's input and the store, and gives "res". */
    public interface Handler {
        Object handle(Call call) throws ApiError;
    }

    /**
     * A failed call: answered with this code and message. Unchecked: the helpers that serve guests
     * too (LessonApi.viewer) throw it for a session the server doesn't know.
     */
    public static class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static final int NOT_LOGGED_IN = 10001;

    final Store store;
    final File dataDir, seedDir;
    private final HttpServer http;
    final Map<String, Handler> handlers = new HashMap<>();

    public BackendServer(int port, File dataDir, File seed) throws IOException {
        this.dataDir = dataDir;
        this.seedDir = seed.getAbsoluteFile().getParentFile();
        store = new Store(dataDir, seed);
        AccountApi.register(this);
        UserApi.register(this);
        CommunityApi.register(this);
        OpenClassApi.register(this);
        LessonApi.register(this);
        MissionApi.register(this);
        SpecialApi.register(this);
        ListenApi.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
    }

    public BackendServer start() {
        http.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + getPort() + "/api (data " + dataDir + ")");
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        File data = new File(args.length > 1 ? args[1] : "target/backend-data");
        File seed = new File(args.length > 2 ? args[2] : "stubs/backend/seed.json");
        new BackendServer(port, data, seed).start();
    }

    /** One request: its parameters (uploaded files given as their URLs) and its session. */
    public class Call {
        public final Map<String, String> params = new HashMap<>();
        /** The message the envelope carries on success: none unless the endpoint gives one. */
        public String msg = "";
        /** A page to answer instead of the envelope, for the app's WebViews. */
        public String html;
        final String base;
        String sid, setCookie;

        Call(String base) {
            this.base = base;
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        public Store store() {
            return store;
        }

        /** The signed-in user's record; NOT_LOGGED_IN when the session is missing or ended. */
        public Map<String, Object> user() throws ApiError {
            String key = sid != null ? sid : params.get("token");
            Object id = key == null ? null : store.map("sessions").get(key);
            Map<String, Object> u = id == null ? null : store.find("users", "id", id);
            if (u == null) throw new ApiError(NOT_LOGGED_IN, "请先登录");
            return u;
        }

        /** Starts a session for the user; gives its id, which is also accepted as "token". */
        public String login(Map<String, Object> user) {
            sid = UUID.randomUUID().toString().replace("-", "");
            store.map("sessions").put(sid, user.get("id"));
            setCookie = "SID=" + sid + "; Path=/";
            return sid;
        }

        public void logout() {
            if (sid != null) store.map("sessions").remove(sid);
            setCookie = "SID=deleted; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
        }

        public String url(String path) {
            return base + path;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5));
            } else if (path.startsWith("/upload/") || path.startsWith("/static/")) {
                File root = path.startsWith("/upload/") ? dataDir : seedDir;
                File f = new File(root, path.substring(1));
                if (f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    String type = java.net.URLConnection.guessContentTypeFromName(f.getName());
                    send(ex, 200, Files.readAllBytes(f.toPath()), type != null ? type : "application/octet-stream");
                } else {
                    send(ex, 404, new byte[0], "text/plain");
                }
            } else {
                send(ex, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String route) throws IOException {
        Handler h = handlers.get(route);
        if (h == null) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        Call call = new Call("http://" + ex.getRequestHeaders().getFirst("Host"));
        form(ex.getRequestURI().getRawQuery(), call.params);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), call);
        } else {
            form(new String(body, StandardCharsets.UTF_8), call.params);
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith("SID=")) call.sid = c.substring(4);
            }
        }
        Map<String, Object> env = new LinkedHashMap<>();
        synchronized (store) {
            try {
                Object res = h.handle(call);
                env.put("code", 0);
                env.put("msg", call.msg);
                env.put("res", res);
            } catch (ApiError e) {
                env.put("code", e.code);
                env.put("msg", e.getMessage());
                env.put("res", null);
            }
            store.save();
        }
        if (call.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", call.setCookie);
        if (call.html != null) {
            send(ex, 200, call.html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        send(ex, 200, Json.write(env).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Parts with a filename are saved under <data dir>/upload/ and given as their URL. */
    private void multipart(byte[] body, String boundary, Call call) throws IOException {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int at = all.indexOf(delim);
        while (at >= 0) {
            int start = all.indexOf("\r\n", at) + 2;
            int next = all.indexOf("\r\n" + delim, start);
            if (start < 2 || next < 0) break;
            int headEnd = all.indexOf("\r\n\r\n", start);
            String head = all.substring(start, headEnd);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            if (head.contains("filename=\"")) {
                String file = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1").replaceAll("[^\\w.]", "_");
                File dir = new File(dataDir, "upload");
                dir.mkdirs();
                String stored = store.nextId() + "_" + file;
                Files.write(new File(dir, stored).toPath(), content);
                call.params.put(name, call.url("/upload/" + stored));
            } else {
                call.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
