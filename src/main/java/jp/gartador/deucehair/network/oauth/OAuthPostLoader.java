/*
 * Sends one OAuth 1.0 signed POST on the loader's background thread and hands the response body to
 * the caller as a String, or null when any caught step fails. fetchResponse builds the signature
 * base string from a sorted copy of the parameters and signs it with HMAC-SHA1 under the consumer
 * and token secrets. It then moves the parameters and the signature into the Authorization header.
 * For status updates it carries the status text in the query string instead. The loader callbacks
 * only start, cancel and deliver that one call, casting its Object result back to String.
 */
package jp.gartador.deucehair.network.oauth;

import android.content.res.Resources;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.deucehair.data.AppConfig;

public class OAuthPostLoader extends AsyncTaskLoader {
	private final String endpoint;
	private final String consumerKey;
	private final String consumerSecret;
	private final String tokenSecret;
	private final String statusText;
	/**
	 * Used both in the signature base string and as the request method; the two must agree for the
	 * server to accept the signature.
	 */
	private final String httpMethod = "POST";
	/**
	 * Must be a SortedMap because the signature joins entries in key order. fetchResponse works on
	 * a copy, to which it adds oauth_signature and from which, for status updates, it removes
	 * "status", so a load started again signs the same parameters.
	 */
	private SortedMap<String, String> params = null;
	private URL url;
	private HttpURLConnection connection;
	private StringBuilder response = null;
	private boolean statusUpdate = false;
	private Resources resources;

	/**
	 * The params map is kept by reference, not copied here; consumer key and secret are read once
	 * from AppConfig at construction.
	 */
	public OAuthPostLoader(FragmentActivity _activity, String url, SortedMap<String, String> _params, boolean _statusUpdate, String statusText, String tokenSecret){
		super(_activity.getApplicationContext());
		this.endpoint = url;
		this.params = _params;
		this.statusUpdate = _statusUpdate;
		this.resources = _activity.getResources();
		this.consumerKey = AppConfig.getInstance().getTwitterKey();
		this.consumerSecret = AppConfig.getInstance().getTwitterSecret();
		this.tokenSecret = tokenSecret;
		this.statusText = statusText;
	}
	/**
	 * Turns URLEncoder's form encoding into RFC 3986 percent-encoding, e.g. "a b*~" becomes
	 * "a+b*%7E" and then "a%20b%2A~".
	 */
	private static String urlEncode(String string_value) {
		try {
			return URLEncoder.encode(string_value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	public String fetchResponse(){
		SortedMap<String, String> params = new TreeMap<String, String>(this.params);
		this.response = null;
		String httpOAuthSignature = "";

		String ret = endpoint;

		try {
			String httpOAuthAuthorizationHeader = "";
			String param_value = "";
			// Joins entries in key order, as stored and unencoded: {a=1, b=2} gives "&a=1&b=2",
			// then "a=1&b=2" below; params must hold at least one entry for substring(1) to
			// succeed.
			for( Map.Entry<String, String> param_element : params.entrySet() ){
				param_value += "&"+param_element.getKey()+"="+param_element.getValue();
			}
			param_value = param_value.substring(1);	// 先頭の&文字を落とす。
			// Base string is METHOD&encoded-URL&encoded-parameter-string, so each '&' and '='
			// inside the parameters appears as %26 and %3D.
			String URLString = this.httpMethod + "&" + urlEncode(endpoint) + "&" + urlEncode(param_value);
			// Key is both secrets, each encoded, joined with '&'.
			String signatureKey = urlEncode(consumerSecret) + "&" + urlEncode(tokenSecret);
			SecretKeySpec signingKey = new SecretKeySpec(signatureKey.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance(signingKey.getAlgorithm());
			mac.init(signingKey);
			byte[] rawHMAC = mac.doFinal(URLString.getBytes());
			// NO_WRAP leaves out the line break that would otherwise end the header value.
			httpOAuthSignature = Base64.encodeToString(rawHMAC, Base64.NO_WRAP);
			params.put("oauth_signature", httpOAuthSignature);
			// status was signed above but leaves the header because it travels in the query string
			// below.
			if(statusUpdate){
				params.remove("status");
			}
			for( Map.Entry<String, String> param_element : params.entrySet() ){
				httpOAuthAuthorizationHeader += ", "+param_element.getKey()+"=\""+urlEncode(param_element.getValue())+"\"";
			}
			// Drops the leading ", ", giving OAuth k1="v1", k2="v2" in key order.
			httpOAuthAuthorizationHeader = "OAuth " + httpOAuthAuthorizationHeader.substring(2);
			if(statusUpdate){
				ret += "?status="+urlEncode(statusText);
			}
			url = new URL(ret);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(httpMethod);
			connection.setRequestProperty("Authorization", httpOAuthAuthorizationHeader);
			connection.connect();
			int ohanya;
			char[] buffer = new char[1024];
			// A status of 400 or above makes getInputStream throw IOException, so response stays
			// null and the method returns null.
			InputStreamReader in = new InputStreamReader(connection.getInputStream());
			this.response = new StringBuilder();
			// read returns -1 at end of stream; each pass appends only the chars it filled.
			while((ohanya = in.read(buffer)) >= 0){
				this.response.append(buffer, 0, ohanya);
			}
		} catch (NoSuchAlgorithmException ex) {
		} catch (InvalidKeyException e) {
		} catch (MalformedURLException ex) {
		} catch (IOException e) {
			// The response code is read only to settle the connection. Its value is dropped, and
			// response holds only what this run read.
			if (connection != null) {
				try {
					connection.getResponseCode();
				} catch (IOException ex) {
				}
			}
		}
		if(this.response == null){
			return null;
		}else{
			return this.response.toString();
		}
	}

    public void deliverString(String data) {
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
    }

    @Override
    public void deliverResult(Object data) {
        deliverString((String)data);
    }

    /**
     * Every start forces a fresh request; no earlier result is cached or delivered again.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public Object loadInBackground() {
        return this.fetchResponse();
    }
}
