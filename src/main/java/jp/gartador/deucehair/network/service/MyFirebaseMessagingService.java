/*
 * Handles each incoming Firebase data message by reading its message and push_messages_id values.
 * On Android O and later it hands them to AlertJobService as a scheduled job with type true.
 * Earlier versions post the status-bar notification here and broadcast the message with the
 * ".sleep.recieve" action. onNewToken stores a refreshed token on RootActivityImpl.memberInfo.
 */
package jp.gartador.deucehair.network.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	//負責你的application’s UI的NotificationManager
	private NotificationManager notificationManager;
	//Notification主要封装了显示的狀態欄圖標，振動等。
	private Notification notification;
	RootActivityImpl activity;
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
	}
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Only the data payload is read; a missing key yields null, which then flows into the
		// notification or the job extras.
		Map<String, String> msg = remoteMessage.getData();
		try {
			//	Setting a received push notification message for array.
			String message = msg.get("message");
			String push_messages_id = msg.get("push_messages_id");
			//	得到通知信息
			//	Getting notification informations.
			Resources resources = getResources();
			String app_name = resources.getString(R.string.app_name);
			//	ダイアログタイトル
			//	Dialog Title
			String notice_title = resources.getString(R.string.dialog_notification_title);
			//	ダイアログボタン
			//	Dialog Button
			String button = resources.getString(R.string.dialog_button_close);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				PersistableBundle bundle = new PersistableBundle();
				// AlertJobService reads only message, push_messages_id and type; it loads its own
				// button text from resources.
				bundle.putString("message", message);
				bundle.putString("button", button);
				bundle.putString("message", message);
				bundle.putBoolean("type",true);
				// An absent or empty id is left out, so AlertJobService reads null for it.
				if(push_messages_id != null && push_messages_id.length() > 0) {
					bundle.putString("push_messages_id", push_messages_id);
				}
				JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
				// Job id 100000 is shared with GcmIntentService and GcmSleepIntentService, and
				// scheduling an id that is still pending replaces that job, so pushes arriving
				// before it runs show only the last one. It waits at least 5 s, and the 60 s
				// deadline lets it run even if the unmetered-network or idle constraints are still
				// unmet.
				jobScheduler.schedule(new JobInfo.Builder(100000, new ComponentName(this, AlertJobService.class))
						.setMinimumLatency(5 * 1000)
						.setOverrideDeadline(60 * 1000)
						.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
						.setRequiresDeviceIdle(true)
						.setExtras(bundle)
						.setRequiresCharging(false)
						.build());
			}else{
				Intent recIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing RootActivityImpl at the top of its
				// task instead of stacking a new one.
				recIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				recIntent.setType("notification");
				recIntent.putExtra("title", notice_title);
				recIntent.putExtra("button", button);
				recIntent.putExtra("message", message);
				recIntent.putExtra("push_messages_id", push_messages_id);
                /*	ステータスバーからNotificationのコンテントエリアが選択された時に起動するIntentを作成します。
                *
                * Generating Intent when Content Area of Notification select in the status bar.
                *
                * Android 运行多进程，而进程之间通讯则是用的一大堆的 Intent. 其实一个进程就是一个 Intent filter。
                在PendingIntent里面预装了 Intent，这样其他进程在执行这个PendingIntent 的时候，
                就跟是该进程自己执行 PendingIntent 里面预装的 Intent 操作语句一样，也就是说 PendingIntent 相当于授权给了其他进程，
                其他进程可以以自己的名义执行此 Intent 定义的操作。
                说到底就是PendingIntent 是一个用来延迟执行 Intent 的特殊Intent。
                * */
				PendingIntent recPendingIntent = PendingIntent.getActivity(this, 0, recIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Title is the app name plus "より"; the ticker appends "お知らせ" to it.
				String title = app_name + "より";
				String ticker = title + "お知らせ";
				Notification.Builder builder = new Notification.Builder(getApplicationContext())
						//ContentIntentをセット
						.setContentIntent(recPendingIntent)
						//ステータスバーに表示されるアイコンをセット
						.setSmallIcon(getNotificationIcon())
						//ステータスバーに表示される文字列をセット
						.setTicker(ticker)
						//Notification にContentTitleをセット
						.setContentTitle(title)
						//Notification のContentTextをセット
						.setContentText(message)
						//イベントが起きた時間をミリ秒単位で設定
						.setWhen(System.currentTimeMillis())
						//Notification がタッチされたら自動で破棄される
						.setOngoing(false)
						.setAutoCancel(true);
				//Notificationに追加するバイブレーションをセットしてみます
				long[] vibrate = {0, 100, 300, 1000};
				notification = builder.build();
				notification.vibrate = vibrate;
				// Only the lights default is added; GcmIntentService also adds DEFAULT_SOUND.
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				//	NotificationManagerを取得する
				//	Getting NotificationManager
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				//	設定したNotificationをNotificationManagerを使用して、画面に表示させる
				//	Setting Notification to NotificationManager displays to screen.
				notificationManager.notify(R.string.app_name, notification);
				// Implicit broadcast with no target component; it reaches only receivers
				// registered for this action at that moment, such as the SleepReciever that
				// GcmSleepIntentService registers.
				Intent intent_open = new Intent();
				intent_open.putExtra("message", message);
				intent_open.setAction(getPackageName() + ".sleep.recieve");
				sendBroadcast(intent_open);
			}
		} catch (Exception e) {
			// Any failure is logged and the message is dropped without a notification.
			Log.e("MyFirebaseMessaging", "Failed to handle push message", e);

		}		
	}

	/**
	 * 更新されたTokenを取得し、アプリ側へ渡す。
	 */
	@Override
	public void onNewToken(String s) {
		// The new token is kept on the member record, which sends it as push_device_id_fcm in the
		// next device check.
		String token = s;
		// Needs RootActivityImpl.memberInfo to be set already when a token arrives.
		RootActivityImpl.memberInfo.setExtraParam(token);
	}
}
