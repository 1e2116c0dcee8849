// Stand-in for the touch-stamp SDK's core (com.echo.touch.StampConfig), which no registry serves:
// written from its callers (TouchStampView, StampInfoView, StampDialog, CellLocationListener,
// StampFragment). init() authorises the SDK key at the SDK server (HttpPostThread, JSON reply),
// record() reports each stamp attempt there, request() form-encodes the stamp pairs for the stamp
// server. The SDK server's URL is the setting "stampsdk.url" (system property); its default is the
// local server in stubs/server.
package com.echo.touch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ImageView;

import com.lorbevik.net.HttpPostThread;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StampConfig {
	/** Pointer slots of one stamp (the stamp has five feet). */
	public static final int POINTER_SLOTS = 5;
	/** Milliseconds between two non-move events that count as a new pointer state. */
	public static final int MIN_GAP = 30;

	public static String serverUrl = System.getProperty("stampsdk.url", "http://127.0.0.1:18765/stampsdk/");

	public static boolean enabled = false;
	private static boolean fullMode = false;
	private static boolean debug = false;
	private static float xdpiOverride = 0;
	private static float ydpiOverride = 0;

	public static String svcCode = "";
	public static String netType = "";
	public static String mcc = "";
	public static String mnc = "";
	public static String lac = "";
	public static String cellId = "";
	public static String baseStationId = "";
	public static String cdmaLati = "";
	public static String cdmaLongti = "";

	private static StampConfig instance;
	private static InitListener pendingListener;
	private static PhoneStateListener cellListener;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Context context;

	public interface InitListener {
		void onSuccess(String code, String message);
		void onFailure(String code, String message);
	}

	public static synchronized StampConfig getInstance() {
		if (instance == null) {
			instance = new StampConfig();
		}
		return instance;
	}

	public static synchronized StampConfig getInstance(Context context) {
		StampConfig config = getInstance();
		if (config.context == null && context != null) {
			config.context = context.getApplicationContext();
			readNetwork(config.context);
		}
		return config;
	}

	/**
	 * Authorises sdkKey at the SDK server; the listener hears onSuccess or onFailure once, on the
	 * main thread, or onFailure("E998") when no answer came within timeoutMs.
	 */
	public static void init(Activity activity, String sdkKey, boolean trackCell, boolean debugMode,
			final InitListener listener, long timeoutMs) {
		final StampConfig config = getInstance(activity);
		debug = debugMode;
		pendingListener = listener;
		if (trackCell && cellListener == null) {
			cellListener = new CellLocationListener();
			try {
				((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			} catch (Exception e) {
				cellListener = null;
			}
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sdkKey", sdkKey == null ? "" : sdkKey));
		params.add(new BasicNameValuePair("equipNo", config.getEquipNo()));
		params.add(new BasicNameValuePair("pkg", activity.getPackageName()));
		params.add(new BasicNameValuePair("modlNm", Build.MODEL));
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (pendingListener != listener) {
					return;
				}
				pendingListener = null;
				if (msg.what == 1) {
					JSONObject json = (JSONObject) msg.obj;
					String code = json.optString("resCd");
					if ("0000".equals(code)) {
						svcCode = json.optString("svcCd", svcCode);
						fullMode = json.optBoolean("fullMode", true);
						xdpiOverride = (float) json.optDouble("xdpi", 0);
						ydpiOverride = (float) json.optDouble("ydpi", 0);
						enabled = true;
						listener.onSuccess(code, json.optString("message"));
					} else {
						listener.onFailure(code, json.optString("message"));
					}
				} else if (msg.what == -2) {
					listener.onFailure("E" + msg.arg1, "HTTP " + msg.arg1);
				} else {
					listener.onFailure("E999", String.valueOf(msg.obj));
				}
			}
		};
		mainHandler.postDelayed(new Runnable() {
			public void run() {
				if (pendingListener == listener) {
					pendingListener = null;
					listener.onFailure("E998", "timeout");
				}
			}
		}, timeoutMs);
		new HttpPostThread(serverUrl + "auth", params, handler).start();
	}

	/** Stops a pending init (its answer is dropped), the cell tracking, and disables stamping. */
	public static void shutdown() {
		pendingListener = null;
		enabled = false;
		if (cellListener != null && instance != null && instance.context != null) {
			((TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(cellListener, PhoneStateListener.LISTEN_NONE);
		}
		cellListener = null;
	}

	public static int getMinPointers() {
		return 2;
	}

	public static int getCenterCount() {
		return 3;
	}

	public static int getStampLimit() {
		return 2;
	}

	public static float getXdpiOverride() {
		return xdpiOverride;
	}

	public static float getYdpiOverride() {
		return ydpiOverride;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isFullMode() {
		return fullMode;
	}

	public static boolean isPointerActive(int index) {
		return index >= 0 && index < POINTER_SLOTS;
	}

	public static void setCellLocation(CellLocation location) {
		if (location instanceof GsmCellLocation) {
			lac = String.valueOf(((GsmCellLocation) location).getLac());
			cellId = String.valueOf(((GsmCellLocation) location).getCid());
		} else if (location instanceof CdmaCellLocation) {
			CdmaCellLocation cdma = (CdmaCellLocation) location;
			baseStationId = String.valueOf(cdma.getBaseStationId());
			cdmaLati = String.valueOf(cdma.getBaseStationLatitude());
			cdmaLongti = String.valueOf(cdma.getBaseStationLongitude());
		}
	}

	/** Shows the drawable named name of package pkg in img (stamp_motion01..05). */
	public static void loadImage(String pkg, ImageView img, String name) {
		int id = img.getResources().getIdentifier(name, "drawable", pkg);
		if (id != 0) {
			img.setImageResource(id);
		}
	}

	private static void readNetwork(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getNetworkOperator();
			if (operator != null && operator.length() >= 5) {
				mcc = operator.substring(0, 3);
				mnc = operator.substring(3);
			}
			netType = String.valueOf(tm.getNetworkType());
		} catch (Exception e) {
			DebugLog.log("echosdk", "no telephony data", e);
		}
	}

	public String getMessage(String code) {
		if ("S001".equals(code)) return "The stamp was not recognised. Please press it again.";
		if ("S002".equals(code)) return "Please wait a moment before stamping again.";
		if ("S003".equals(code)) return "No network connection.";
		if ("B001".equals(code)) return "The stamp service is not initialised.";
		if ("B002".equals(code)) return "The stamp service is disabled.";
		return code;
	}

	/** Reports one stamp attempt (kind "1" accepted, "2" rejected by the geometry check). */
	public void record(Context context, int pointerCount, boolean single, String kind) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("svcCd", svcCode));
		params.add(new BasicNameValuePair("equipNo", getInstance(context).getEquipNo()));
		params.add(new BasicNameValuePair("count", String.valueOf(pointerCount)));
		params.add(new BasicNameValuePair("single", String.valueOf(single)));
		params.add(new BasicNameValuePair("kind", kind));
		new HttpPostThread(serverUrl + "record", params, new Handler(Looper.getMainLooper())).start();
		if (debug) {
			DebugLog.log("echosdk", "record " + kind + " count " + pointerCount);
		}
	}

	public String getEquipNo() {
		if (context == null) {
			return "";
		}
		SharedPreferences prefs = context.getSharedPreferences("echo_touch", Context.MODE_PRIVATE);
		String equipNo = prefs.getString("equipNo", "");
		if (equipNo.length() == 0) {
			equipNo = UUID.randomUUID().toString();
			prefs.edit().putString("equipNo", equipNo).apply();
		}
		return equipNo;
	}

	public double getLatitude() {
		Location location = lastLocation();
		return location == null ? 0.0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = lastLocation();
		return location == null ? 0.0 : location.getLongitude();
	}

	private Location lastLocation() {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return null;
		}
	}

	/** The stamp pairs as the stamp server takes them: names and values form-encoded (UTF-8). */
	public ArrayList<NameValuePair> request(ArrayList<NameValuePair> params) {
		ArrayList<NameValuePair> result = new ArrayList<NameValuePair>();
		try {
			for (NameValuePair pair : params) {
				String value = pair.getValue() == null ? "" : pair.getValue();
				result.add(new BasicNameValuePair(URLEncoder.encode(pair.getName(), "UTF-8"), URLEncoder.encode(value, "UTF-8")));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
