/*
 * Robolectric tests that follow a push through the app and send the device's push token to the
 * local server. The first test hands a message to the messaging service and reads the job that the
 * service schedules. It runs that job through the job service with parameters built by reflection,
 * then checks the notification, the lock-screen dialog and the broadcast receiver. The text and
 * push id have to arrive at each of them. The second test writes a token into the preference store
 * that Firebase Instance ID keeps, then launches a registered member and waits for the server to
 * hold that token.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Constructor;

import jp.gartador.deucehair.network.service.AlertJobService;
import jp.gartador.deucehair.network.service.AlertStart;
import jp.gartador.deucehair.network.service.MyFirebaseMessagingService;
import jp.gartador.deucehair.network.service.SleepAlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushShowsItsNotificationAndDialogAndOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate before onMessageReceived is called, as the system
        // would run them.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("shop").addData("message", "Sale today")
                .addData("push_messages_id", "5").build());

        // the service leaves the notice to a job; the system runs it
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by the fixed id 100000. If the service scheduled under another id,
        // this returns null and the next line fails with a NullPointerException rather than an
        // assertion.
        JobInfo job = scheduler.getPendingJob(100000);
        assertEquals("Sale today", job.getExtras().getString("message"));
        AlertJobService jobService = Robolectric.buildService(AlertJobService.class).create().get();
        // The job's own id and extras are passed on, so the job service reads exactly what the
        // messaging service stored.
        jobService.onStartJob(parameters(job.getId(), job.getExtras()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both conditions must hold because the notification and the started activity are checked
        // together below. peekNextStartedActivity leaves the intent queued for
        // getNextStartedActivity two lines down.
        AppRun.waitFor(() -> shadowOf(notifications).size() == 1 && shadowOf(app).peekNextStartedActivity() != null, 5000);
        assertEquals("Sale today", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // the push's id goes with the dialog and with the notification's tap into the app
        assertEquals("5", dialog.getStringExtra("push_messages_id"));
        // getSavedIntent gives the intent inside the notification's PendingIntent, which is the
        // one a tap would fire.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(RootActivityImpl.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("push_messages_id"));

        // the lock-screen dialog: "open" starts the app
        Robolectric.buildActivity(SleepAlertDialogActivity.class, dialog).setup();
        // setup() has already taken the activity through create, start and resume, so its dialog
        // has been shown and is the latest one.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sale today", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click before the started-activity queue is read.
        AppRun.idle();
        assertEquals(RootActivityImpl.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // AlertStart reopens the app with the message
        new AlertStart().onReceive(app, new Intent().putExtra("message", "Sale today"));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        // The receiver gets only a message extra; the reopened intent is marked with the type
        // "notification".
        assertEquals("notification", reopen.getType());
        assertTrue(reopen.getComponent().getClassName().endsWith("RootActivityImpl"));
    }

    @Test
    public void theDevicesPushTokenIsSentToTheServerAtTheStart() throws Exception {
        // what Google Play services leave on a device that registered for push: the token in
        // Firebase Instance ID's store (there are no Play services under Robolectric)
        String token = "device-token-" + System.nanoTime();
        // An empty file is created in the no-backup directory next to the preference entry below.
        // Together they make up the stored registration described above.
        new java.io.File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // The key is built from the app's sender-id resource. The value is JSON holding the token,
        // appVersion and the current time. commit() writes synchronously, so the entry exists
        // before the launch. The nanoTime suffix on the token keeps a value left by an earlier run
        // from matching.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId) + "|*",
                        "{\"token\":\"" + token + "\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
        AppRun.launchRegistered();
        localserver.LocalServer server = AppRun.server();
        // The token is sent during startup, so the wait allows up to 20 s.
        AppRun.waitFor(() -> token.equals(server.getUserFields(AppRun.memberId()).get("push_device_id_fcm")), 20000);
        assertEquals(token, server.getUserFields(AppRun.memberId()).get("push_device_id_fcm"));
    }

    /** The parameters that the system hands a job it runs. */
    private static JobParameters parameters(int id, PersistableBundle extras) throws Exception {
        // The constructor with the most parameters is chosen and arguments are matched by type,
        // not by one fixed signature. Because the comparison is strict, the first constructor met
        // with the highest count wins a tie.
        Constructor<?> longest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (longest == null || c.getParameterCount() > longest.getParameterCount()) {
                longest = c;
            }
        }
        Class<?>[] types = longest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                // Only the first int gets the job id; later ints get 0. For example, types (int,
                // PersistableBundle, int, boolean) give (id, extras, 0, false). Parameters of any
                // other type stay null.
                args[i] = idSet ? 0 : id;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            }
        }
        // Needed because the constructor may not be public.
        longest.setAccessible(true);
        return (JobParameters) longest.newInstance(args);
    }
}
