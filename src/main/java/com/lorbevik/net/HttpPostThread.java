/*
 * A one-shot thread that POSTs params as a UTF-8 form to url and reports the outcome to handler as
 * a Message. It builds its own GuardedHttpClient for the single request and shuts it down in
 * finally, whatever the outcome. A 200 response must hold a JSON object: the body is decoded with
 * the response's charset, parsed, and given an extra "url" key so the receiver can tell requests
 * apart. Any thrown exception, including a body that is not JSON, is reported as -1.
 */
package com.lorbevik.net;

import android.os.Handler;
import android.os.Message;

import com.echo.touch.DebugLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpPostThread extends Thread {
	
	private final String url;
	private final ArrayList<NameValuePair> params;
	private final Handler handler;
	
	public HttpPostThread(String url, ArrayList<NameValuePair> params, Handler handler) {
		super();
		this.url = url;
		this.params = params;
		this.handler = handler;
	}

	/**
	 * Reads the charset parameter of the first Content-Type element, e.g. "text/html;
	 * charset=EUC-KR" gives "EUC-KR"; when there are no elements or no charset, it falls back to
	 * "UTF-8".
	 */
	private static String getCharset(HttpEntity entity) {
		HeaderElement values[] = entity.getContentType().getElements();
		if (values != null && values.length > 0) {
			NameValuePair param = values[0].getParameterByName("charset");
			if (param != null) {
				return param.getValue();
			}
		}

		return "UTF-8";
	}
	
	@Override
	public void run() {
		GuardedHttpClient client = null;
		try {
			HttpPost postRequest = new HttpPost(url);
			postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			client = GuardedHttpClient.create("SmartCode (Android)");
			HttpParams httpParams = client.getParams();
			// These override the 20 s timeouts set in create, because getParams returns the
			// client's live params: 10 s to connect, 10 s to wait for data and 10 s to get a
			// pooled connection.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10*1000);
			HttpConnectionParams.setSoTimeout(httpParams, 10*1000);
			ConnManagerParams.setTimeout(httpParams, 10*1000);
			HttpResponse response = client.execute(postRequest);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				entity.writeTo(content);
				content.flush();

				DebugLog.log("HTTP response :  " + content.toString(getCharset(entity)));
				DebugLog.log("FOR : " + url + ":" + params.toString());
				String responseBody = content.toString(getCharset(entity));
				JSONObject json = new JSONObject(responseBody);
				// Adding "url" overwrites any "url" key the server sent.
				json.put("url", url);
				content.close();

				// 1: success
				Message msg = Message.obtain(handler, 1);
				msg.obj = json;
				msg.sendToTarget();
				
			} else {

				DebugLog.log("HTTP returned :  " + response.getStatusLine().getStatusCode() + "\nFOR : " + url + ":" + params.toString());	
				// -2: HTTP status other than 200
				Message msg = Message.obtain(handler, -2);
				msg.arg1 = response.getStatusLine().getStatusCode();
				msg.sendToTarget();
			}
		} catch (Exception e) {
			DebugLog.log("NetworkThread", "Error accessing book search", e);
			// -1: request failed
	        Message msg = Message.obtain(handler, -1);
	        msg.obj = e;
	        msg.sendToTarget();
			
		} finally {
			// Runs after success and failure alike; client stays null only if the request could
			// not be built, e.g. when url is not a valid URI.
			if (client != null){
				client.shutdown();
			}
		}
	}
	
}
