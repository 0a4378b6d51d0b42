package fr.mireza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Robolectric's Conscrypt breaks the JDK's TLS, which reaches the stand-in.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass public static void site() throws Exception { Site.start(); }

    /** Opens the app at path, its notification permission already granted. */
    private static ActivityController<MainActivity> open(String path) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("path", path)).setup();
    }

    private static Uri document(Activity activity, ByteArrayOutputStream into) {
        Uri uri = Uri.parse("content://documents/" + UUID.randomUUID());
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, into);
        return uri;
    }

    @Test public void opensTheSafePathAndAsksForNotifications() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("path", "/messages/12")).setup();
        MainActivity activity = controller.get();
        assertEquals("https://service.example/messages/12", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        controller.newIntent(new Intent().putExtra("path", "//ailleurs.example/x"));
        assertEquals("https://service.example/", shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void linksTheAccountOnceTheCodeIsApproved() throws Exception {
        MainActivity activity = open("/compte").get();
        assertTrue(Site.tap(activity.web, "lip-native://account-link"));
        Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Matcher code = Pattern.compile("\\d{6}").matcher(shadowOf(dialog).getMessage());
        assertTrue(code.find());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String approval = Site.started(activity).getDataString();
        // The user approves on the site, signed in, with the code the app shows.
        assertEquals("200", Site.post(approval.substring("https://service.example".length()) + "&code=" + code.group(), "", null)[0]);
        Site.waitFor(() -> CookieManager.getInstance().getCookie("https://service.example") != null);
        assertTrue(CookieManager.getInstance().getCookie("https://service.example").matches("lip_android_session=[a-f0-9]{64}"));
        assertEquals(1, shadowOf(activity.web).getReloadInvocations());
    }

    @Test public void privacyLinkOpensThePolicy() {
        MainActivity activity = open("/compte").get();
        Site.tap(activity.web, "lip-native://privacy");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://service.example/confidentialite", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void sharesTheProfileQr() throws Exception {
        Site.signIn();
        MainActivity activity = open("/messages").get();
        Site.tap(activity.web, "lip-native://qr-share");
        Intent share = Site.started(activity).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("fr.mireza.app.qrfiles", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
        File[] files = new File(activity.getCacheDir(), "qr-share").listFiles();
        NativeFeaturePolicy.validatePng(Files.readAllBytes(files[0].toPath()));
    }

    @Test public void qrWithoutSessionTellsTheUser() throws Exception {
        MainActivity activity = open("/messages").get();
        Site.tap(activity.web, "lip-native://qr-share");
        Site.waitFor(() -> ShadowToast.showedToast("Le QR code n’a pas pu être préparé. Vérifiez votre connexion et votre session."));
    }

    @Test public void savesTheProfileQrWhereTheUserChooses() throws Exception {
        Site.signIn();
        MainActivity activity = open("/messages/3").get();
        Site.tap(activity.web, "lip-native://qr-save");
        Intent picker = Site.started(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document(activity, saved)));
        Site.waitFor(() -> ShadowToast.showedToast("QR code PNG enregistré."));
        NativeFeaturePolicy.validatePng(saved.toByteArray());
    }

    @Test public void savesAProtectedAttachmentOnceThePageHasLoaded() throws Exception {
        MainActivity activity = open("/messages/7").get();
        ShadowWebView web = shadowOf(activity.web);
        Site.tap(activity.web, "lip-native://protected-file");
        assertNull(web.getLastEvaluatedJavascript());
        web.getWebViewClient().onPageFinished(activity.web, activity.web.getUrl());
        Site.tap(activity.web, "lip-native://protected-file");
        byte[] file = new byte[PrivateFilePolicy.CHUNK_BYTES + 10];
        new Random(7).nextBytes(file);
        String meta = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "../compte-rendu.pdf").put("mime", "application/pdf").put("bytes", file.length).toString();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(meta));
        Intent picker = Site.started(activity);
        assertEquals("_compte-rendu.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document(activity, saved)));
        // The page answers each chunk poll with that slice of its Blob.
        Pattern poll = Pattern.compile("p\\.offset===(\\d+)");
        Site.waitFor(() -> {
            Matcher offset = poll.matcher(String.valueOf(web.getLastEvaluatedJavascript()));
            ValueCallback<String> page = web.getLastEvaluatedJavascriptCallback();
            if (offset.find() && page != null) {
                int start = Integer.parseInt(offset.group(1)), end = Math.min(file.length, start + PrivateFilePolicy.CHUNK_BYTES);
                byte[] part = java.util.Arrays.copyOfRange(file, start, end);
                page.onReceiveValue(JSONObject.quote("{\"offset\":" + start + ",\"data\":\"" + Base64.getEncoder().encodeToString(part) + "\"}"));
            }
            return ShadowToast.showedToast("Fichier enregistré sur votre appareil.");
        });
        assertArrayEquals(file, saved.toByteArray());
    }
}
