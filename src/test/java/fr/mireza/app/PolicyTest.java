/*
 * Rules that the jobs rest on: which pages get the native exports, which paths the app opens,
 * which protected files and names pass, which session cookie and exchange statuses count.
 */
package fr.mireza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class PolicyTest {
    @Test public void exportsRunOnlyOnTheSiteMessagesPages() {
        assertTrue(NativeFeaturePolicy.messages("https://service.example/messages"));
        assertTrue(NativeFeaturePolicy.messages("https://service.example:443/messages/12?x=1"));
        for (String page : new String[]{null, "http://service.example/messages", "https://other.example/messages",
                "https://me@service.example/messages", "https://service.example:8443/messages", "https://service.example/messagesX",
                "https://service.example/messages/../compte", "https://service.example/messages/%zz", "https://service.example/"}) {
            assertFalse(page, NativeFeaturePolicy.messages(page));
        }
        assertEquals("https://service.example/api/profile-qr", NativeFeaturePolicy.qrEndpoint("https://service.example/messages"));
    }

    @Test public void onlyAPngWithItsHeaderPasses() throws IOException {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0};
        NativeFeaturePolicy.validatePng(png);
        byte[] jpeg = png.clone();
        jpeg[1] = 'J';
        for (byte[] bytes : new byte[][]{null, jpeg, Arrays.copyOf(png, 20)}) {
            try { NativeFeaturePolicy.validatePng(bytes); fail(); } catch (IOException expected) { }
        }
    }

    @Test public void onlyPlainLocalPathsAreOpened() {
        assertEquals("/messages/appel/1?a=b", NavigationPolicy.safePath("/messages/appel/1?a=b"));
        for (String value : new String[]{null, "messages", "//evil.example/x", "/a\\b", "/%2F%2Fevil.example", "/a%5cb", "/a%0d%0aSet-Cookie:x",
                "/a\tb", "/a b%", "https://evil.example/"}) {
            assertEquals(String.valueOf(value), "/", NavigationPolicy.safePath(value));
        }
    }

    @Test public void outingPathsAreClassifiedAfterSanitizing() {
        assertTrue(NavigationPolicy.isOuting("/sorties/12"));
        assertTrue(NavigationPolicy.isOuting("/agenda"));
        assertTrue(NavigationPolicy.isOuting("/evenement/3"));
        assertFalse(NavigationPolicy.isOuting("/messages"));
        assertFalse(NavigationPolicy.isOuting("//sorties.example/x"));
    }

    @Test public void protectedFilesStartFromALoadedMessagesPageWhileShown() {
        String page = "https://service.example/messages/4";
        assertTrue(PrivateFilePolicy.action("lip-native://protected-file", page, true, true));
        assertFalse(PrivateFilePolicy.action("lip-native://protected-file", page, false, true));
        assertFalse(PrivateFilePolicy.action("lip-native://protected-file", page, true, false));
        assertFalse(PrivateFilePolicy.action("lip-native://qr-save", page, true, true));
        assertFalse(PrivateFilePolicy.action("lip-native://protected-file", "https://service.example/compte", true, true));
    }

    @Test public void protectedFilesNeedAnIdAKnownTypeAndABoundedSize() {
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        assertTrue(PrivateFilePolicy.allowed(id, "application/pdf", PrivateFilePolicy.MAX_BYTES));
        assertFalse(PrivateFilePolicy.allowed("0F8FAD5B-D9CB-469F-A165-70867728950E", "application/pdf", 10));
        assertFalse(PrivateFilePolicy.allowed(id, "text/html", 10));
        assertFalse(PrivateFilePolicy.allowed(id, null, 10));
        assertFalse(PrivateFilePolicy.allowed(id, "image/png", 0));
        assertFalse(PrivateFilePolicy.allowed(id, "image/png", PrivateFilePolicy.MAX_BYTES + 1L));
    }

    @Test public void suggestedNamesAreCleaned() {
        assertEquals("a_b", PrivateFilePolicy.fileName("..a/b"));
        assertEquals("x_y__z", PrivateFilePolicy.fileName("x\\y\"\nz"));
        assertEquals("fichier-lip", PrivateFilePolicy.fileName(null));
        assertEquals("fichier-lip", PrivateFilePolicy.fileName("..."));
        assertEquals(120, PrivateFilePolicy.fileName("n".repeat(200)).length());
    }

    @Test public void theSessionCookieIsRebuiltFromItsToken() {
        String token = "0123456789abcdef".repeat(4);
        assertEquals("lip_android_session=" + token + "; Path=/; HttpOnly; Secure; SameSite=Strict; Max-Age=43200",
                AndroidSessionCookie.find("other=1; Path=/, lip_android_session=" + token + "; Domain=evil.example"));
        assertNull(AndroidSessionCookie.find("xlip_android_session=" + token));
        assertNull(AndroidSessionCookie.find("lip_android_session=" + token.toUpperCase()));
        assertNull(AndroidSessionCookie.find(null));
    }

    @Test public void theExchangeKeepsPollingOnlyWhileItCanStillSucceed() {
        for (int status : new int[]{202, 408, 429, 500, 599}) assertTrue(AndroidLinkRetryPolicy.retryStatus(status));
        for (int status : new int[]{200, 410, 600}) assertFalse(AndroidLinkRetryPolicy.retryStatus(status));
    }
}
