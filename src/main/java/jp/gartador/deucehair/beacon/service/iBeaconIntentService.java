/*
 * Handles each delivered intent on the IntentService worker thread. It posts a system notification
 * that opens RootActivityImpl with the message, then sends a broadcast carrying the message and
 * UUID under an action prefixed by the package name. Last, it hands the intent to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package jp.gartador.deucehair.beacon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.network.service.GcmBroadcastReceiver;

public class iBeaconIntentService extends IntentService {
  private Notification notification;
  private NotificationManager notificationManager;

  public iBeaconIntentService() {
    // This string names the worker thread.
    super("GcmSleepIntentService");
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    // The intent must carry extras: getExtras() returns null when there are none, and the next
    // line would then throw.
    Bundle data = intent.getExtras();
    String msg = data.getString("message");
    String uuid = data.getString("UUID");


    Resources res = this.getResources();
    String ncmtitle = res.getString(R.string.dialog_notification_title);
    String btnclose = res.getString(R.string.dialog_button_close);
    Intent nifIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
    nifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    nifIntent.setType("notification");
    nifIntent.putExtra("title", ncmtitle);
    nifIntent.putExtra("button", btnclose);
    nifIntent.putExtra("message", msg);

    // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification reuse one PendingIntent
    // and overwrite its extras. FLAG_IMMUTABLE stops the sender's intent from being changed.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String contentStr = res.getString(R.string.app_name) + "より";
    String tickerStr=contentStr + "お知らせ";
    Notification.Builder builder = new Notification.Builder(getApplicationContext())
        .setContentIntent(contentIntent)
        .setSmallIcon(R.drawable.info_icon)
        .setTicker(tickerStr)
        .setContentTitle(contentStr)
        .setContentText(msg)
        .setWhen(System.currentTimeMillis())
        .setOngoing(false);
    // From API 26 a notification needs a channel: the one GcmBroadcastReceiver creates.
    if (android.os.Build.VERSION.SDK_INT >= 26) {
      builder.setChannelId(getPackageName() + ".Notification");
    }
    notification = builder.build();

    // The pattern waits 0 ms, vibrates 100 ms, pauses 300 ms, then vibrates 1000 ms. It is set on
    // the built object's public fields.
    notification.vibrate = new long[]{0,100,300,1000};
    notification.defaults |= Notification.DEFAULT_LIGHTS;

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Using R.string.app_name as the id means each message replaces the previous notification
    // instead of stacking.
    notificationManager.notify(R.string.app_name, notification);


    Intent broadcastIntent = new Intent();
    broadcastIntent.putExtra("message", msg);
    broadcastIntent.putExtra("UUID", uuid);
    // The action includes the spelling "recieve", and any receiver must register for exactly this
    // string.
    broadcastIntent.setAction(getPackageName()+".ibeacon.recieve");
    sendBroadcast(broadcastIntent);

    // Called last, after the notification and broadcast are out.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }
}
