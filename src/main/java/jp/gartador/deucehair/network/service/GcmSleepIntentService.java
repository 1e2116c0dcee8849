package jp.gartador.deucehair.network.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

/**
Class extended from IntentService
 *
 */

public class GcmSleepIntentService extends IntentService {
	//負責你的application’s UI的NotificationManager
	private NotificationManager notificationManager;
	//Notification主要封装了显示的狀態欄圖標，振動等。
	private Notification notification;
	/**
	 * Registered on the application context each time a push takes the pre-O path. It is
	 * unregistered in onDestroy.
	 */
	private SleepReciever sleepReceiver = null;

	/*
	Names the worker thread "GcmSleepIntentService".
	*/
	public GcmSleepIntentService() {
		// Handles pushes while RootActivityImpl is not active.
		super("GcmSleepIntentService");
	}

	private int getNotificationIcon() {
		boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
	}

	@Override
	public void onDestroy (){
		super.onDestroy ();

		// Unregistering a receiver that was never registered throws. The O and later path never
		// registers it, so the error is caught and logged.
		try {
			if(sleepReceiver!=null) {
				getApplicationContext().unregisterReceiver(sleepReceiver);
			}
		}catch(Exception e){
			Log.d("GcmSleepIntentService", "Unregister broadcast error");
		}
	}

	/*
	The method is called for each request sent to the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		//	Setting a received push notification message for array.
		Bundle extras = intent.getExtras();
		// Needs non-null extras. Nothing in this method catches exceptions.
		String message = extras.getString("message");
		String push_messages_id = extras.getString("push_messages_id");

		//	得到通知信息
		//	Getting notification informations.
		Resources resources = getResources();

		//	ダイアログタイトル
		//	Dialog Title
		String notice_title = resources.getString(R.string.dialog_notification_title);

		//	ダイアログボタン
		//	Dialog Button
		String button = resources.getString(R.string.dialog_button_close);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("button", button);
            bundle.putString("message", message);
            // false makes AlertJobService add CLEAR_TOP to the dialog intent.
            bundle.putBoolean("type",false);
            if(push_messages_id != null && push_messages_id.length() > 0) {
                bundle.putString("push_messages_id", push_messages_id);
            }
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Same job id and constraints as GcmIntentService, so the latest pending push from
            // either service wins.
            jobScheduler.schedule(new JobInfo.Builder(100000, new ComponentName(this, AlertJobService.class))
                    .setMinimumLatency(5 * 1000)
                    .setOverrideDeadline(60 * 1000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresDeviceIdle(true)
                    .setExtras(bundle)
                    .setRequiresCharging(false)
                    .build());
        }else{
			//	IntentFilterを設定
			//	Setting IntentFilter.
			IntentFilter filter = new IntentFilter(getApplicationContext().getPackageName()+".sleep.recieve");
			//	ブロードキャスレシーバーの精製
			//	Building BroadcastReceiver.
			if(sleepReceiver==null){
				// One receiver instance per service instance. It is created only once, even if
				// several intents reach this method.
				sleepReceiver = new SleepReciever();
			}

			//	BroadcastReceiverを登録する
			//	Register BroadcastReceiver.
			// Own-app broadcasts only; apps targeting API 34 must say so from API 33 on.
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				getApplicationContext().registerReceiver(sleepReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getApplicationContext().registerReceiver(sleepReceiver, filter);
			}

			Intent recIntent = new Intent(getApplicationContext(), RootActivityImpl.class);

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

			String app_name = resources.getString(R.string.app_name);
			String title = app_name+"より";
			String ticker = title+"お知らせ";

			notification = new Notification.Builder(getApplicationContext())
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
					.setAutoCancel(true)
					.build();

			//Notification に追加するバイブレーションをセットしてみます
			long[] vibrate = {0,100,300,1000};
			notification.vibrate = vibrate;
			// No DEFAULT_SOUND is added here, unlike GcmIntentService.
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			//	NotificationManagerを取得する
			//	Getting NotificationManager
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			//	設定したNotificationをNotificationManagerを使用して、画面に表示させる
			//	Setting Notification to NotificationManager displays to screen.
			notificationManager.notify(R.string.app_name, notification);
			Intent intent_open = new Intent();
			intent_open.putExtra("message",message);
			// Must equal the filter action registered above, or SleepReciever never gets this
			// message. The receiver is registered before sending so it is in place.
			intent_open.setAction(getPackageName()+".sleep.recieve");
			sendBroadcast(intent_open);
		}
		// Releases the wake lock taken by GcmBroadcastReceiver on both paths, as GcmIntentService
		// does.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
