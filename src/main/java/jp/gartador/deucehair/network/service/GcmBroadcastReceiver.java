/*
 * Receives a push broadcast, makes sure the notification channel exists on Android O and later,
 * briefly wakes the screen, and forwards the same intent under a wake lock to one of three
 * services. RootActivityImpl.isForeground chooses GcmIntentService. Otherwise an intent whose
 * action is this class's name goes to iBeaconIntentService, and any other intent goes to
 * GcmSleepIntentService. The services shown end the wake lock through completeWakefulIntent.
 */
package jp.gartador.deucehair.network.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.beacon.service.iBeaconIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Same id as AlertJobService's channel; whichever call creates it first fixes its
                // settings.
                String channel_id = context.getPackageName() + ".Notification";
                String channel_name = "Notice";
                NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The flags turn the screen on now and keep it on a short time after release; the 1500
            // ms timeout releases the lock without a release call.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "PalletBiz");
            wl.acquire(1500);
            // Explicitly specify that GcmIntentService will handle the intent.

            if (RootActivityImpl.isForeground) {
                ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
                // setComponent redirects the received intent itself to the chosen service;
                // startWakefulService holds a wake lock until that service calls
                // completeWakefulIntent.
                startWakefulService(context, (intent.setComponent(comp)));
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }
            } else {
                if (GcmBroadcastReceiver.class.getName().equals(intent.getAction()) && (!RootActivityImpl.isForeground)) {
                    ComponentName comp = new ComponentName(context.getPackageName(), iBeaconIntentService.class.getName());
                    startWakefulService(context, (intent.setComponent(comp)));
                    if (isOrderedBroadcast()) {
                        // Only this route reports RESULT_CANCELED to later receivers of an ordered
                        // broadcast.
                        setResultCode(Activity.RESULT_CANCELED);
                    }
                } else {
                    ComponentName comp = new ComponentName(context.getPackageName(), GcmSleepIntentService.class.getName());
                    startWakefulService(context, (intent.setComponent(comp)));
                    if (isOrderedBroadcast()) {
                        setResultCode(Activity.RESULT_OK);
                    }
                }
            }
        }catch(Exception e){
            // Any failure is logged and the push is dropped.
            Log.e("GcmBroadcastReceiver", "Failed to start the push service", e);

        }
	}

}
