/*
 * Runs the Twitter OAuth 1.0 flow and posts a status. Each step is a loader request whose reply
 * comes back through onLoadFinished. startLogin gets a request token and gives the caller an
 * authorize URL. After setVerifier, requestAccessToken gets the access token, stores it encrypted
 * and Base64-encoded in private shared preferences, and then calls sendMessage. requestType is
 * shared state: each request sets it before starting the loader, and handleResponse reads it to
 * choose how to parse the reply, so requests must not overlap. onCreateLoader builds the sorted
 * OAuth parameters and passes them with the token secret to OAuthPostLoader.
 */
package jp.gartador.deucehair.network.oauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.common.method.CryptoHelper;

public class TwitterSender implements LoaderManager.LoaderCallbacks<String> {

    private String logTag = "PalletTwitterSender";
    /**
     * Starts at 100000, and onCreateLoader increments it each time it builds a loader.
     */
    private int loaderId = 100000;

    private TwitterCallback callback = null;
    private String consumerKey = "";
    private String consumerSecret = "";
    private String oauthToken = "";
    private String tokenSecret = "";
    private String verifier = "";
    private String message = "";

    /**
     * Twitter's API and web addresses; a run against a local stand-in sets -Dtwitter.api and
     * -Dtwitter.web to its address.
     */
    static String apiBase = System.getProperty("twitter.api", "https://api.twitter.com/");
    static String webBase = System.getProperty("twitter.web", "https://twitter.com/");

    private FragmentActivity activity;
    private Resources resources;
    /**
     * Holds "LOGIN", "GET_TOKEN" or "SEND_MESSAGE". It is set by startLogin, requestAccessToken
     * and sendMessage.
     */
    private String requestType;

    public TwitterSender(FragmentActivity activity, String message){
        this.activity = activity;
        this.resources = activity.getResources();
        this.message = message;
    }

