/*
 * Reduces a navigation target to a plain local path, or "/", and classifies sanitized paths as
 * outing pages.
 */
package fr.mireza.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class NavigationPolicy {
    private NavigationPolicy() {}

    /** Returns the value if it is a plain relative path without authority or encoded tricks, otherwise "/". */
    public static String safePath(String value) {
        // Refuses anything not starting with a single slash, such as //host, which would name
        // another authority.
        if (value == null || !value.startsWith("/") || value.startsWith("//")) return "/";
        if (value.indexOf('\\') >= 0) return "/";
        for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return "/";
        String encoded = value.toLowerCase(Locale.ROOT);
        // Encoded backslashes, line breaks and a leading %2f, which decodes to a second slash, are
        // refused even though the raw text passed the checks above.
        if (encoded.contains("%5c") || encoded.contains("%0a") || encoded.contains("%0d")
                || encoded.startsWith("/%2f")) return "/";
        try {
            URI uri = new URI(value);
            if (uri.isAbsolute() || uri.getRawAuthority() != null) return "/";
        } catch (URISyntaxException ignored) { return "/"; }
        return value;
    }

    public static boolean isOuting(String path) {
        String safe=safePath(path);
        // Matching runs on the sanitized path, so a refused value becomes "/" and is never an
        // outing; /sorties/12 matches by substring.
        return safe.contains("sortie")||safe.startsWith("/agenda")||safe.contains("evenement");
    }
}
