/*
 * Registers a device with a remote stamp service over HTTP POST and reports the outcome to a
 * ResultListener. ensureCustomerReady runs a fixed chain: it creates and stores a random equipment
 * number, then requests a customer ID (EC1010) and, once that ID is stored, a customer number
 * (EC1020). requestRegistration later sends EC2040 with the stored customer number. Each request
 * is a NecStampLoader built in onCreateLoader from a Bundle holding "url" and "params".
 * onLoadFinished hands the JSON to handleResponse, which destroys the loader, parses by function
 * code, saves IDs to SharedPreferences and calls the listener. The cached equipment number,
 * customer ID and customer number let steps whose value is already present be skipped.
 */
package jp.gartador.deucehair.fragment.necstamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import java.net.HttpURLConnection;

import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.data.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class NecStampClient implements LoaderManager.LoaderCallbacks<String> {

    /**
     * onStatus reports the end of the customer ID and number chain; onResult reports a
     * registration together with the server's resCd.
     */
    public interface ResultListener {
        void onStatus(boolean isSuccess);
        void onResult(String resultCode, boolean isSuccess);
    }

    private ResultListener listener;
    FragmentActivity activity;
    private String serviceTag;
    private String serviceUrl;
    private String serviceId;
    private String systemType;
    private String equipmentType;
    private String equipmentNo;
    private String customerId;
    private String customerNo;
    private String customerPassword;
    private String generation;
    private String areaCode;
    private String functionCode;
    private HashMap<Integer, String> pendingParams;
    private HashMap<Integer, String> pendingResults;
    /**
     * There is one fixed loader ID per function code. initLoader with an ID that still has a
     * loader reuses that loader instead of building a new one, which is why handleResponse
     * destroys each loader once its result arrives.
     */
    private final int customerIdLoaderId;
    private final int customerNoLoaderId;
    private final int registerLoaderId;
    private int currentLoaderId;

    /**
     * Each instance performs a single POST on a background thread and yields the response body as
     * text.
     */
    private static class NecStampLoader extends AsyncTaskLoader<String> {
        private final String loaderTag;
        private final String url;
        private String params;

        public NecStampLoader(Context context, String url, String params){
            super(context);
            loaderTag = "NECStampLoader";
            this.url = url;
            this.params = params;
        }

        /**
         * Builds the response with a 1024-char buffer. The empty string is returned when the URL
         * is malformed, the request times out, or the failure happens before the response stream
         * opens. On a later IOException, any text already read is returned.
         */
        public String postRequest(){
            URL urlObj = null;
            String responseBody = "";
            StringBuilder responseBuilder = null;
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                urlObj = new URL(url);
                connection = (HttpURLConnection)urlObj.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(true);

                // The body is written only for non-empty params. getOutputStream already opens the
                // connection, so the connect call that follows has no further effect.
                if (!(params.isEmpty()) && !(params.equals(""))){
                    OutputStream os = connection.getOutputStream();
                    os.write(params.getBytes());
                    os.flush();
                    os.close();
                }

                connection.connect();

                inputStream = connection.getInputStream();
                int contentLength = connection.getContentLength();
                InputStreamReader streamReader = new InputStreamReader(inputStream);

                responseBuilder = new StringBuilder();
                // getContentLength gives -1 when the length is unknown. ensureCapacity(-1) does
                // nothing, so the builder simply grows as text arrives.
                responseBuilder.ensureCapacity(contentLength);

                char[] buffer = new char[1024];

                int readLen;

                while (true) {
                    readLen = streamReader.read(buffer);
                    // read returns -1 at end of stream, which ends the loop. Any count of 0 or
                    // more is appended.
                    if (readLen < 0) break;
                    responseBuilder.append(buffer, 0, readLen);
                }

                inputStream.close();
            }catch (SocketTimeoutException timeoutException){
                try {
                    connection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                timeoutException.printStackTrace();
                // a partial response after a timeout is discarded
                responseBuilder = null;
            } catch (MalformedURLException malformedURLException){
                malformedURLException.printStackTrace();
            } catch (IOException ioException){
                try {
                    connection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ioException.printStackTrace();
            } catch (OutOfMemoryError memoryError){
                try {
                    connection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                memoryError.printStackTrace();
                System.exit(-1);
            } finally {
                if (responseBuilder != null) {
                    responseBuilder.trimToSize();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (responseBuilder != null){
                responseBody = responseBuilder.toString();
            }
            return responseBody;
        }

        /**
         * Any exception thrown while delivering the result is logged rather than propagated to the
         * caller.
         */
        public void dispatchResult(String data) {

            try {
                super.deliverResult(data);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliverResult(String data) {
            dispatchResult(data);
        }

        @Override
        public String loadInBackground() {
            return postRequest();
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        /**
         * Every start runs the POST again, because no previous result is kept. onStopLoading
         * cancels a load that is still in flight.
         */
        @Override
        public void onStartLoading() {
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            cancelLoad();
        }
    }

    /**
     * The cast to RootActivityImpl fails with ClassCastException for any other activity type.
     * serviceUrl can be overridden by the system property "necstamp.url". The placeholder
     * serviceId is replaced at once by the configured code. Persisted IDs are loaded last, so
     * ensureCustomerReady can skip steps that already finished.
     */
    public NecStampClient(FragmentActivity activity, ResultListener listener){
        this.activity = activity;
        this.listener = listener;
        this.pendingParams = new HashMap<>();
        this.pendingResults = new HashMap<>();
        serviceTag = "NECStampService";
        serviceUrl = System.getProperty("necstamp.url", "https://stamp.pluszone.jp/app/EG1200.action");
        serviceId = "SERVICE_CODE";
        RootActivityImpl rootActivity = (RootActivityImpl)activity;
        serviceId = RootActivityImpl.appSettings.getNecCode();
        systemType = "R";
        equipmentType = "A";
        equipmentNo = "";
        customerId = "";
        customerNo = "";
        customerPassword = "1111";
        generation = "1";
        areaCode = "13";
        customerIdLoaderId = 20000;
        customerNoLoaderId = 20001;
        registerLoaderId = 20002;
        currentLoaderId = customerIdLoaderId;
        loadPreferences();
    }

    public void handleResponse(Loader<String> loader, String data) {

        // Destroying the loader first lets the next request with the same ID build a fresh loader.
        // Otherwise initLoader would hand back the old loader and redeliver its old data.
        activity.getSupportLoaderManager().destroyLoader(loader.getId());

        JSONObject jsonObj = null;
        boolean isSuccess = false;

        try{

            // An empty body from a failed request makes the constructor throw JSONException. That
            // is caught below and leads to onStatus(false).
            jsonObj = new JSONObject(data);
            String resultCode = jsonObj.getString("resCd");
            String function = jsonObj.getString("function");

            // Registration is handled before the "0000" check, so every resCd, including error
            // codes, reaches onResult.
            if (function.equals("EC2040")){
                isSuccess = parseRegisterResult(jsonObj);
                listener.onResult(resultCode,isSuccess);
                return;
            }

            if (!(resultCode.isEmpty()) && resultCode.equals("0000")) {
                if (!(function.isEmpty())){
                    if (function.equals("EC1010")){
                        isSuccess = parseCustomerId(jsonObj);
                    } else if (function.equals("EC1020")){
                        isSuccess = parseCustomerNo(jsonObj);
                    }
                }
                // Only the value belonging to this function is saved, for example custId after
                // EC1010.
                if (isSuccess){
                    saveToPreferences(function);
                }
                // After a customer ID arrives, the chain is re-entered so the customer number is
                // requested next; if the ID was not parsed, failure is reported through
                // onStatus instead.
                if (function.equals("EC1010")){
                    if (isSuccess){
                        ensureCustomerReady();
                    } else {
                        listener.onStatus(false);
                    }
                    return;
                } else if (function.equals("EC1020")){
                    listener.onStatus(isSuccess);
                    return;
                }
            }
        } catch (JSONException e) {
        }

        // This point is reached for a non-"0000" code, an unknown function or a JSON error, and
        // isSuccess is false on each of those paths. A null body shows a toast and skips the
        // listener.
        if (data == null){
            Toast.makeText(activity, "データ取得に失敗しました。", Toast.LENGTH_LONG).show();
        }else {
            listener.onStatus(isSuccess);
        }
    }


    /**
     * Returns a loader only when the bundle carries a "params" key. Any exception while reading
     * the bundle is logged and null is returned.
     */
    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        Loader<String> response = null;
        String url = null;
        String params = null;

        try {
            if (bundle != null) {
                url = bundle.getString("url");
                if (bundle.containsKey("params")) {
                    params = bundle.getString("params");
                    response = new NecStampLoader(activity.getApplicationContext(), url, params);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return response;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        handleResponse(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    /**
     * Reads from a preference file named "<userId>_<palletAppId>", so each user and app pair keeps
     * separate IDs. Missing keys come back as "", which marks that step as still to be done.
     * Always returns true.
     */
    private boolean loadPreferences(){
        boolean isSuccess = true;
        String fileName = AppConfig.getInstance().getUserId() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        equipmentNo = sharedPreferences.getString("EQUIP_NO", "");
        customerId = sharedPreferences.getString("CUSTMER_ID", "");
        customerNo = sharedPreferences.getString("CUSTMER_NO", "");

        return isSuccess;
    }

    /**
     * Writes only the key matching the function. Other function codes write nothing. apply stores
     * the value asynchronously, while the field already holds it.
     */
    private boolean saveToPreferences(String function){

        boolean isSuccess = true;
        String fileName = AppConfig.getInstance().getUserId() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (function.equals("EC1010")){
            editor.putString("CUSTMER_ID", customerId);
        }else if(function.equals("EC1020")){
            editor.putString("CUSTMER_NO", customerNo);
        }
        editor.apply();
        return isSuccess;
    }

    private boolean parseRegisterResult(JSONObject jsonObject){
        boolean isSuccess = true;

        return isSuccess;
    }

    /**
     * Succeeds only when "result" is present, non-null and an object with a non-empty custId. For
     * example, {"result":{"custId":""}} returns false and leaves customerId unchanged. A "result"
     * that is not an object makes getJSONObject throw, which handleResponse catches.
     */
    private boolean parseCustomerId(JSONObject jsonObj) throws JSONException {
        boolean isSuccess = false;
        if (!(jsonObj.isNull("result"))) {
            if (jsonObj.has("result")){
                JSONObject resultJSONObject = jsonObj.getJSONObject("result");
                if (resultJSONObject != null){
                    if (resultJSONObject.has("custId")) {
                        String resultCustomerId = resultJSONObject.getString("custId");
                        if (!(resultCustomerId.isEmpty())) {
                            customerId = resultCustomerId;
                            isSuccess = true;
                        }
                    }
                }
            }
        }
        return  isSuccess;
    }

    /**
     * Uses the same checks as parseCustomerId, applied to custNo. On success it overwrites
     * customerNo, which requestRegistration then sends.
     */
    private boolean parseCustomerNo(JSONObject jsonObj)throws JSONException {
        boolean isSuccess = false;
        if (!(jsonObj.isNull("result"))) {
            if (jsonObj.has("result")){
                JSONObject resultJSONObject = jsonObj.getJSONObject("result");
                if (resultJSONObject != null){
                    if (resultJSONObject.has("custNo")) {
                        String resultCustomerNo = resultJSONObject.getString("custNo");
                        if (!(resultCustomerNo.isEmpty())) {
                            customerNo = resultCustomerNo;
                            isSuccess = true;
                        }
                    }
                }
            }
        }
        return  isSuccess;
    }

    /**
     * Creates a random UUID only when no equipment number is cached. It is stored under EQUIP_NO,
     * so later instances load the same number instead of making a new one.
     */
    public void generateEquipmentNo(){
        String equipNo = "";
        if (equipmentNo.isEmpty() || equipmentNo.equals("")){
            equipNo = UUID.randomUUID().toString();
            equipmentNo = equipNo;
            String fileName = AppConfig.getInstance().getUserId() + "_" + AppConfig.getInstance().getPalletAppId();
            SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("EQUIP_NO", equipNo);
            editor.apply();
        }
    }

    /**
     * Returns true when an ID is already cached and nothing is sent. Returns false when a request
     * was started, so the value means "ready", not network success.
     */
    private boolean requestCustomerId(){
        boolean isSuccess = true;
        if (customerId.isEmpty() || customerId.equals("")){
            functionCode = "EC1010";
            String param = "svcCd=" + serviceId;
            param += "&sysGbn=" + systemType;
            param += "&equipTyp=" + equipmentType;
            param += "&equipNo=" + equipmentNo;
            param += "&function=" + functionCode;

            Bundle bundle = new Bundle();
            bundle.putString("url", serviceUrl);
            bundle.putString("params", param);

            activity.getSupportLoaderManager().initLoader(customerIdLoaderId, bundle, this);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Sends the customer ID obtained by EC1010 along with the fixed generation, area code and
     * password, so it depends on requestCustomerId having finished first.
     */
    private boolean requestCustomerNo(){
        boolean isSuccess = true;
        if (customerNo.isEmpty() || customerNo.equals("")){
            functionCode = "EC1020";
            String param = "svcCd=" + serviceId;
            param += "&sysGbn=" + systemType;
            param += "&equipTyp=" + equipmentType;
            param += "&equipNo=" + equipmentNo;
            param += "&custId=" + customerId;
            param += "&gen=" + generation;
            param += "&areaCd=" + areaCode;
            param += "&custPwd=" + customerPassword;
            param += "&function=" + functionCode;

            Bundle bundle = new Bundle();
            bundle.putString("url", serviceUrl);
            bundle.putString("params", param);

            activity.getSupportLoaderManager().initLoader(customerNoLoaderId, bundle, this);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * The caller's params are appended after "&" exactly as given, between custNo and function.
     * The cached customerNo is used as is, even when it is still "".
     */
    public void requestRegistration(String params){
        functionCode = "EC2040";
        String param = "svcCd=" + serviceId;
        param += "&sysGbn=" + systemType;
        param += "&equipTyp=" + equipmentType;
        param += "&equipNo=" + equipmentNo;
        param += "&custNo=" + customerNo;
        param += "&" + params;
        param += "&function=" + functionCode;

        Bundle bundle = new Bundle();
        bundle.putString("url", serviceUrl);
        bundle.putString("params", param);

        activity.getSupportLoaderManager().initLoader(registerLoaderId, bundle, this);
    }

    /**
     * Returns true only when both IDs are already cached, and in that case no onStatus call
     * follows. Otherwise it starts one request and returns false. Example with nothing cached:
     * EC1010 is sent and false is returned. The response stores custId and handleResponse calls
     * this method again. The ID step is now skipped, EC1020 is sent, and its result arrives
     * through onStatus.
     */
    public boolean ensureCustomerReady(){
        boolean isSuccess = true;

        generateEquipmentNo();
        isSuccess = requestCustomerId();
        if (isSuccess == false){
            return false;
        }
        isSuccess = requestCustomerNo();
        if (isSuccess == false){
            return false;
        }

        return isSuccess;
    }
}
