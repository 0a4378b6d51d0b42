/*
 * Rules shared by the QR and protected-file exports: they run only on the site's messages pages,
 * the profile QR comes from one fixed endpoint, and a downloaded QR must open as a PNG.
 */
package fr.mireza.app;

import java.io.IOException;
import java.net.URI;

final class NativeFeaturePolicy {
    private static final byte[] PNG_START = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    private NativeFeaturePolicy() {}

    /** True for https://service.example/messages and the pages under it, without user info or another port. */
    static boolean messages(String page) {
        if (page == null) return false;
        try {
            // Normalizing first keeps /messages/../compte out.
            URI uri = new URI(page).normalize();
            String path = uri.getPath();
            return "https".equals(uri.getScheme()) && "service.example".equals(uri.getHost()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && path != null && (path.equals("/messages") || path.startsWith("/messages/"));
        } catch (Exception error) { return false; }
    }

    static String qrEndpoint(String page) { return "https://service.example/api/profile-qr"; }

    /** Refuses bytes that do not start with the PNG signature followed by the 13-byte IHDR chunk. */
    static void validatePng(byte[] png) throws IOException {
        if (png == null || png.length < PNG_START.length + 17) throw new IOException("Invalid PNG");
        for (int i = 0; i < PNG_START.length; i++) if (png[i] != PNG_START[i]) throw new IOException("Invalid PNG");
    }
}
