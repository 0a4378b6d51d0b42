/*
 * Finds a 64-hex-digit session token at the start of a Set-Cookie value or after a comma or line
 * break. It returns a cookie rebuilt with fixed attributes, whatever the server sent, or null when
 * nothing matches.
 */
package fr.mireza.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AndroidSessionCookie {
    private static final Pattern TOKEN = Pattern.compile("(?:^|[,\\r\\n])\\s*lip_android_session=([a-f0-9]{64})(?=;|,|\\s*$)");
    private AndroidSessionCookie() {}
    public static String find(String header) {
        if (header == null) return null;
        Matcher matcher = TOKEN.matcher(header);
        return matcher.find()
                ? "lip_android_session=" + matcher.group(1) + "; Path=/; HttpOnly; Secure; SameSite=Strict; Max-Age=43200"
                : null;
    }
}
