package jp.gartador.deucehair.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "&lt;package&gt;.sleep.recieve" broadcast sent after a push message and shows the
 * message in SleepAlertDialogActivity; NEW_TASK is required because the start comes from a
 * receiver context.
 */
public class SleepReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Intent dialogIntent = new Intent(context, SleepAlertDialogActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The dialog activity only shows a new dialog in onNewIntent when the type is
        // "notification".
        dialogIntent.setType("notification");
        dialogIntent.putExtra("message", message);
        context.startActivity(dialogIntent);
    }
}
