/*
 * Turns iBeacon sightings from a bound background service into listener events. startScanning
 * checks for BLE support and binds iBeaconService. Once the service is connected, the registered
 * callback wraps each advertisement in a BeaconRecord and posts it to the main thread. There
 * addBeacon, refreshBeacon and dispatchBeacon run in that order. The uuidList and beaconsUuid
 * collections are shared by those steps and by the stale-beacon sweep, and lock guards their
 * insertions and removals. No events are delivered until setListener has been called, because the
 * posted runnable drops records while listener is null.
 */
package jp.gartador.deucehair.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.deucehair.beacon.model.BeaconRecord;
import jp.gartador.deucehair.beacon.service.BeaconServiceCallback;
import jp.gartador.deucehair.beacon.service.BeaconServiceInterface;
import jp.gartador.deucehair.beacon.service.iBeaconReciever;
import jp.gartador.deucehair.beacon.service.iBeaconService;
import jp.gartador.deucehair.data.AppConfig;

/**
 * 
 * iBeacon 受信管理
 *
 */
public class BeaconManager {
	
	/**
	 * proximityLevel is 1, 2 or 3 as chosen by dispatchBeacon, and onBeaconDistanceChanged
	 * receives the newly received record.
	 */
	public interface BeaconListener {
		public void onBeaconFound(BeaconRecord b);
		public void onBeaconExpired(BeaconRecord b);
		public void onBeaconDistanceChanged(BeaconRecord b);
		public void onBeaconProximity(BeaconRecord b, int proximityLevel);
	}
	/**
	 * 監視インターバル（1秒）
	 */
	private static final int TIME_WATCH = 1000;
	/**
	 * 最大受信間隔（30秒）
	 */
	private static final int TIME_MAX = 30000;
	/**
	 * Activityコンテキスト
	 */
	private Context context;
	
	/**
	 * Bluetooth Manager
	 */
	BluetoothManager bluetoothManager = null;
	/**
	 * Bluetooth Adapter
	 */
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * 監視タイマー
	 */
	private Timer cleanupTimer = null;
	/**
	 * Listener
	 */
	public BeaconListener listener;
	
	//----------------------------------------
	/**
	 * Lock Key
	 */
	private Object lock = new Object();
	/**
	 * スキャン対象ビーコンUUIDList
	 */
	private ArrayList<String> uuidList = new ArrayList<>();
	
	/**
	 * ビーコンの受信一覧
	 */
	private Map<String, BeaconRecord> beaconsUuid = new HashMap<String, BeaconRecord>();
	
	/**
	 * AIDL proxy for the bound service; it is set in onServiceConnected and reset to null when the
	 * service disconnects.
	 */
	private BeaconServiceInterface beaconService;
	/**
	 * Whether startScanning bound the service; release unbinds it.
	 */
	private boolean bound = false;
	
	// Adv種別距離 Immediate
	private int immediateRange = 0;
	// Adv種別距離 Near
	private int nearRange      = 40;
	// Adv種別距離 Far
	private int farRange       = 40;
	
	//----------------------------------------

	private iBeaconReciever receiver = new iBeaconReciever();
	
