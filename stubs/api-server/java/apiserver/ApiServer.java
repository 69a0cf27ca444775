/*
 * Stand-in for the app's backend API server, part of stubs/ (not of the app). A small working server
 * on the JDK's HTTP server, bound to 127.0.0.1 only: POST /<method>/<subMethod> with a UTF-8 form
 * (multipart for the two uploads) answers {"status":{"code":200,"message":"OK"},"data":...};
 * GET /img/<file> serves the placeholder images and the uploaded ones. State lives in memory,
 * seeded from data.json at each start.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ApiServer {

    /** One endpoint: returns the reply's "data" (object, array or null) or throws ApiError. */
    interface Handler {
        Object run(Req r) throws Exception;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Integer> nextCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> nextDelays = new ConcurrentHashMap<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        File data = new File(System.getProperty("apiserver.data", "stubs/api-server/data.json"));
        store = new Store(data, "http://127.0.0.1:" + server.getAddress().getPort() + "/img/");
        new Accounts(store).register(handlers);
        new Content(store).register(handlers);
        new Matches(store).register(handlers);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port with fresh state from the data file. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The seed data; the remote settings (constants, country_code, interaction_phrase) are read from it live. */
    public JSONObject seed() {
        return store.seed;
    }

    /** The record of a device registered for notifications, by its udid, or null. */
    public JSONObject device(String udid) {
        synchronized (store) {
            return store.devices.get(udid);
        }
    }

    /** Makes the next call of "method/subMethod" answer the given status code with no data. */
    public void answerNext(String path, int code) {
        nextCodes.put(path, code);
    }

    /** Makes the next call of "method/subMethod" answer only after the given time, as a slow network would. */
    public void delayNext(String path, long millis) {
        nextDelays.put(path, millis);
    }

    /** Runs the server on the port of system property api.port (default 8089) until killed. */
    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(Integer.getInteger("api.port", 8089));
        System.out.println("API stand-in listening on http://127.0.0.1:" + s.getPort());
        new CountDownLatch(1).await();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/"))
                image(ex, path.substring(5));
            else
                send(ex, 200, "application/json; charset=UTF-8", call(ex, path).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject call(HttpExchange ex, String path) {
        int code = 200;
        String message = "OK";
        Object data = null;
        try {
            Req r = new Req(store, read(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
            String name = path.replaceAll("^/+|/+$", "");
            Long delay = nextDelays.remove(name);
            if (delay != null)
                Thread.sleep(delay);
            Integer next = nextCodes.remove(name);
            if (next != null)
                throw new ApiError(next, "Error " + next);
            Handler h = handlers.get(name);
            if (h == null)
                throw new ApiError(1002, "Unknown method " + path);
            synchronized (store) {
                r.resolveToken();
                data = h.run(r);
            }
        } catch (ApiError e) {
            code = e.code;
            message = e.getMessage();
        } catch (Exception e) {
            code = 500;
            message = String.valueOf(e);
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", new JSONObject().put("code", code).put("message", message));
            if (data != null)
                reply.put("data", data);
        } catch (Exception ignored) {
        }
        return reply;
    }

    private void image(HttpExchange ex, String name) throws IOException {
        byte[] bytes = store.uploads.get(name);
        File file = new File(store.imgDir, name);
        if (bytes == null && !name.contains("/") && !name.startsWith(".") && file.isFile())
            bytes = Files.readAllBytes(file.toPath());
        if (bytes == null)
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // No keep-alive: a test may stop this server and start a new one on the same port.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** An error reply: status code and message. */
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Decodes a form body, key=value&... in UTF-8. */
    static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
