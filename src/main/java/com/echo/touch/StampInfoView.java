/*
 * Touch-stamp view whose onSubmit builds a request and passes the reply to the onResult hook. The
 * request holds the pending params, this device's settings and location, the network values kept
 * in StampConfig, the event log and any extra pairs the caller has set. StampConfig.request sends
 * the list, and its return value goes straight to onResult; params is cleared afterwards.
 * Subclasses change the reply handling by overriding onResult, since onSubmit is final.
 */
package com.echo.touch;

import android.content.Context;
import android.location.LocationManager;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StampInfoView extends TouchStampView {

	private Context context;
	private ArrayList<NameValuePair> appendData = null;
	
	public StampInfoView(Context context) {
		super(context);
		init(context);
	}
	
	public StampInfoView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}
	
	public StampInfoView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		init(context);
	}
	
	/**
	 * In the layout editor this returns early, so context stays null there.
	 */
	public void init(Context context) {
		if (isInEditMode()) {
			return;
		}
		this.context = context;
	}


	@Override
	protected final void onSubmit() {

		ArrayList<NameValuePair> request = new ArrayList<NameValuePair>();
		// Pairs queued in the inherited params come first, then the fixed fields, the location
		// fields and the network fields; appended data goes last.
		request.addAll(params);
		request.add(new BasicNameValuePair("equipNo", StampConfig.getInstance(getContext()).getEquipNo()));
		request.add(new BasicNameValuePair("svcCd", StampConfig.svcCode));
		request.add(new BasicNameValuePair("equipTyp", "SA"));
		
		// 위치정보 - [Start]
		double lat = 0.0;
		double lon = 0.0;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// If neither the GPS nor the network provider is enabled, both coordinates are sent as
		// "0.0".
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			lat = StampConfig.getInstance(getContext()).getLatitude();
			lon = StampConfig.getInstance(getContext()).getLongitude();
		} 
		request.add(new BasicNameValuePair("curLati", String.valueOf(lat)));
		request.add(new BasicNameValuePair("curLongti", String.valueOf(lon)));
		// 위치정보 - [End]

		request.add(new BasicNameValuePair("netTyp", StampConfig.netType));
		request.add(new BasicNameValuePair("mcc", StampConfig.mcc));
		request.add(new BasicNameValuePair("mnc", StampConfig.mnc));
		request.add(new BasicNameValuePair("lac", StampConfig.lac));
		request.add(new BasicNameValuePair("cellId", StampConfig.cellId));
		request.add(new BasicNameValuePair("basestationId", StampConfig.baseStationId));
		request.add(new BasicNameValuePair("cdmaLati", StampConfig.cdmaLati));
		request.add(new BasicNameValuePair("cdmaLongti", StampConfig.cdmaLongti));
		
		request.add(new BasicNameValuePair("equipTyp", "SA"));
		request.add(new BasicNameValuePair("cl", eventLog));
		
		if (appendData != null) {
			request.addAll(appendData);
		}
		
		// The reply is passed to onResult before params is cleared, so onResult can still read the
		// pairs that were just sent.
		ArrayList<NameValuePair> result = StampConfig.getInstance(getContext()).request(request);
		onResult(result);
		if ((params != null) && (!params.isEmpty())) {
			params.clear();
		}

	}

	/**
	 * Empty hook that receives the list returned by StampConfig.request; subclasses override it to
	 * use the reply.
	 */
	public void onResult(ArrayList<NameValuePair> result) {
	}

	/**
	 * The list is kept by reference and added on every later onSubmit until it is replaced; null
	 * means nothing extra is sent.
	 */
	public void setAppendData(ArrayList<NameValuePair> appendData) {
		this.appendData = appendData;
	}
	
}
