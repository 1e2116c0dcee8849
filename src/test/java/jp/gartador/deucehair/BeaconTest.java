package jp.gartador.deucehair;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import jp.gartador.deucehair.beacon.service.BeaconServiceInterface;
import jp.gartador.deucehair.beacon.service.iBeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    @Test
    public void aStampBeaconCloseByGivesAStreetPassStamp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: Bluetooth LE is there and on; the system binds the app's scanning service
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent bind = new Intent(app, iBeaconService.class).setAction(BeaconServiceInterface.class.getName());
        iBeaconService service = Robolectric.buildService(iBeaconService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iBeaconService.class), service.onBind(bind));

        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null && AppRun.fragment(activity, "open_ad") != null, 20000);
        DrawerTest.closeAd(activity);
        activity.findViewById(R.id.footer_coupon).performClick();
        HomeTest.assertScreen(activity, "fragment_coupon");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000);
        localserver.LocalServer server = AppRun.server();
        int before = server.getStampAuthors(AppRun.memberId()).size();

        // the stamp beacon of the catalogue, right beside the phone
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, advertisement("00000000000000000000000000000001", -59));
        }
        AppRun.waitFor(() -> server.getStampAuthors(AppRun.memberId()).size() > before, 15000);
        assertTrue(server.getBeaconNoticeCount() > 0);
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
