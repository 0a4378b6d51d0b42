/*
 * Posts and removes incoming-call notifications keyed by call id. show returns silently when
 * notification permission is missing on API 33 and later, when the id is invalid, or when the
 * expiry is unparsable or already past. Otherwise it builds answer and decline PendingIntents and
 * posts an ongoing, insistent call notification that times out at expiry or after one minute,
 * whichever comes first. cancel removes it through the same number derived from the id.
 */
package fr.mireza.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.Instant;

public final class CallNotifications {
    public static boolean valid(String id) { return id != null && id.matches("[a-f0-9-]{36}"); }
    /**
     * Masking the sign bit makes the hash non-negative; the same id always gives the same number,
     * used as both notification id and PendingIntent request code.
     */
    private static int number(String id) { return id.hashCode() & 0x7fffffff; }

    public static void channel(Context context) {
        CallRingtoneSettings.ensureDefault(context);
    }

    public static void show(Context context, String id, String expiresAt) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        if (!valid(id)) return;
        long remaining;
        try {
            remaining = Instant.parse(expiresAt).toEpochMilli() - System.currentTimeMillis();
            if (remaining <= 0) return;
        } catch (Exception error) { return; }
        // Example: 90 seconds until expiry gives a 60-second timeout; 20 seconds gives 20.
        long timeout = Math.min(remaining, 60_000L);
        channel(context);
        // The data URI differs for each call, so PendingIntents for different calls stay distinct
        // and FLAG_UPDATE_CURRENT only refreshes extras for the same call.
        Intent answer = new Intent(context, CallAnswerActivity.class).putExtra("callId", id).setData(Uri.parse("lip-call:" + id));
        Intent decline = new Intent(context, CallDeclineReceiver.class).putExtra("callId", id).setData(Uri.parse("lip-call-decline:" + id));
        PendingIntent answerPending = PendingIntent.getActivity(context, number(id), answer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent declinePending = PendingIntent.getBroadcast(context, number(id), decline, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = new Notification.Builder(context, CallRingtoneSettings.channelId(context))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Appel privé entrant")
                .setContentText("Les Instants Partagés · Répondre ou refuser")
                .setContentIntent(answerPending)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setTimeoutAfter(timeout)
                .setOngoing(true);
        // CallStyle exists only from API 31; older versions get two plain actions instead.
        // The system rejects a CallStyle notification without a foreground service or a full-screen
        // intent; this one opens the site so that a locked device does not answer by itself.
        if (Build.VERSION.SDK_INT >= 31) {
            Person caller = new Person.Builder().setName("Appel privé").setImportant(true).build();
            notification.setStyle(Notification.CallStyle.forIncomingCall(caller, declinePending, answerPending))
                    .setFullScreenIntent(PendingIntent.getActivity(context, number(id), new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE), true);
        } else {
            notification.addAction(new Notification.Action.Builder(null, "Répondre", answerPending).build())
                    .addAction(new Notification.Action.Builder(null, "Refuser", declinePending).build());
        }
        Notification built = notification.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
        // shade is opened.
        built.flags |= Notification.FLAG_INSISTENT;
        context.getSystemService(NotificationManager.class).notify(number(id), built);
    }

    public static void cancel(Context context, String id) {
        if (valid(id)) context.getSystemService(NotificationManager.class).cancel(number(id));
    }
}
