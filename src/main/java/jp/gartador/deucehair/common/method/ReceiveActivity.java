/*
 * Schedules and handles reservation reminders. scheduleAlarms rebuilds the static alarmTimes list
 * from the reservations in RootActivityImpl through nextAlarmTime and addAlarmTime. It then
 * cancels the previous run's alarms and sets an RTC_WAKEUP alarm for each future time, with one
 * request code per alarm. Each alarm time is 20:00 on the evening before a reservation. When a
 * broadcast arrives, onReceive posts a notification and, if the app is not in the foreground, also
 * opens a dialog activity; both happen only during the 20:00 hour. A boot broadcast does nothing
 * more than take and drop a wake lock.
 */
package jp.gartador.deucehair.common.method;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.data.ReserveData;
import jp.gartador.deucehair.network.service.SleepAlertDialogActivity;

public class ReceiveActivity extends BroadcastReceiver {
	static String TAG = "ReceiveActivity";
	/**
	 * This list is static, so it survives between scheduleAlarms calls only while the process
	 * lives. Its size before a rebuild tells scheduleAlarms how many request codes to cancel.
	 */
	static ArrayList<Long> alarmTimes = new ArrayList<Long>();

    // 通知
    private void showNotification(Context context) {
        // 各種時間を取得する。
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int hour   = calendar.get(Calendar.HOUR_OF_DAY);

        // アラーム設定時間と現在時間で同じ時間の場合、通知を出す
        if(hour != 20){
            return;
        }


        String title = context.getString(R.string.app_name) + "より";
        String msg = context.getString(R.string.notice_mes);

        Intent i = new Intent(context, RootActivityImpl.class);

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later, and
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon);

        // From API 26 a notification needs a channel; the same one the push services use.
        String channelId = context.getPackageName() + ".Notification";
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager channels = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not fail, so this runs safely for
            // every notification.
            channels.createNotificationChannel(new android.app.NotificationChannel(channelId, "Notice", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(contentIntent);

        builder.setTicker(title);

        builder.setSmallIcon(R.drawable.info_icon);
        builder.setContentTitle((CharSequence) title);
        builder.setContentText(msg);
        builder.setLargeIcon(largeIconBitmap);
        builder.setWhen(System.currentTimeMillis());

        builder.setDefaults(5);

        // Tapping the notification opens RootActivityImpl and removes the notification.
        builder.setAutoCancel(true);

        // 通知の準備
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        // With a fixed id, each new reminder replaces the one still shown instead of stacking.
        int id = 0;

        // 通知
        manager.notify(id, notification);
    }


    /**
     * Turns year, month and day strings into 20:00:00 on the day before. For example, month "03"
     * becomes Calendar.MONTH 2, and day "01" becomes DAY_OF_MONTH 0, which the lenient Calendar
     * rolls back to the last day of the previous month. Milliseconds keep the current time's
     * value.
     */
    private static void addAlarmTime(String strYear, String strMonth, String strDay){
        // 各種時間を取得する。
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.YEAR, Integer.valueOf(strYear));          // 年月日の年を設定
        calendar.set(Calendar.MONTH, Integer.valueOf(strMonth)-1);          // 年月日の月を設定(0から)
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(strDay)-1);           // 予定日の前日を設定
        calendar.set(Calendar.HOUR_OF_DAY, 20);    // 時刻の時を設定
        calendar.set(Calendar.MINUTE, 0);       // 時刻の分を設定
        calendar.set(Calendar.SECOND, 0);       // 時刻の秒を設定

