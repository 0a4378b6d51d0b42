package fr.mireza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNotificationManager;

// Robolectric's Conscrypt breaks the JDK's TLS, which reaches the stand-in.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

    @BeforeClass public static void site() throws Exception { Site.start(); }

    @Before public void allowNotifications() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The push of a call as Firebase hands it to the app's messaging service. */
    private static void push(String callId, String expiresAt) {
        Bundle data = new Bundle();
        data.putString("callId", callId);
        data.putString("expiresAt", expiresAt);
        Robolectric.buildService(CallMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private Intent action(String extra) {
        PendingIntent pending = notifications.getAllNotifications().get(0).extras.getParcelable(extra, PendingIntent.class);
        return shadowOf(pending).getSavedIntent();
    }

    @Test public void ringsACallThatTheSiteStarted() throws Exception {
        JSONObject call = Site.call(Site.signIn());
        push(call.getString("callId"), call.getString("expiresAt"));
        Notification ringing = notifications.getAllNotifications().get(0);
        assertEquals(CallRingtoneSettings.channelId(context), ringing.getChannelId());
        assertTrue((ringing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(ringing.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.getSound().toString().endsWith("/" + R.raw.lip_instants));
        assertNotNull(action(Notification.EXTRA_ANSWER_INTENT));
        assertNotNull(action(Notification.EXTRA_DECLINE_INTENT));
        // Without a full-screen intent, and its permission, the system does not post a CallStyle call.
        assertEquals(MainActivity.class.getName(), shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.USE_FULL_SCREEN_INTENT));
    }

    @Test public void anExpiredCallDoesNotRing() {
        push(UUID.randomUUID().toString(), Instant.now().minusSeconds(1).toString());
        assertEquals(0, notifications.size());
    }

    @Test public void answeringOpensTheCallPage() throws Exception {
        JSONObject call = Site.call(Site.signIn());
        push(call.getString("callId"), call.getString("expiresAt"));
        Activity answer = Robolectric.buildActivity(CallAnswerActivity.class, action(Notification.EXTRA_ANSWER_INTENT)).setup().get();
        assertEquals(0, notifications.size());
        Intent next = Site.started(answer);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/messages/appel/" + call.getString("callId"), next.getStringExtra("path"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("https://service.example/messages/appel/" + call.getString("callId"), shadowOf(main.web).getLastLoadedUrl());
    }

    @Test public void answeringAGoneCallSaysSo() throws Exception {
        Site.signIn();
        push(UUID.randomUUID().toString(), Instant.now().plusSeconds(60).toString());
        Activity answer = Robolectric.buildActivity(CallAnswerActivity.class, action(Notification.EXTRA_ANSWER_INTENT)).setup().get();
        TextView status = (TextView) ((ViewGroup) answer.findViewById(android.R.id.content)).getChildAt(0);
        Site.waitFor(() -> status.getText().toString().startsWith("Cet appel n’est plus disponible."));
        status.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(answer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void decliningEndsTheCallOnTheSite() throws Exception {
        String cookie = Site.signIn();
        JSONObject call = Site.call(cookie);
        push(call.getString("callId"), call.getString("expiresAt"));
        // The receiver as the system runs it for the decline action, with a result to keep it alive.
        BroadcastReceiver receiver = new CallDeclineReceiver();
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0);
        receiver.setPendingResult(result);
        receiver.onReceive(context, action(Notification.EXTRA_DECLINE_INTENT));
        assertEquals(0, notifications.size());
        shadowOf(result).getFuture().get(20, TimeUnit.SECONDS);
        String reply = new JSONObject().put("callId", call.getString("callId")).put("action", "accept").toString();
        assertEquals("410", Site.post("/api/android-call", reply, cookie)[0]);
    }
}
