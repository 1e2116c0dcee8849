package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.beacon.model.BeaconRecord;
import jp.gartador.deucehair.beacon.service.BeaconServiceInterface;
import jp.gartador.deucehair.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.deucehair.beacon.service.iBeaconIntentService;
import jp.gartador.deucehair.beacon.service.iBeaconService;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.BeaconStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
// the beacon rules read the device's clock, which the tests set
@Config(instrumentedPackages = "jp.gartador.deucehair.beacon.BeaconText")
public class BeaconTest {

    private static final String STAMP_BEACON = "00000000000000000000000000000001";
    private static final String AD_BEACON = "00000000000000000000000000000002";

    private final Calendar now = Calendar.getInstance();
    private String member;

    /** The device's clock: today at noon, or the last weekday at noon (the ad beacon's rule: Mon-Fri, 10:00-19:00). */
    @Before
    public void weekdayNoon() {
        now.set(Calendar.HOUR_OF_DAY, 12);
        now.set(Calendar.MINUTE, 0);
        while (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            now.add(Calendar.DAY_OF_MONTH, -1);
        }
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
    }

    @Test
    public void aStampBeaconCloseByGivesAStreetPassStamp() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null && AppRun.fragment(activity, "open_ad") != null, 20000);
        DrawerTest.closeAd(activity);
        activity.findViewById(R.id.footer_coupon).performClick();
        HomeTest.assertScreen(activity, "fragment_coupon");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000);
        localserver.LocalServer server = AppRun.server();
        int before = server.getStampAuthors(AppRun.memberId()).size();
        int notices = server.getBeaconNotices().size();

        // the stamp beacon of the catalogue, right beside the phone
        sighting(adapter, STAMP_BEACON);
        AppRun.waitFor(() -> server.getStampAuthors(AppRun.memberId()).size() > before && server.getBeaconNotices().size() > notices, 15000);
    }

    @Test
    public void anAdBeaconInTheForegroundShowsItsAd() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        RootActivityImpl activity = launchAdSeenToday();
        localserver.LocalServer server = AppRun.server();
        int notices = server.getBeaconNotices().size();

        sighting(adapter, AD_BEACON);
        AppRun.waitFor(() -> AppRun.fragment(activity, "open_ad") != null, 10000);
        AppRun.settle(300);
        DialogFragment ad = (DialogFragment) AppRun.fragment(activity, "open_ad");
        // the ad of the beacon's catalogue entry: its title and its text
        List<String> texts = new ArrayList<>();
        for (TextView v : AppRun.views(ad.getDialog().getWindow().getDecorView(), TextView.class)) {
            texts.add(v.getText().toString().trim());
        }
        assertTrue(texts.toString(), texts.contains("Shampoo week") && texts.contains("20% off salon shampoo this week."));
        // the server is told which beacon's ad the member saw
        AppRun.waitFor(() -> server.getBeaconNotices().size() > notices, 10000);
        assertEquals(member, server.getBeaconNotices().get(notices).get("users_id"));
        assertEquals("2", server.getBeaconNotices().get(notices).get("ibeacons_id"));
    }

    @Test
    public void anAdBeaconInTheBackgroundNotifiesAndItsDialogOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = bluetoothOn();
        RootActivityImpl activity = launchAdSeenToday();
        // the user leaves the app; the scan goes on
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);

        sighting(adapter, AD_BEACON);
        // the system runs the service that the broadcast's receiver starts
        Intent work = started(() -> shadowOf(app).getNextStartedService(), iBeaconIntentService.class);
        Robolectric.buildService(iBeaconIntentService.class, work).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the lock-screen dialog, started with the notification
        Intent dialog = started(() -> shadowOf(app).getNextStartedActivity(), iBeaconAlertDialogActivity.class);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Today only: shampoo 20% off.", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // "open" starts the app
        Robolectric.buildActivity(iBeaconAlertDialogActivity.class, dialog).setup();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Today only: shampoo 20% off.", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        started(() -> shadowOf(app).getNextStartedActivity(), RootActivityImpl.class);
    }

    /** A scan set up again (Bluetooth turned on at the app's request) leaves one receiver; closing the app releases it and the binding. */
    @Test
    public void aScanStartedAgainKeepsOneReceiverAndLeavingTheAppReleasesTheScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = bluetoothOn();
        shadowOf(adapter).setEnabled(false);
        RootActivityImpl activity = AppRun.launchRegistered();
        // Bluetooth is off: the app asks to turn it on, the user agrees and the scan starts again
        Intent[] ask = new Intent[1];
        AppRun.waitFor(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())) {
                ask[0] = i;
            }
            return ask[0] != null;
        }, 20000);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(ask[0], android.app.Activity.RESULT_OK, null);
        AppRun.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000);
        assertEquals(1, beaconReceivers(app));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // the app is closed: neither the receiver nor the scanning service's binding is left
        AppRun.endProcess(activity);
        assertEquals(0, beaconReceivers(app));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** How many receivers listen for the scan's sightings (the action <package>.ibeacon.recieve). */
    private static int beaconReceivers(Application app) {
        return shadowOf(app).getReceiversForIntent(new Intent(app.getPackageName() + ".ibeacon.recieve")).size();
    }

    @Test
    public void anAdKeepsToItsHoursAndItsUsesForTheDayWhichTheNextDaysBeaconListRenews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.initialize(context);
        String uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
        // the BEACON_REQUEST reply as the start writes it to beacon.dat: one use a day, 12:30 to 19:00
        BeaconStore store = new BeaconStore();
        store.parse("<root><resource><id>9</id><uuid>" + uuid + "</uuid><number>9</number><count>1</count>"
                + "<day_of_week>127</day_of_week><start_time>12:30</start_time><end_time>19:00</end_time>"
                + "<type>ad</type><flag>0</flag><message>Sale</message></resource></root>");
        store.writeBeaconFile(context);
        BeaconText.loadBeaconFile(context);
        BeaconRecord ad = new BeaconRecord(uuid, "1", "9", -59);

        // both ends of the hours count
        int[][] times = {{12, 0}, {12, 30}, {19, 0}, {19, 1}};
        boolean[] within = {false, true, true, false};
        for (int i = 0; i < times.length; i++) {
            now.set(Calendar.HOUR_OF_DAY, times[i][0]);
            now.set(Calendar.MINUTE, times[i][1]);
            now.set(Calendar.SECOND, 0);
            SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
            assertEquals(times[i][0] + ":" + times[i][1], within[i], BeaconText.isInTimeWindow(context, ad));
        }
        // the day's one use, then none; the next day's start writes the list again with the use back
        assertTrue(BeaconText.hasRemaining(context, ad));
        BeaconText.decrementRemaining(context, uuid);
        assertFalse(BeaconText.hasRemaining(context, ad));
        store.writeBeaconFile(context);
        BeaconText.loadBeaconFile(context);
        assertFalse(BeaconText.hasRemaining(context, ad));
        // the day after the list's date, which is the real today (on a weekend the clock above is a Friday)
        now.setTimeInMillis(System.currentTimeMillis());
        now.add(Calendar.DAY_OF_MONTH, 1);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        store.writeBeaconFile(context);
        BeaconText.loadBeaconFile(context);
        assertTrue(BeaconText.hasRemaining(context, ad));
    }

    @Test
    public void theFirstUseOfANewDayRenewsTheUsesOfEveryBeacon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.initialize(context);
        String used = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
        String other = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
        BeaconStore store = new BeaconStore();
        store.parse("<root><resource><id>9</id><uuid>" + used + "</uuid><number>9</number><count>1</count><type>ad</type></resource>"
                + "<resource><id>8</id><uuid>" + other + "</uuid><number>8</number><count>1</count><type>ad</type></resource></root>");
        // the device's clock: today, the date that the list is written with
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        store.writeBeaconFile(context);
        BeaconText.loadBeaconFile(context);
        BeaconRecord ad = new BeaconRecord(used, "1", "9", -59);
        BeaconText.decrementRemaining(context, used);
        assertFalse(BeaconText.hasRemaining(context, ad));
        // the app stays open past midnight and the other beacon is the first one used
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        BeaconText.decrementRemaining(context, other);
        assertTrue(BeaconText.hasRemaining(context, ad));
    }

    /** The first intent that the app started for that class, skipping others; fails when none comes. */
    private static Intent started(java.util.function.Supplier<Intent> next, Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            while (found[0] == null) {
                Intent i = next.get();
                if (i == null) {
                    return false;
                }
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : null;
            }
            return true;
        }, 10000);
        return found[0];
    }

    /** The device: Bluetooth LE is there and on; the system binds the app's scanning service. */
    private static BluetoothAdapter bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent bind = new Intent(app, iBeaconService.class).setAction(BeaconServiceInterface.class.getName());
        iBeaconService service = Robolectric.buildService(iBeaconService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iBeaconService.class), service.onBind(bind));
        return adapter;
    }

    /** A registered member's launch on a day whose popup ad was seen already; returns once the scan runs. */
    private RootActivityImpl launchAdSeenToday() throws Exception {
        AppRun.endProcess(null);
        member = AppRun.registerMember();
        RuntimeEnvironment.getApplication().getSharedPreferences(AppRun.setting("pref_key") + "_" + AppRun.setting("pallet_app_id"), 0)
                .edit().putString("DIALOG_AD_DATE", new SimpleDateFormat("yyyy/MM/dd").format(now.getTime())).commit();
        RootActivityImpl activity = AppRun.launch();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null
                && !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 20000);
        return activity;
    }

    /** The beacon with that UUID right beside the phone, as the scan reports it. */
    private static void sighting(BluetoothAdapter adapter, String uuidHex) {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, advertisement(uuidHex, -59));
        }
    }

    /** An iBeacon advertisement: the UUID at bytes 9-24, major, minor, then the measured power. */
    private static byte[] advertisement(String uuidHex, int txPower) {
        byte[] record = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);
        }
        record[26] = 1;
        record[28] = 1;
        record[29] = (byte) txPower;
        return record;
    }
}
