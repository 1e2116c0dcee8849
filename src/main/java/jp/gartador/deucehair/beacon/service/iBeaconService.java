/*
 * A started and bindable service that scans for Bluetooth LE advertisements on a background
 * thread, 2 s of scanning then 5 s of pause per cycle. Each advertisement is parsed with
 * BeaconParser, and every parsed sighting goes to all callbacks registered through the
 * BeaconServiceInterface binder. The callback registry is shared by binder threads, which register
 * and unregister, and the scan callback, which broadcasts. The scan thread runs until onDestroy
 * clears its running flag and interrupts it.
 */
package jp.gartador.deucehair.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import jp.gartador.deucehair.beacon.parser.BeaconParser;
import jp.gartador.deucehair.beacon.model.BeaconRecord;

/**
 * iBeaconスキャンサービス
 *
 */

public class iBeaconService extends Service {

  private String logTag = "iBeaconService";

  /**
   * RemoteCallbackList drops callbacks whose client process has died and allows registering and
   * unregistering while a broadcast is in progress.
   */
  private final RemoteCallbackList<BeaconServiceCallback> callbacks;

  /**
   * Set in onCreate so the scanner can fetch an adapter later if it had none at start.
   */
  BluetoothManager bluetoothManager;
  private BeaconServiceInterface.Stub binder;
  final long scanPeriod = 2000L;
  final long pauseInterval = 5000L;
  private BeaconScanner scanner;
  private Thread scannerThread;


  /**
   * beginBroadcast takes a snapshot and must be paired with finishBroadcast. A RemoteException
   * from one client is swallowed so the others still get the sighting.
   */
  private void broadcastBeacon(String uuid, String major, String minor, int rssi, int txPower) {
    final int N = callbacks.beginBroadcast();
    for (int i = 0; i < N; i++) {
      try {
        callbacks.getBroadcastItem(i).onBeaconReceived(uuid, major, minor, rssi, txPower);
      } catch (RemoteException e) {
      }
    }
    callbacks.finishBroadcast();
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Only a bind intent whose action equals the interface's class name gets the binder; any other
    // action gets null and no connection.
    if (BeaconServiceInterface.class.getName().equals(intent.getAction())) {
      return binder;
    }
    return null;
  }

  public iBeaconService() {
    callbacks = new RemoteCallbackList<BeaconServiceCallback>();
    // These methods run on binder threads and touch only the registry.
    binder = new BeaconServiceInterface.Stub() {
      @Override
      public void registerCallback(BeaconServiceCallback callback) {
        callbacks.register(callback);
      }

      @Override
      public void unregisterCallback(BeaconServiceCallback callback) {
        callbacks.unregister(callback);
      }
    };
  }

  @Override
  public void onCreate() {
    super.onCreate();

    BluetoothManager btManager = (BluetoothManager) this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothManager = btManager;
    BluetoothAdapter adapter = btManager.getAdapter();
    // onCreate starts the scanner thread; onStartCommand only starts one when none exists.
    scanner = new BeaconScanner(adapter);
    scannerThread = new Thread(scanner);
    scannerThread.start();
  }


  @Override
  public void onDestroy() {
    if (scanner != null) {
      // The running flag is volatile, so the loop sees this change. The interrupt then cuts short
      // whichever sleep the loop is in.
      scanner.running = false;
    }
    if (scannerThread != null) {
      scannerThread.interrupt();
    }
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (scannerThread == null) {
      BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter adapter = btManager.getAdapter();
      scanner = new BeaconScanner(adapter);
      scannerThread = new Thread(scanner);
      scannerThread.start();
    }
    // START_STICKY asks the system to recreate the service after it is killed; that runs onCreate
    // and starts a scanner again.
    return START_STICKY;
  }

  public class BeaconScanner implements Runnable {

    private BluetoothAdapter adapter = null;
    private ArrayList<BeaconRecord> beacons;
    /**
     * Written by onDestroy and read by the scan loop on another thread, hence volatile.
     */
    private volatile boolean running = true;

    private BeaconScanner(BluetoothAdapter adapter) {
      this.adapter = adapter;
      this.beacons = new ArrayList<BeaconRecord>();
    }

    /**
     * The Bluetooth stack calls this for each advertisement during a scan window. Records the
     * parser rejects (30 bytes or fewer) are dropped, and the rest go to every registered client
     * together with the live RSSI.
     */
    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BeaconParser parser = new BeaconParser();
        BeaconRecord iBeacon = parser.parse(scanRecord);
        if (iBeacon == null) {
          return;
        }
        broadcastBeacon(iBeacon.getUuid(), iBeacon.getMajor(), iBeacon.getMinor(), rssi, iBeacon.getTxPower());
      }
    };

    public void run() {
      while (this.running) {
        if (!this.running) {
          continue;
        }
        try {
          if (this.adapter == null) {
            this.adapter = bluetoothManager.getAdapter();
          }
          if (this.adapter != null && this.adapter.isEnabled()) {
            // A failed start shows a toast through the main looper, since Toast needs a looper
            // thread. The loop then tries again without sleeping.
            if (!this.adapter.startLeScan(this.callback)) {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                }
              });
            } else {
              // Each cycle scans for scanPeriod, stops, then rests for pauseInterval. An interrupt
              // during the rest is caught just below, and the loop goes on to check running.
              Thread.sleep(scanPeriod);
              this.adapter.stopLeScan(this.callback);
              try {
                Thread.sleep(pauseInterval);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          } else {
            // Bluetooth is off: wait one pause before looking again instead of spinning.
            Thread.sleep(pauseInterval);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Stops any scan left open when an interrupt ended the scan window before stopLeScan ran.
      if (this.adapter != null) {
        this.adapter.stopLeScan(this.callback);
      }
    }
  }
}
