/*
 * Receives the push of an incoming call from Firebase Cloud Messaging and rings it through
 * CallNotifications with the message's call id and expiry.
 */
package fr.mireza.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class CallMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        CallNotifications.show(this, data.get("callId"), data.get("expiresAt"));
    }
}