        alarmTimes.add(calendar.getTimeInMillis());
    }
    /** 通知を設定する。*/
    public static void scheduleAlarms(RootActivityImpl context) {
        System.out.println("setNotification");

        Intent myIntent = new Intent(context, ReceiveActivity.class);
        myIntent.setAction("ALARM ACTION");
        // Each alarm gets its own request code (0, 1, ...), so every future reservation keeps its
        // alarm; the codes of the previous call are cancelled first.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
        // The count is taken before the list is cleared, since it bounds the request codes
        // cancelled below.
        int previous = alarmTimes.size();

        // nextAlarmTime appends to the list, so the list is emptied first to avoid keeping the
        // previous run's times.
        if(alarmTimes != null && alarmTimes.size() > 0){
            alarmTimes.clear();
            alarmTimes = new ArrayList<Long>();
        }

        // This is called for its side effect of filling alarmTimes through addAlarmTime.
        nextAlarmTime(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Code 0 is cancelled even on the first run, and codes 1 to previous-1 follow. A
        // PendingIntent matches when its action, component and request code are equal.
        alarmManager.cancel(pendingIntent);
        for(int i = 1; i < previous; i++){
            alarmManager.cancel(PendingIntent.getBroadcast(context, i, myIntent, PendingIntent.FLAG_IMMUTABLE));
        }

        int code = 0;
        for(long _time : alarmTimes){
            // Times already past are skipped without using up a request code, so codes stay
            // consecutive from 0. For example, tonight's 20:00 for a reservation tomorrow is
            // skipped when this runs at 21:00.
            if(_time < System.currentTimeMillis()){
                continue;
            }
            // RTC_WAKEUP wakes the device at a wall-clock time, and on newer Android versions
            // set() may deliver the alarm inexactly.
            alarmManager.set(AlarmManager.RTC_WAKEUP, _time, PendingIntent.getBroadcast(context, code++, myIntent, PendingIntent.FLAG_IMMUTABLE));
        }
    }


    /** 予約日からアラーム時刻を登録する。 */
    private static long nextAlarmTime(RootActivityImpl context) {
        // 各種時間を取得する。
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Today's year, month and day are compared field by field with each reservation date. The
        // month is 1-based here to match the formatted strings.
        int year_now   = calendar.get(Calendar.YEAR);
        int month_now = 1 + calendar.get(Calendar.MONTH);    // 0=January ... 11=December
        int day_now   = calendar.get(Calendar.DATE);     // DAY_OF_MONTH

        // With no reservations the list stays empty, so scheduleAlarms only cancels alarms.
        if(RootActivityImpl.reserveData.getReserves() == null || RootActivityImpl.reserveData.getReserves().isEmpty() || RootActivityImpl.reserveData.getReserves().size() == 0){
            return -1;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");

        for(ReserveData.Reserve reserve : RootActivityImpl.reserveData.getReserves()){

            // Flagged reservations and those whose author is "manage" get no reminder.
            if(reserve.isFlag() || reserve.getAuthor().equals("manage")){
                continue;
            }

            // Formatting and splitting on "/" gives the year, a zero-padded month and the day as
            // strings, and Integer.valueOf reads "04" as 4.
            String[] _strSetDate = fmt.format(reserve.getReserveDate()).split("/");//(yyyy/MM/dd)様式

            // Only dates strictly after today get an alarm: a later year, the same year with a
            // later month, or the same month with a later day. For example, on day 10 a
            // reservation on day 11 is added, with its alarm at 20:00 on day 10, but one on day 10
            // is not.
            if(year_now < Integer.valueOf(_strSetDate[0])){
                // 今年と設定年の比較
                // 今年＜設定年の場合
                addAlarmTime(_strSetDate[0], _strSetDate[1], _strSetDate[2]);
            }else if(year_now > Integer.valueOf(_strSetDate[0])){
                // 今年＞設定年の場合は無視
                continue;
            }else {
                // 今年＝設定年の場合
                if(month_now < Integer.valueOf(_strSetDate[1])){
                    // 今月＜設定月の場合
                    addAlarmTime(_strSetDate[0], _strSetDate[1], _strSetDate[2]);
                }else if(month_now > Integer.valueOf(_strSetDate[1])){
                    // 今月＞設定月の場合は無視
                    continue;
                }else {
                    if(day_now < Integer.valueOf(_strSetDate[2])){
                        // 今日＜設定日の場合
                        addAlarmTime(_strSetDate[0], _strSetDate[1], _strSetDate[2]);
                    }else{
                        continue;
                    }
                }
    		}
        }//for

        if(calendar.getTimeInMillis() < System.currentTimeMillis()){
            return -1;
        }
        return calendar.getTimeInMillis();
    }


    /** 通知を受け取った際の処理
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)*/
    @Override
    public void onReceive(Context context,Intent intent) {
        String action = intent.getAction();
        // On boot a partial wake lock is acquired and released again in this method.
        if(action != null && action.equals("android.intent.action.BOOT_COMPLETED")){
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz");
            wl.acquire();
            wl.release();
            return;
        }

        // 通知
        showNotification(context);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "PalletBiz");
        // This wakes the device and turns on the screen. The 1500 ms timeout releases the lock
        // without an explicit release call, and ON_AFTER_RELEASE keeps the screen on for a while
        // afterwards.
        wl.acquire(1500);


        // When the app is not in the foreground, a dialog activity is also started, in the same
        // hour as the notification; NEW_TASK is required to start it from a receiver.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // isForeground is a static field of RootActivityImpl, so this reads whatever the activity
        // last set in this process.
        if(RootActivityImpl.isForeground == false && calendar.get(Calendar.HOUR_OF_DAY) == 20){
            String mes  = context.getString(R.string.notice_mes);
            Intent si = new Intent(context, SleepAlertDialogActivity.class);
            si.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // SleepAlertDialogActivity receives this type and the message extra; the message is
            // the same text the notification shows.
            si.setType("notification");
            si.putExtra("message",mes);
            context.startActivity(si);
        }
    }
}
