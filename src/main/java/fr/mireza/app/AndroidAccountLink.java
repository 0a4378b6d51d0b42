/*
 * Links the app to a web account through a device-approval flow. A background thread posts an init
 * request carrying a random secret and receives an id and a six-digit code. It passes the approval
 * URL and code to the listener, then polls an exchange action every two seconds for up to three
 * minutes until the server returns a session cookie. Every listener callback is posted to the main
 * thread and dropped once cancel has been called, so a caller can abandon the flow without
 * receiving late results.
 */
package fr.mireza.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public final class AndroidAccountLink {
    public interface Listener {
        void approval(String url, String code);
        void connected(String sessionCookie);
        void failed(String message);
        void unavailable();
    }

    /**
     * Holds one HTTP response: the status code, the parsed JSON body (an empty object when absent
     * or unparsable), and the session cookie taken from Set-Cookie headers, or null.
     */
    private static final class Reply {
        int status;
        JSONObject body;
        String cookie;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel runs on the caller's thread while the worker thread and the posted
     * runnables read it.
     */
    private volatile boolean cancelled;

    private void deliver(Runnable action) {
        // The flag is checked again when the runnable runs, so a cancel between posting and
        // running still suppresses the callback.
        main.post(() -> { if (!cancelled) action.run(); });
    }

    public void cancel() { cancelled = true; }

    private Reply post(JSONObject request) throws Exception {
        URL endpoint = new URL("https://service.example/api/android-auth");
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        try {
            // Redirects are not followed, so a 3xx reply reaches the caller as its own status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Origin", "https://service.example");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            Reply reply = new Reply();
            reply.status = connection.getResponseCode();
            // Looking up Set-Cookie by name yields a single value; the loop below walks every
            // header so that a later session cookie replaces this one.
            reply.cookie = AndroidSessionCookie.find(connection.getHeaderField("Set-Cookie"));
            // HttpURLConnection puts the status line at index 0 with a null key, so scanning
            // starts at 1 and stops when both key and value are null, or after 99 entries.
            for (int i = 1; i < 100; i++) {
                String name = connection.getHeaderFieldKey(i), value = connection.getHeaderField(i);
                if (name == null && value == null) break;
                if ("Set-Cookie".equalsIgnoreCase(name)) {
                    String cookie = AndroidSessionCookie.find(value);
                    if (cookie != null) reply.cookie = cookie;
                }
            }
            // Statuses of 400 and above are read from the error stream, which may be null; the
            // body then stays an empty JSONObject, so the opt lookups in start return defaults.
            InputStream input = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            reply.body = new JSONObject();
            if (input == null) return reply;
            try (InputStream closeable = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = closeable.read(buffer)) != -1) {
                    // A body over 8192 bytes throws, and start treats that as the generic failure.
                    if (output.size() + read > 8192) throw new Exception("Size");
                    output.write(buffer, 0, read);
                }
                try { reply.body = new JSONObject(output.toString("UTF-8")); } catch (Exception ignored) {}
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    public void start(Listener listener) {
        new Thread(() -> {
            try {
                // Two UUIDs with their dashes stripped give a 64-hex-digit secret, sent on init
                // and repeated on every exchange poll.
                String secret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                Reply init = post(new JSONObject().put("action", "init").put("secret", secret));
                // 404 and 405 are reported through unavailable rather than failed, and the flow
                // stops.
                if (init.status == 404 || init.status == 405) { deliver(listener::unavailable); return; }
                String id = init.body.optString("id"), code = init.body.optString("code"), path = init.body.optString("path");
                if (init.status == 429) { deliver(() -> listener.failed("Trop de tentatives. Patientez trois minutes avant de réessayer.")); return; }
                // Only a 200 with a 36-character id, a six-digit code and a path that is exactly
                // the connect page for that id continues; anything else throws into the generic
                // failure message.
                if (init.status != 200 || !id.matches("[a-f0-9-]{36}") || !code.matches("[0-9]{6}") || !path.equals("/android/connect?id=" + id))
                    throw new Exception("Init");
                deliver(() -> listener.approval("https://service.example" + path, code));
                // elapsedRealtime is monotonic, so wall-clock changes neither stretch nor cut the
                // 180-second window.
                long deadline = SystemClock.elapsedRealtime() + 180_000L;
                while (!cancelled && SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(2_000L);
                    if (cancelled) return;
                    final Reply poll;
                    // An IOException only skips this tick; JSON errors and the size limit are not
                    // IOExceptions and reach the outer catch.
                    try { poll = post(new JSONObject().put("action", "exchange").put("id", id).put("secret", secret)); }
                    catch (IOException ignored) { continue; }
                    if (AndroidLinkRetryPolicy.retryStatus(poll.status)) continue;
                    if (poll.status == 410) { deliver(() -> listener.failed("Cette demande a expiré ou a déjà été utilisée. Relancez la connexion depuis Compte.")); return; }
                    // Success needs all three: status 200, ok set to true, and a recognised
                    // session cookie.
                    if (poll.status == 200 && poll.body.optBoolean("ok") && poll.cookie != null) {
                        deliver(() -> listener.connected(poll.cookie));
                        return;
                    }
                    // The remaining cases are a 200 with ok but no cookie, a 200 without ok, or a
                    // status that is neither retryable nor 410; each ends polling with its own
                    // message.
                    String diagnostic = poll.status == 200
                            ? (poll.body.optBoolean("ok") ? "La session Android n’a pas été reçue (code LIP-C01)." : "La réponse de connexion est illisible (code LIP-C02).")
                            : "Le serveur a refusé la liaison (HTTP " + poll.status + ").";
                    deliver(() -> listener.failed(diagnostic));
                    return;
                }
                // Reached when the deadline passes or cancel was set; the check keeps a cancelled
                // flow silent.
                if (!cancelled) deliver(() -> listener.failed("La demande a expiré. Recommencez la connexion."));
            } catch (Exception ignored) {
                if (!cancelled) deliver(() -> listener.failed("La connexion intégrée n’a pas abouti. Réessayez depuis Compte."));
            }
        }, "lip-account-link").start();
    }
}
