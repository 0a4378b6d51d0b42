/*
 * Owns the notification channel of incoming calls: high importance, ringing with the app's own
 * lip_instants tone as a ringtone.
 */
package fr.mireza.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

final class CallRingtoneSettings {
    private static final String CHANNEL = "lip_calls";
    private CallRingtoneSettings() {}

    /** Creates the channel once; a channel that exists keeps what the user changed in it. */
    static void ensureDefault(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Appels", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.lip_instants),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    static String channelId(Context context) { return CHANNEL; }
}
