/*
 * Test helper: starts the stand-in of https://service.example, trusts its certificate, and plays
 * the user's side of the site (approval, another member's call) through its API.
 */
package fr.mireza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import service.example.StandIn;

final class Site {
    private Site() {}

    static void start() throws Exception { HttpsURLConnection.setDefaultSSLSocketFactory(StandIn.start().trust()); }

    /** POSTs to the stand-in and gives the status, the body and any Set-Cookie, as {status, body, cookie}. */
    static String[] post(String path, String json, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try (OutputStream output = connection.getOutputStream()) { output.write(json.getBytes(StandardCharsets.UTF_8)); }
        int status = connection.getResponseCode();
        byte[] body = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        return new String[]{String.valueOf(status), new String(body, StandardCharsets.UTF_8), connection.getHeaderField("Set-Cookie")};
    }

    /** Links a device as the app does and stores its session in the WebView's cookies, as connected does. */
    static String signIn() throws Exception {
        String secret = "ab".repeat(32);
        JSONObject init = new JSONObject(post("/api/android-auth", "{\"action\":\"init\",\"secret\":\"" + secret + "\"}", null)[1]);
        post(init.getString("path") + "&code=" + init.getString("code"), "", null);
        String cookie = AndroidSessionCookie.find(post("/api/android-auth", new JSONObject().put("action", "exchange").put("id", init.getString("id")).put("secret", secret).toString(), null)[2]);
        CookieManager.getInstance().setCookie("https://service.example", cookie);
        return CookieManager.getInstance().getCookie("https://service.example");
    }

    /** Another member calls the signed-in user: {callId, expiresAt}. */
    static JSONObject call(String cookie) throws Exception { return new JSONObject(post("/api/calls", "{}", cookie)[1]); }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the next activity that activity starts, and gives its intent. */
    static Intent started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A tap on a page link, as the WebView hands it to the app's WebViewClient. */
    static boolean tap(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