    /**
     * The title depends on isError. Pressing OK notifies callback.onTokenSaved for both success
     * and error dialogs, if a callback is set.
     */
    private void showResultDialog(String message, boolean isError){

        String title = "";
        if(!isError) {
            if(activity == null) {
                title = "確認";
            }
            else{
                title = activity.getResources().getString(R.string.dialog_confirm_title);
            }
        }
        else {
            if(activity == null) {
                title = "エラー";
            }
            else{
                title = activity.getResources().getString(R.string.dialog_error_title);
            }
        }
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(callback != null) {
                        callback.onTokenSaved();
                    }
                }
            }).show();
    }

    /**
     * onAuthorizeUrl is called after the request token arrives, onFailure after a null response,
     * and onTokenSaved when a result dialog is dismissed.
     */
    public interface TwitterCallback{
        public void onAuthorizeUrl(String authUrl);
        public void onFailure();
        public void onTokenSaved();
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is only
     * rethrown unchecked. Spaces become "%20" (RFC 3986, as OAuth signs them), so "a b" encodes
     * to "a%20b".
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Whole seconds since the epoch, as used for oauth_timestamp.
     */
    private static int currentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public void startLogin() {
        requestType = "LOGIN";
        consumerKey = AppConfig.getInstance().getTwitterKey();
        consumerSecret = AppConfig.getInstance().getTwitterSecret();

        // The old token and secret are cleared so the request-token call carries consumer
        // credentials only.
        oauthToken = ""; tokenSecret = "";
        Bundle bundle = new Bundle();
        bundle.putString("url", apiBase + "oauth/request_token");
        bundle.putString("REQUEST", requestType);
        activity.getSupportLoaderManager().initLoader(loaderId, bundle, this);

    }

    public void handleResponse(Loader<String> loader, String strValue){
        activity.getSupportLoaderManager().destroyLoader(loader.getId());
        // callback is dereferenced here and below without a check, so setCallback must be called
        // before any request completes.
        if (strValue==null){
            System.out.println("arg1 null");
            showResultDialog(activity.getResources().getString(R.string.twitter_share_error), true);
            callback.onFailure();
            return;
        }
        if(requestType.equals("LOGIN")){
            // The token must be the first pair and the secret the second. For example,
            // "oauth_token=abc&oauth_token_secret=def" gives token "abc" and secret "def". A reply
            // with fewer pairs, or a pair without "=", throws ArrayIndexOutOfBoundsException.
            String[] result = strValue.split("&");
            oauthToken = result[0].split("=")[1];
            tokenSecret = result[1].split("=")[1];
            String authUrl = webBase + "oauth/authorize?oauth_token=" + result[0].split("=")[1];
            callback.onAuthorizeUrl(authUrl);
        }
        else if(requestType.equals("GET_TOKEN")){
            System.out.println("GET_TOKEN");
            String[] result = strValue.split("&");
            oauthToken = result[0].split("=")[1];
            tokenSecret = result[1].split("=")[1];

            // sendMessage builds the same preferences name to read the values back.
            String prefsName = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
            SharedPreferences preferences = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            new CryptoHelper(activity);
            // Each value is encrypted with CryptoHelper, and the resulting string's bytes are then
            // Base64-encoded. sendMessage undoes this in reverse order: Base64 decode, then
            // decrypt.
            String validOauthToken = CryptoHelper.encrypt(activity, oauthToken);
            new CryptoHelper(activity);
            String validTokenSecret = CryptoHelper.encrypt(activity, tokenSecret);
            String encryptedBase64String = Base64.encodeToString(validOauthToken.getBytes(), Base64.DEFAULT);
            String encryptedBase64String2 = Base64.encodeToString(validTokenSecret.getBytes(), Base64.DEFAULT);

            editor.putString("OAUTH_TOKEN", encryptedBase64String);
            editor.putString("OAUTH_TOKEN_SECRET", encryptedBase64String2);
            editor.apply();

            // Saving the access token chains straight into posting the pending message.
            sendMessage();
        }
        else if(requestType.equals("SEND_MESSAGE")){
            showResultDialog(activity.getResources().getString(R.string.sns_share_success), false);
        }
    }


    @Override
    public void onLoadFinished(Loader<String> loader, String data){
        handleResponse(loader, data);
    }


    @Override
    public void onLoaderReset(Loader<String> loader){
    }

    /**
     * Must be called before requestAccessToken, because onCreateLoader reads verifier while
     * building the GET_TOKEN parameters.
     */
    public void setVerifier(String code) {
        this.verifier = code;
    }


    public void setCallback(TwitterCallback cb) {
        callback = cb;
    }

    public void requestAccessToken() {
        //アクセストークン取得

        System.out.println("GET_TOKEN_REQUEST");
        requestType = "GET_TOKEN";
        Bundle bundle = new Bundle();
        bundle.putString("url", apiBase + "oauth/access_token");
        bundle.putString("REQUEST", requestType);
        activity.getSupportLoaderManager().initLoader(loaderId, bundle, this);

    }

    public void sendMessage() {
        //メッセージ送信
        requestType = "SEND_MESSAGE";

        // The consumer credentials are reloaded from AppConfig, so sendMessage also works when
        // called without the earlier login steps.
        consumerKey = AppConfig.getInstance().getTwitterKey();
        consumerSecret = AppConfig.getInstance().getTwitterSecret();

        String prefsName = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences preferences =activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        String encryptedToken = preferences.getString("OAUTH_TOKEN", null);
        // When no token is stored, oauthToken keeps whatever value it already had.
        if (encryptedToken != null && encryptedToken.length()>0)
        {
            byte[] output3 = Base64.decode(encryptedToken, Base64.DEFAULT);
            String encryptedWithBase64Encoded3 = new String(output3);
            new CryptoHelper(activity);
            oauthToken = CryptoHelper.decrypt( activity,encryptedWithBase64Encoded3);
            if (oauthToken == null) {
                oauthToken = "";
            }
        }

        encryptedToken = preferences.getString("OAUTH_TOKEN_SECRET", null);
        if (encryptedToken != null && encryptedToken.length()>0)
        {
            byte[] output3 = Base64.decode(encryptedToken, Base64.DEFAULT);
            String encryptedWithBase64Encoded3 = new String(output3);
            new CryptoHelper(activity);
            tokenSecret = CryptoHelper.decrypt( activity,encryptedWithBase64Encoded3);
            if (tokenSecret == null) {
                tokenSecret = "";
            }
        }
        else
        {
            // When no secret is stored, oauthToken is cleared and tokenSecret keeps its current
            // value.
            oauthToken = "";
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", apiBase + "1.1/statuses/update.json");
        bundle.putString("REQUEST", requestType);
        activity.getSupportLoaderManager().initLoader(loaderId, bundle, this);

    }

    @Override
    public Loader<String> onCreateLoader(int loadId, Bundle bundle) {
        // With a null bundle no loader is created and null is returned.
        if (bundle != null) {
            loaderId++;
            String url = bundle.getString("url");
            String request = bundle.getString("REQUEST");
            // A TreeMap keeps the keys in ascending order, the order in which they are iterated
            // when OAuthPostLoader reads them.
            SortedMap<String, String> params = new TreeMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            params.put("oauth_signature_method", "HMAC-SHA1");
            params.put("oauth_timestamp",String.valueOf(currentTimestamp()));
            // The nonce is the decimal text of a random double, and the timestamp is in seconds.
            params.put("oauth_nonce", String.valueOf(Math.random()));
            params.put("oauth_version", "1.0");

            // oauth_token is sent for every step except LOGIN, and oauth_verifier only for
            // GET_TOKEN.
            if(!request.equals("LOGIN")){
                params.put("oauth_token", oauthToken);
            }else{
                // PIN flow: the authorize page shows a verifier instead of redirecting.
                params.put("oauth_callback", "oob");
            }

            if(request.equals("GET_TOKEN")){
                params.put("oauth_verifier", verifier);
            }

            boolean isMsg = false;
            if(request.equals("SEND_MESSAGE")){
                // Only SEND_MESSAGE adds a status parameter, URL-encoded here. The raw message and
                // isMsg are also passed to the loader.
                params.put("status", urlEncode(message));
                isMsg = true;
            }

            // tokenSecret is empty during LOGIN because startLogin cleared it. Later steps pass
            // the secret from the previous reply or from preferences.
            return (new OAuthPostLoader(activity, url, params, isMsg, message, tokenSecret));
        }
        return null;
    }
}
