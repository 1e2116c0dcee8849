/*
 * Opens RootActivityImpl in a new task, typed "notification" and carrying the received "message"
 * extra; FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
 */
package jp.gartador.deucehair.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.deucehair.RootActivityImpl;

public class AlertStart extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		Intent recIntent = new Intent(context, RootActivityImpl.class);
		recIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		recIntent.setType("notification");
		recIntent.putExtra("message",message);
		context.startActivity(recIntent);
	}
}
