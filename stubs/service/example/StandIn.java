/*
 * Stand-in for the site https://service.example, which can't be had here. A small HTTPS server
 * (JDK com.sun.net.httpserver) on 127.0.0.1:443 serving exactly the API the app uses: device
 * account link, call replies, calls started by another member, and the profile QR (zxing). Its
 * self-signed certificate for service.example is made by keytool at start; trust() gives the
 * socket factory that trusts it. Tests and the start reach it through a hosts file
 * (-Djdk.net.hosts.file=stubs/hosts), never through the app's code.
 */
package service.example;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class StandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern SESSION = Pattern.compile("(?:^|;)\\s*lip_android_session=([a-f0-9]{64})");
    private static StandIn running;

    /** A device link: made by init, approved on the site with its code, exchanged once for a session. */
    private static final class Link {
        final String secret, code; final Instant created = Instant.now(); volatile String member; boolean used;
        Link(String secret, String code) { this.secret = secret; this.code = code; }
    }
    /** A call to a member, answerable once before it expires. */
    private static final class Call {
        final String member; final Instant expires;
        Call(String member, Instant expires) { this.member = member; this.expires = expires; }
    }

    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final SSLContext tls;

    private StandIn(SSLContext tls) { this.tls = tls; }

    /** Starts the one stand-in of this process, or gives the running one. */
    public static synchronized StandIn start() throws Exception {
        if (running != null) return running;
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        String password = hex(16);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "site",
                "-keyalg", "EC", "-dname", "CN=service.example", "-ext", "san=dns:service.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) { keys.load(input, password.toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), RANDOM);
        StandIn site = new StandIn(tls);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", site::handle);
        server.start();
        return running = site;
    }

    /** The socket factory of a client that trusts this stand-in's certificate. */
    public SSLSocketFactory trust() { return tls.getSocketFactory(); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String member = member(exchange);
            switch (route) {
                case "POST /api/android-auth": auth(exchange, new JSONObject(body(exchange))); break;
                case "POST /android/connect": connect(exchange); break;
                case "POST /api/android-call":
                    if (member == null) { reply(exchange, 401, "{}"); break; }
                    answer(exchange, member, new JSONObject(body(exchange))); break;
                case "POST /api/calls":
                    if (member == null) { reply(exchange, 401, "{}"); break; }
                    String callId = UUID.randomUUID().toString();
                    Instant expires = Instant.now().plusSeconds(60);
                    calls.put(callId, new Call(member, expires));
                    reply(exchange, 200, new JSONObject().put("callId", callId).put("expiresAt", expires.toString()).toString()); break;
                case "GET /api/profile-qr":
                    if (member == null) { reply(exchange, 401, "{}"); break; }
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    MatrixToImageWriter.writeToStream(new QRCodeWriter().encode("https://service.example/membres/" + member, BarcodeFormat.QR_CODE, 240, 240), "PNG", png);
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, png.size());
                    exchange.getResponseBody().write(png.toByteArray()); break;
                default: reply(exchange, 404, "{}");
            }
        } catch (Exception error) {
            reply(exchange, 400, "{}");
        } finally {
            exchange.close();
        }
    }

    private void auth(HttpExchange exchange, JSONObject request) throws Exception {
        String secret = request.optString("secret");
        if ("init".equals(request.optString("action")) && secret.matches("[a-f0-9]{64}")) {
            String id = UUID.randomUUID().toString();
            Link link = new Link(secret, String.format("%06d", RANDOM.nextInt(1_000_000)));
            links.put(id, link);
            reply(exchange, 200, new JSONObject().put("id", id).put("code", link.code).put("path", "/android/connect?id=" + id).toString());
            return;
        }
        Link link = links.get(request.optString("id"));
        synchronized (this) {
            if (!"exchange".equals(request.optString("action")) || link == null || link.used || !link.secret.equals(secret)
                    || link.created.plusSeconds(180).isBefore(Instant.now())) { reply(exchange, 410, "{}"); return; }
            if (link.member == null) { reply(exchange, 202, "{}"); return; }
            link.used = true;
        }
        String token = hex(32);
        sessions.put(token, link.member);
        exchange.getResponseHeaders().add("Set-Cookie", "lip_android_session=" + token + "; Path=/; HttpOnly; Secure; SameSite=Strict");
        reply(exchange, 200, "{\"ok\":true}");
    }

    /** The signed-in member's approval; the stand-in has no site sign-in, so each approval is a new member. */
    private void connect(HttpExchange exchange) throws Exception {
        Map<String, String> query = new ConcurrentHashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) query.put(parts[0], parts[1]);
        }
        Link link = links.get(String.valueOf(query.get("id")));
        if (link == null || link.used || !link.code.equals(query.get("code")) || link.created.plusSeconds(180).isBefore(Instant.now())) {
            reply(exchange, 403, "{}");
            return;
        }
        link.member = UUID.randomUUID().toString();
        reply(exchange, 200, "{\"ok\":true}");
    }

    private void answer(HttpExchange exchange, String member, JSONObject request) throws Exception {
        String callId = request.optString("callId"), action = request.optString("action");
        Call call = calls.get(callId);
        if (call == null || !call.member.equals(member) || call.expires.isBefore(Instant.now())) { reply(exchange, 410, "{}"); return; }
        if (!"accept".equals(action) && !"decline".equals(action)) { reply(exchange, 400, "{}"); return; }
        calls.remove(callId);
        reply(exchange, 200, "accept".equals(action) ? new JSONObject().put("path", "/messages/appel/" + callId).toString() : "{\"ok\":true}");
    }

    private String member(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = SESSION.matcher(cookie == null ? "" : cookie);
        return matcher.find() ? sessions.get(matcher.group(1)) : null;
    }

    private static String body(HttpExchange exchange) throws java.io.IOException {
        return new String(exchange.getRequestBody().readNBytes(8192), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte b : random) text.append(String.format("%02x", b));
        return text.toString();
    }
}