	/**
	 * BeaconManagerのコンストラクタ
	 * ※距離設定の読み込み、iBeaconレシーバーの登録を行う。
	 * 
	 * @param context Activityコンテキスト。
	 */
	public BeaconManager(Context context) {
		
		// The AppConfig values replace the field defaults of 0, 40 and 40 before any sighting is
		// classified.
		this.context = context;
		immediateRange = AppConfig.getInstance().getBeaconImmediate();
		nearRange      = AppConfig.getInstance().getBeaconNear();
		farRange       = AppConfig.getInstance().getBeaconFar();
		
		//=====iBeaconレシーバーを設定
		String action = context.getPackageName() + ".ibeacon.recieve";

		// The action is the package name plus ".ibeacon.recieve"; for example, package a.b listens
		// for "a.b.ibeacon.recieve".
		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction(action);
		// Own-app broadcasts only; apps targeting API 34 must say so from API 33 on.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver,receiverFilter);
		}
	}
	
	/**
	 * ビーコンの受信状態に応じたイベント処理
	 * （1）受信ビーコンリストに追加
	 * （2）新規ビーコンをリスナーへ通知
	 * 
	 * @param b ビーコンレコード
	 */
	private void addBeacon(BeaconRecord b)
	{
		// The check and the put happen under lock, the same lock removeStaleBeacons takes when it
		// deletes, so an insert and a removal cannot interleave.
		synchronized(lock){
			// When uuidList lacks the UUID, the record is stored and onBeaconFound fires;
			// otherwise only the stored record's timestamp is refreshed, which is what the expiry
			// sweep measures against.
			if (!uuidList.contains(b.getUuid())){
				
				uuidList.add(b.getUuid());
				beaconsUuid.put(b.getUuid(), b);
				//-----------------
				// Callback
				listener.onBeaconFound(b);
			} else {
				// iBeacon更新
				beaconsUuid.get(b.getUuid()).setTimestamp(b.getTimestamp());
			}
		}

		// On the first sighting a daemon Timer is made that runs removeStaleBeacons every
		// TIME_WATCH (1 s), starting after a 1 s delay.
		if(cleanupTimer == null){
			cleanupTimer = new Timer(true);
			cleanupTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// 一定時間うけとっていない場合
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							removeStaleBeacons();
						}
					});
				}
			}, TIME_WATCH, TIME_WATCH);
		}

	}
	
	/**
	 * ビーコンの検出距離をもとにリスナーへ通知する。
	 * 
	 * @param b ビーコンレコード
	 * @param rssi RSSI値
	 */
	private void dispatchBeacon(BeaconRecord b, int rssi){
		// 距離計算
		int distance = Integer.valueOf(b.getTxPower()) - rssi;
		// distance is txPower minus rssi. Example: txPower -59 and rssi -75 give 16, which with
		// the defaults (0/40/40) is above 0 and below 40, so level 2. A distance at or below
		// immediateRange gives 1, and a distance from nearRange to farRange gives 3. Anything
		// above farRange fires nothing.
		if( distance <= immediateRange) {
			listener.onBeaconProximity(b, 1);
		} else if (distance > 0 && distance < nearRange ) {
			listener.onBeaconProximity(b, 2);
		} else if (distance >= nearRange && distance <= farRange){
			listener.onBeaconProximity(b, 3);
		}
	}

	/**
	 * 一定時間受信していないビーコンを削除します
	 * Beaconコールバックの削除をコールバック
	 */
	private void removeStaleBeacons(){
		// Expired records are collected first and deleted after the loop, because removing from
		// beaconsUuid while iterating its entrySet would throw ConcurrentModificationException.
		ArrayList<BeaconRecord> expireBeacons = new ArrayList<BeaconRecord>();
		
		// 削除判定
		synchronized(lock) {
		for (Map.Entry<String, BeaconRecord> entry : beaconsUuid.entrySet()) {
			BeaconRecord b = entry.getValue();
			Calendar t1 = Calendar.getInstance();
			t1.setTimeInMillis(System.currentTimeMillis());
			// A record expires when its timestamp is more than TIME_MAX old. Last seen at 100 000
			// ms and checked at 130 001 ms gives 30 001, which expires; exactly 30 000 does not.
			// onBeaconExpired fires inside the loop, before the record is removed.
			if (t1.getTimeInMillis() - b.getTimestamp().getTime() > TIME_MAX){
				//-----
				// リストに格納
				expireBeacons.add(b);
				
				// コールバック
				listener.onBeaconExpired(b);
			}
		}
		}
		
		// リストから削除
		synchronized(lock) {
			// Each expired UUID is removed from both collections under lock so they stay
			// consistent.
			for (BeaconRecord b : expireBeacons) {
				uuidList.remove(b.getUuid());
				beaconsUuid.remove(b.getUuid());
			}
		}
		if (beaconsUuid.isEmpty() && cleanupTimer != null) {
			cleanupTimer.cancel();
			cleanupTimer = null;
		}
	}
	
	/**
	 * ビーコンコンテナに存在する場合の更新。
	 * 
	 * @param b ビーコンレコード
	 */
	private void refreshBeacon(BeaconRecord b) {
		
		// The comparison uses the record already stored in beaconsUuid, which addBeacon has put in
		// place just before this call.
		if (uuidList.contains(b.getUuid())) {
			
			 BeaconRecord existBeacon = beaconsUuid.get(b.getUuid());
			
			// iBeacon比較
			int oldT = Integer.valueOf(existBeacon.getTxPower());
			int newT = Integer.valueOf(b.getTxPower());
        	
			// The update is accepted only when the new txPower is strictly within 5 of the old
			// one. With an old value of -59, inputs -63 through -55 pass and -64 is rejected.
			if ( oldT - 5 < newT) {
        		if ( oldT + 5 > newT) {
        			//-----------------
        			// 更新
        			existBeacon.setTxPower(b.getTxPower());
        			// Callback
        			listener.onBeaconDistanceChanged(b);
        		}
        	}
		}
	}
	
	/**
	 * ビーコンスキャンを開始します
	 * @return 0 正常
	 * 			1 BLEに対応していない端末
	 * 			2 端末のBLE機能が有効になっていない
	 */
	public int startScanning(){
		
		// 端末Bluetooth LE チェック
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 1;
        }
		
		// BLE チェック
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Returns 2, before anything is bound, when the device has no adapter or Bluetooth is
		// switched off.
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return 2;
		}
		//-----------------
		// Start BeaconService
		Intent intent = new Intent(context,iBeaconService.class);
		// The action is the interface class name, and BIND_AUTO_CREATE starts the service if it is
		// not running.
		intent.setAction(BeaconServiceInterface.class.getName());
		bound = context.bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
		
		
		// 0 only means the bind was requested; sightings begin after onServiceConnected registers
		// the callback.
		return 0;
	}


	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(
				ComponentName componentName,
				IBinder iBinder){
				
				// asInterface turns the raw binder into the typed proxy used for registerCallback.
				beaconService  = BeaconServiceInterface.Stub.asInterface(iBinder);

				try {
					// A RemoteException here is swallowed, so the caller gets no signal if
					// registration fails.
					beaconService.registerCallback(serviceCallback);
				} catch (RemoteException e) {
				  // 処理なし
				}
		}
			
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			beaconService = null;
		}
	};

	/**
	 * Each call is re-posted to the main looper, so the listener and the shared collections are
	 * handled on the main thread.
	 */
	private BeaconServiceCallback.Stub serviceCallback = new BeaconServiceCallback.Stub(){
		@Override
		public void onBeaconReceived(
				String uuid, String major,
				String minor, int rssi, int txPower) {

			final BeaconRecord record =
					new BeaconRecord(
						uuid,
						major,
						minor,
						txPower);

			// ビーコン受信処理はメインスレッドで行う
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// addBeacon must run before refreshBeacon so the stored record that
					// refreshBeacon reads already exists.
					if(listener != null){
						addBeacon(record);
						refreshBeacon(record);
						dispatchBeacon(record, rssi);
					}
				}
			});
		}
	};
	
	/**
	 * Unregisters the receiver that the constructor registered and unbinds the service that
	 * startScanning bound; the activity calls it when it is done with this manager.
	 */
	public void release() {
		context.unregisterReceiver(receiver);
		if (bound) {
			context.unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Listenerを設定します。
	 * @param listener 設定リスナー
	 */
	public void setListener(BeaconListener listener) {
		// Must be set before sightings arrive; while it is null, received records are discarded.
		this.listener = listener;
	}
	
}
