// Stand-in for the proxy vendor's HTTPS API server (GET /cmapi.php?rq=distributeProxy...),
// which can't be had here. It hands out addresses from pool.txt to the accounts in accounts.txt.
// Run (JDK 17 single-file launch; port defaults to 443):
//   java stubs/vendorapi/VendorApiServer.java stubs/vendorapi target/vendor-api.p12 changeit [port]
// The PKCS12 keystore holds the server key; its certificate should cover api.proxyvendor.example,
// proxyapi.example, localhost and 127.0.0.1. From a test in the same JVM, use start(...)/stop().
package vendorapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorApiServer {

    /** One pool.txt line: country city ip port user password. */
    private record Entry(String country, String city, String ip, int port, String user, String password) {}

    /** An answer that ends the request early with {"errno":..,"msg":..}. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int errno;
        ApiError(int errno, String msg) { super(msg); this.errno = errno; }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, String> accounts;
    private final List<Entry> pool;

    private VendorApiServer(HttpsServer server, ExecutorService executor,
                            Map<String, String> accounts, List<Entry> pool) {
        this.server = server;
        this.executor = executor;
        this.accounts = accounts;
        this.pool = pool;
    }

    /** Serves on 127.0.0.1:port (0 picks a free port; see {@link #port()}) until {@link #stop()}. */
    public static VendorApiServer start(Path dataDir, Path keystore, String password, int port) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (String[] f : readTable(dataDir.resolve("accounts.txt"), 2)) {
            accounts.put(f[0], f[1]);
        }
        List<Entry> pool = new ArrayList<>();
        for (String[] f : readTable(dataDir.resolve("pool.txt"), 6)) {
            pool.add(new Entry(f[0], f[1], f[2], Integer.parseInt(f[3]), f[4], f[5]));
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "vendor-api");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        VendorApiServer api = new VendorApiServer(https, executor, accounts, pool);
        https.createContext("/cmapi.php", api::handle);
        https.start();
        return api;
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: VendorApiServer dataDir keystore.p12 password [port, default 443]");
            System.exit(2);
        }
        int port = args.length == 4 ? Integer.parseInt(args[3]) : 443;
        VendorApiServer api = start(Path.of(args[0]), Path.of(args[1]), args[2], port);
        Runtime.getRuntime().addShutdownHook(new Thread(api::stop));
        System.err.println("vendor API stand-in serving https://127.0.0.1:" + api.port() + "/cmapi.php");
    }

    /** Non-blank, non-# lines split on whitespace; each must have exactly {@code fields} fields. */
    private static List<String[]> readTable(Path file, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            if (f.length != fields) {
                throw new IOException(file + ":" + n + ": expected " + fields + " fields, got " + f.length);
            }
            rows.add(f);
        }
        return rows;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            if (!"GET".equals(ex.getRequestMethod())) throw new ApiError(405, "method not allowed");
            if (!"/cmapi.php".equals(ex.getRequestURI().getPath())) throw new ApiError(404, "not found");
            body = distributeProxy(parseQuery(ex.getRequestURI().getRawQuery()));
        } catch (ApiError e) {
            body = "{\"errno\":" + e.errno + ",\"msg\":" + quote(e.getMessage()) + "}";
        } catch (RuntimeException e) {
            body = "{\"errno\":500,\"msg\":" + quote("internal error: " + e) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes name=value pairs; the first occurrence of a name wins. */
    private static Map<String, String> parseQuery(String raw) throws ApiError {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        try {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.putIfAbsent(name, value);
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "bad query");
        }
        return q;
    }

    private String distributeProxy(Map<String, String> q) throws ApiError {
        if (!"distributeProxy".equals(q.get("rq"))) throw new ApiError(400, "unknown request");
        String user = q.get("user");
        if (user == null || !accounts.containsKey(user) || !accounts.get(user).equals(q.get("psword"))) {
            throw new ApiError(401, "unknown account");
        }
        int minutes = intParam(q, "timeout");
        if (minutes < 1) throw new ApiError(400, "bad parameter: timeout");
        int ipType = intParam(q, "ip_type");
        List<Entry> matches = new ArrayList<>();
        if (ipType == 1) {
            int accurate = intParam(q, "accurate");
            if (accurate == 0) {
                String geo = required(q, "geo");
                String city = q.getOrDefault("city", "");
                for (Entry e : pool) {
                    if (e.country.equalsIgnoreCase(geo) && (city.isEmpty() || e.city.equalsIgnoreCase(city))) matches.add(e);
                }
            } else if (accurate == 1) {
                String selfip = required(q, "selfip");
                for (Entry e : pool) {
                    if (e.ip.equals(selfip)) matches.add(e);
                }
            } else {
                throw new ApiError(400, "bad parameter: accurate");
            }
        } else if (ipType == 2) {
            String geo = required(q, "geo");
            for (Entry e : pool) {
                if (e.country.equalsIgnoreCase(geo)) matches.add(e);
            }
        } else {
            throw new ApiError(400, "bad parameter: ip_type");
        }
        if (matches.isEmpty()) throw new ApiError(404, "no address for that place");
        Entry e = matches.get(ThreadLocalRandom.current().nextInt(matches.size()));
        return "{\"errno\":200,\"msg\":\"ok\",\"data\":{\"ip\":" + quote(e.ip) + ",\"port\":" + e.port
                + ",\"username\":" + quote(e.user) + ",\"password\":" + quote(e.password)
                + ",\"timeout\":" + (minutes * 60L) + "}}";
    }

    private static String required(Map<String, String> q, String name) throws ApiError {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(400, "missing parameter: " + name);
        return v;
    }

    private static int intParam(Map<String, String> q, String name) throws ApiError {
        String v = required(q, name);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad parameter: " + name);
        }
    }

    /** A JSON string literal. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
            }
        }
        return b.append('"').toString();
    }
}
