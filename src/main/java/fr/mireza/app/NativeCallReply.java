/*
 * Sends the user's answer to an incoming call, accept or decline, with the WebView's session
 * cookie. Any status but 200 throws; the reply's path, reduced by NavigationPolicy.safePath, is
 * where MainActivity opens the call.
 */
package fr.mireza.app;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NativeCallReply {
    private NativeCallReply() {}

    static String send(Context context, String callId, String action) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example/api/android-call").openConnection();
        try {
            // As in AndroidAccountLink.post: no redirects, so the cookie goes to this endpoint only.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Origin", "https://service.example");
            connection.setRequestProperty("Content-Type", "application/json");
            String cookie = CookieManager.getInstance().getCookie("https://service.example");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(new JSONObject().put("callId", callId).put("action", action).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > 8192) throw new IOException("Size");
                    output.write(buffer, 0, read);
                }
                return NavigationPolicy.safePath(new JSONObject(output.toString("UTF-8")).optString("path", null));
            }
        } finally {
            connection.disconnect();
        }
    }
}
