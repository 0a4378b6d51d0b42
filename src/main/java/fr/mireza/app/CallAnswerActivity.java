/*
 * Handles the answer action of a call notification. It checks the call id, removes the
 * notification, shows a connecting message and sends an accept reply. On success it reopens
 * MainActivity with the returned path; on failure the message changes, and tapping it opens
 * MainActivity without a path.
 */
package fr.mireza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public final class CallAnswerActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String callId = getIntent().getStringExtra("callId");
        if (!CallNotifications.valid(callId)) { finish(); return; }
        CallNotifications.cancel(this, callId);
        TextView status = new TextView(this);
        status.setText("Connexion à votre appel…");
        status.setTextSize(22);
        status.setPadding(28, 60, 28, 28);
        setContentView(status);
        // The reply is sent on a worker thread because Android forbids network I/O on the main
        // thread.
        new Thread(() -> {
            try {
                String path = NativeCallReply.send(this, callId, "accept");
                runOnUiThread(() -> {
                    startActivity(new Intent(this, MainActivity.class).putExtra("path", path).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    status.setText("Cet appel n’est plus disponible. Ouvrez le site pour retrouver vos messages.");
                    status.setOnClickListener(view -> { startActivity(new Intent(this, MainActivity.class)); finish(); });
                });
            }
        }).start();
    }
}
