/*
 * Turns a broadcast carrying "message" and "UUID" extras into a launch of
 * iBeaconAlertDialogActivity. It renames the identifier extra to lowercase "uuid" and types the
 * intent "notification", the type that activity's onNewIntent looks for.
 */
package jp.gartador.deucehair.beacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iBeaconReciever extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String message = intent.getStringExtra("message");
    String uuid = intent.getStringExtra("UUID");
    Intent dialog_intent = new Intent(context,iBeaconAlertDialogActivity.class);
      dialog_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      dialog_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      dialog_intent.setType("notification");
      dialog_intent.putExtra("message", message);
      dialog_intent.putExtra("uuid", uuid);
      context.startActivity(dialog_intent);


  }
}
