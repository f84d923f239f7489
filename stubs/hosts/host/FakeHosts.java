// Stand-in for the remote hosts (Mega API and file chunks, archive.org, GitHub): one local HTTP server plus the https routing to it.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FakeHosts {
    private interface Body { byte[] slice(int start, int end) throws Exception; }

    private static final class Route {
        final int status; final byte[] json; final Body body; final int length;
        Route(int status, byte[] json, Body body, int length) {
            this.status = status; this.json = json; this.body = body; this.length = length;
        }
    }

    private static final String PORT = "stub.hosts.port";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern CHUNK = Pattern.compile("/dl/file/(\\d+)-(\\d+)");

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool;
    private long served, quota = Long.MAX_VALUE;

    private FakeHosts() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fake-hosts"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", ex -> { try { handle(ex); } finally { ex.close(); } });
    }

    public static FakeHosts start() throws IOException {
        install();
        FakeHosts h = new FakeHosts();
        h.server.start();
        System.setProperty(PORT, String.valueOf(h.server.getAddress().getPort()));
        return h;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        if (String.valueOf(server.getAddress().getPort()).equals(System.getProperty(PORT))) System.clearProperty(PORT);
    }

    public void file(String path, byte[] body) {
        routes.put(path, new Route(200, null, (s, e) -> Arrays.copyOfRange(body, s, e), body.length));
    }

    public void json(String path, String body) {
        routes.put(path, new Route(200, body.getBytes(StandardCharsets.UTF_8), null, 0));
    }

    public void status(String path, int code) {
        routes.put(path, new Route(code, null, null, 0));
    }

    public void mega(byte[] plain, byte[] aesKey, byte[] nonce) {
        // Real Mega answers each file request with its own download URL. Here the URL is always
        // the same host and path, and the https handler below sends it back to this one server.
        json("/cs", "[{\"g\":\"https://gfs.mega.example/dl/file\",\"s\":" + plain.length + "}]");
        routes.put("/dl/file", new Route(200, null, (s, e) -> {
            byte[] iv = new byte[16];
            System.arraycopy(nonce, 0, iv, 0, 8);
            ByteBuffer.wrap(iv, 8, 8).putLong(s / 16);
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            c.update(new byte[s % 16]);
            return c.doFinal(plain, s, e - s);
        }, plain.length));
    }

    public void megaError(int code) {
        json("/cs", "[" + code + "]");
    }

    public synchronized void quota(long bytes) {
        served = 0;
        quota = bytes;
    }

    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (range == null ? "" : " Range=" + range));
        }
        // The request body is read and dropped, so /cs gives the same answer whatever command or
        // file handle is asked for, unlike the real API, which answers each request by what it
        // contains.
        ex.getRequestBody().readAllBytes();
        Route r = query == null ? null : routes.get(path + "?" + query);
        if (r == null) r = routes.get(path);
        Matcher m = CHUNK.matcher(path);
        boolean chunk = r == null && m.matches() && (r = routes.get("/dl/file")) != null;
        if (chunk) range = "bytes=" + m.group(1) + "-" + m.group(2);
        if (r == null) { ex.sendResponseHeaders(404, -1); return; }
        if (r.body == null) {
            if (r.json != null) ex.getResponseHeaders().set("Content-Type", "application/json");
            send(ex, r.status, r.json);
            return;
        }
        int start = 0, end = r.length;
        Matcher rm = range == null ? null : RANGE.matcher(range);
        boolean partial = rm != null && rm.matches();
        if (partial) {
            long s = Long.parseLong(rm.group(1));
            long e = rm.group(2).isEmpty() ? r.length - 1 : Long.parseLong(rm.group(2));
            if (s >= r.length || e < s) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + r.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            start = (int) s;
            end = (int) Math.min(e + 1, r.length);
        }
        // A test that holds this instance's lock holds every file and chunk answer until it lets go.
        synchronized (this) {
            if (served >= quota) { ex.sendResponseHeaders(509, -1); return; }
            served += end - start;
        }
        byte[] out;
        try { out = r.body.slice(start, end); } catch (Exception e) { throw new IOException(e); }
        if (partial && !chunk) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + r.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, partial && !chunk ? 206 : 200, out);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    // Scheme and host are dropped and only path and query are kept. Every https
                    // host therefore lands on this one plain-http server, and the same path on two
                    // different hosts gets the same answer.
                    String port = System.getProperty(PORT);
                    if (port == null) throw new IOException("no fake hosts running for " + u);
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection(Proxy.NO_PROXY);
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox's FakeHosts; it reads the port at connect time
        }
    }
}
