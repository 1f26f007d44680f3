/*
 * Stand-in for the org's backend (the host behind the app's ApiClient), which cannot be reached here.
 * A small working server over HTTPS on this machine: orgs come from a data file (license key -> settings),
 * everything else (lock-outs, payment intents, receipts, Shabbat toggles) lives in memory. Every request
 * it receives is recorded, headers and body too, and can be read back (requests(), GET /stub/requests).
 * The terminal stand-in, as the payment service that forwards a reader's offline intents, records each one here
 * (POST /stub/forward-intent) for the org whose connection token the reader was connected with.
 */
package com.prinonia.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    /** Wrong keys from one device within WINDOW_MS that lock it out for LOCK_MS. */
    static final int MAX_WRONG_KEYS = 5;
    static final long WINDOW_MS = 10 * 60_000L;
    static final long LOCK_MS = 15 * 60_000L;
    static final String STORE_PASSWORD = "changeit";

    /** One received request. Header names are lower case. */
    public record Recorded(String method, String path, Map<String, List<String>> headers, String body) {
        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase());
            return values == null ? null : values.get(0);
        }
    }

    static final class Intent {
        final String id = "pi_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        final String secret = id + "_secret_" + UUID.randomUUID().toString().replace("-", "");
        final String org;
        final Long donorId;
        boolean receiptAttached;

        Intent(String org, Long donorId) {
            this.org = org;
            this.donorId = donorId;
        }
    }

    private final Gson gson = new Gson();
    private final JsonObject orgs;
    private final Path files;
    private final HttpsServer server;
    private final List<Recorded> requests = new ArrayList<>();
    private final Map<String, Deque<Long>> wrongKeys = new HashMap<>();
    private final Map<String, Long> lockedUntil = new HashMap<>();
    private final Map<String, Intent> intents = new HashMap<>();
    private final Map<String, Intent> byIdempotencyKey = new HashMap<>();
    private final Map<String, Long> donors = new HashMap<>();
    private final Map<String, Boolean> shabbatBlock = new HashMap<>();
    /** Connection token -> the license key of the org it was made for. */
    private final Map<String, String> tokenOrgs = new HashMap<>();

    private BackendServer(int port, Path orgsFile, Path files, Path tlsDir) throws Exception {
        this.orgs = JsonParser.parseString(Files.readString(orgsFile)).getAsJsonObject();
        this.files = files;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(tlsDir)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server; port 0 picks a free one. Key files are made in tlsDir when missing. */
    public static BackendServer start(int port, Path orgsFile, Path files, Path tlsDir) throws Exception {
        return new BackendServer(port, orgsFile, files, tlsDir);
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public synchronized List<Recorded> requests() {
        return List.copyOf(requests);
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: port, orgs data file, files folder, folder for the key and trust stores. */
    public static void main(String[] args) throws Exception {
        BackendServer s = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        System.out.println("Backend stand-in on " + s.url() + "; trust store " + Path.of(args[3], "truststore.p12"));
    }

    /** Makes a key pair for localhost and a trust store holding its certificate, with the JDK's keytool. */
    static SSLContext sslContext(Path dir) throws Exception {
        Path keys = dir.resolve("backend.p12");
        Path trust = dir.resolve("truststore.p12");
        if (!Files.exists(trust)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(keys);
            Path cert = dir.resolve("backend.pem");
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keys.toString());
            keytool("-exportcert", "-rfc", "-alias", "backend", "-file", cert.toString(), "-keystore", keys.toString());
            keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.toString(),
                "-keystore", trust.toString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), List.copyOf(v)));
        Recorded req = new Recorded(ex.getRequestMethod(), ex.getRequestURI().toString(), headers, body);
        String path = ex.getRequestURI().getPath();
        try {
            synchronized (this) {
                if (!path.equals("/stub/requests")) requests.add(req);
            }
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Object[] reply;
            synchronized (this) {
                reply = route(req, path);
            }
            send(ex, (Integer) reply[0], reply[1]);
        } catch (RuntimeException e) {
            send(ex, 400, error("bad_request"));
        }
    }

    private Object[] route(Recorded req, String path) {
        boolean post = req.method().equals("POST");
        if (path.equals("/stub/requests")) return ok(gson.toJsonTree(requests));
        if (path.equals("/api/warmup") && !post) {
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.addProperty("database", !"light=1".equals(queryOf(req)));
            return ok(o);
        }
        if (path.equals("/stub/forward-intent") && post) {
            JsonObject in = JsonParser.parseString(req.body()).getAsJsonObject();
            String tokenOrg = tokenOrgs.get(text(in, "connection_token"));
            if (tokenOrg == null) return new Object[] {403, error("connection_token_unknown")};
            Intent intent = new Intent(tokenOrg, null);
            intents.put(intent.id, intent);
            JsonObject o = new JsonObject();
            o.addProperty("payment_intent_id", intent.id);
            return ok(o);
        }
        String device = req.header("X-Pushko-Device-Id") != null ? req.header("X-Pushko-Device-Id") : "unknown-device";
        Long locked = lockedUntil.get(device);
        long now = System.currentTimeMillis();
        if (locked != null && locked > now) {
            JsonObject o = error("too_many_license_attempts");
            o.addProperty("retry_after_seconds", (locked - now + 999) / 1000);
            return new Object[] {429, o};
        }
        String key = req.header("X-Pushko-License") == null ? "" : req.header("X-Pushko-License").trim();
        JsonObject org = orgs.has(key) ? orgs.getAsJsonObject(key) : null;
        if (org == null) {
            Deque<Long> times = wrongKeys.computeIfAbsent(device, d -> new ArrayDeque<>());
            times.addLast(now);
            while (times.peekFirst() < now - WINDOW_MS) times.removeFirst();
            if (times.size() >= MAX_WRONG_KEYS) {
                lockedUntil.put(device, now + LOCK_MS);
                times.clear();
            }
            return new Object[] {403, error("license_missing")};
        }
        if (org.has("disabled") && org.get("disabled").getAsBoolean()) return new Object[] {403, error("license_disabled")};
        JsonObject in = post && !req.body().isBlank() ? JsonParser.parseString(req.body()).getAsJsonObject() : new JsonObject();
        switch (path) {
            case "/api/settings": {
                if (post) break;
                JsonObject settings = org.getAsJsonObject("settings").deepCopy();
                if (shabbatBlock.containsKey(key)) settings.addProperty("shabbat_block_enabled", shabbatBlock.get(key));
                // Download links go out absolute, on this server.
                if (settings.has("apk_url") && settings.get("apk_url").getAsString().startsWith("/")) {
                    settings.addProperty("apk_url", url() + settings.get("apk_url").getAsString());
                }
                return ok(settings);
            }
            case "/api/create-payment-intent": {
                if (!post) break;
                if (!in.has("amount_cents") || in.get("amount_cents").getAsInt() <= 0) {
                    return new Object[] {400, error("invalid_amount")};
                }
                String cadence = in.has("cadence") ? in.get("cadence").getAsString() : "";
                if (!cadence.equals("one_time") && !cadence.equals("monthly")) {
                    return new Object[] {400, error("invalid_cadence")};
                }
                String idempotency = req.header("Idempotency-Key");
                Intent intent = idempotency == null ? null : byIdempotencyKey.get(key + "/" + idempotency);
                if (intent == null) {
                    String email = text(in, "email");
                    Long donor = email == null ? null
                        : donors.computeIfAbsent(key + "/" + email.toLowerCase(), e -> (long) donors.size() + 1);
                    intent = new Intent(key, donor);
                    intents.put(intent.id, intent);
                    if (idempotency != null) byIdempotencyKey.put(key + "/" + idempotency, intent);
                }
                JsonObject o = new JsonObject();
                o.addProperty("client_secret", intent.secret);
                o.addProperty("payment_intent_id", intent.id);
                if (intent.donorId != null) o.addProperty("donor_id", intent.donorId);
                return ok(o);
            }
            case "/api/connection-token": {
                if (!post) break;
                JsonObject o = new JsonObject();
                o.addProperty("secret", "pst_" + UUID.randomUUID().toString().replace("-", ""));
                tokenOrgs.put(o.get("secret").getAsString(), key);
                return ok(o);
            }
            case "/api/attach-receipt":
            case "/api/cancel-payment-intent": {
                if (!post) break;
                Intent intent = intents.get(text(in, "payment_intent_id"));
                if (intent == null || !intent.org.equals(key)) return new Object[] {404, error("payment_intent_not_found")};
                JsonObject o = new JsonObject();
                o.addProperty("ok", true);
                if (path.equals("/api/cancel-payment-intent")) {
                    intents.remove(intent.id);
                    return ok(o);
                }
                o.addProperty("already", intent.receiptAttached);
                o.addProperty("receipt_sent", !intent.receiptAttached && text(in, "email") != null);
                intent.receiptAttached = true;
                return ok(o);
            }
            case "/api/kiosk-shabbat-toggle": {
                if (!post) break;
                if (!in.has("enabled")) return new Object[] {400, error("enabled_required")};
                shabbatBlock.put(key, in.get("enabled").getAsBoolean());
                JsonObject o = new JsonObject();
                o.addProperty("shabbat_block_enabled", shabbatBlock.get(key));
                return ok(o);
            }
            default:
                break;
        }
        return new Object[] {404, error("not_found")};
    }

    private static String queryOf(Recorded req) {
        int q = req.path().indexOf('?');
        return q < 0 ? "" : req.path().substring(q + 1);
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || e.getAsString().isBlank() ? null : e.getAsString();
    }

    private static Object[] ok(JsonElement body) {
        return new Object[] {200, body};
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = files.resolve(name).normalize();
        if (!file.startsWith(files.normalize()) || !Files.isRegularFile(file)) {
            send(ex, 404, error("not_found"));
            return;
        }
        String type = name.endsWith(".png") ? "image/png"
            : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, ex.getResponseBody());
        ex.close();
    }
}
