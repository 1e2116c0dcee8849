/*
 * Runs a scheduled push alert: on its own thread it reads message, push_messages_id and type from
 * the job extras and posts a status-bar notification that opens RootActivityImpl. It then starts
 * SleepAlertDialogActivity with the same message and ends the job. The push handlers in this
 * package schedule it on Android O and later, with type true from GcmIntentService and
 * MyFirebaseMessagingService and false from GcmSleepIntentService.
 */
package jp.gartador.deucehair.network.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PersistableBundle;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

public class AlertJobService extends JobService {
	@Override
	public boolean onStartJob(JobParameters _params) {
        final JobParameters params = _params;
		// Returning true below keeps the job open while this thread runs; jobFinished at its end
		// closes it.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				PersistableBundle extras = params.getExtras();
				String message = extras.getString("message");
				String push_messages_id = extras.getString("push_messages_id");
				// false adds FLAG_ACTIVITY_CLEAR_TOP to the dialog launch below.
				boolean flag = extras.getBoolean("type");

				Notification notification;
				NotificationManager notificationManager;
				// スペシャルのアプリのお知らせ
				Resources resources = getResources();
				String app_name = resources.getString(R.string.app_name);
				String notice_title = resources.getString(R.string.dialog_notification_title);
				String button = resources.getString(R.string.dialog_button_close);
				String ticker = app_name+"より";
				ticker += "お知らせ";
                Intent recIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
                recIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                recIntent.setType("notification");
                recIntent.putExtra("title", notice_title);
                recIntent.putExtra("button", button);
                recIntent.putExtra("message", message);
                recIntent.putExtra("push_messages_id", push_messages_id);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
                // push rewrites its extras and a tap opens the latest message.
                PendingIntent recPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, recIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Same channel id as GcmBroadcastReceiver uses; creating a channel that already
                // exists does not change its sound or lights, so these settings apply only if this
                // call creates it.
                String channel_id = getPackageName()+".Notification";
                NotificationChannel channel = new NotificationChannel(channel_id, notice_title, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(getPackageName());
                channel.enableLights(true);
                channel.setShowBadge(false);
                channel.setSound(uri, null);
                notificationManager.createNotificationChannel(channel);

                Notification n = new Notification.Builder(getApplicationContext())
                        .setContentIntent(recPendingIntent)
                        .setSmallIcon(getNotificationIcon())
                        .setTicker(ticker)
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false)
                        .setChannelId(channel_id)
                        .setAutoCancel(true)
                        .build();
                notification = n;

				// Pattern in ms: wait 0, vibrate 100, pause 300, vibrate 1000.
				long[] vibrate = {0, 100, 300, 1000};
				notification.vibrate = vibrate;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id R.string.app_name makes each push replace the previous notification
				// rather than add another.
				nm.notify(R.string.app_name, notification);

                Intent dialog = new Intent(getApplicationContext(), SleepAlertDialogActivity.class);
                if(!flag) {
                    dialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                // Needed to start an activity from a service context.
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialog.setType("notification");
                dialog.putExtra("message", message);
                dialog.putExtra("push_messages_id", push_messages_id);
                startActivity(dialog);
                // false: the job is not rescheduled.
                jobFinished(params, false);
			}
		});
		thread.start();
        return true;
	}

        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning false also drops the job instead of retrying it.
            jobFinished(params, false);
            return false;
        }
    private int getNotificationIcon() {
        // From Lollipop on, the transfer icon variant is used.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }
}
