/*
 * Handles the decline action: after checking the id and removing the notification, it sends a
 * decline reply on a worker thread, ignoring errors. goAsync keeps the broadcast alive until
 * finish runs in the finally block.
 */
package fr.mireza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallDeclineReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("callId");
        if (!CallNotifications.valid(id)) return;
        CallNotifications.cancel(context, id);
        PendingResult result = goAsync();
        new Thread(() -> {
            try { NativeCallReply.send(context, id, "decline"); }
            catch (Exception ignored) {}
            finally { result.finish(); }
        }).start();
    }
}
