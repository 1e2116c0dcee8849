/*
 * Sends the app's API requests through the activity's LoaderManager. sendRequest turns a
 * request-type name into an endpoint on AppConfig's base URL, starts a loader under a fresh id and
 * remembers the type and the caller's params under that id. onCreateLoader builds an HttpXmlLoader
 * for form params or a UriLoader for the one upload type, adding the stored user id and password.
 * When a loader finishes, deliverResult destroys it and gives the response, with the remembered
 * type and params, to the ResponseListener, which must be set before any response arrives.
 * deliverResult also needs sendRequest to have run first, since it uses the LoaderManager that
 * sendRequest stores.
 */
package jp.gartador.deucehair.network.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;

import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.xml.HttpXmlLoader;

public class NetworkClient implements LoaderManager.LoaderCallbacks{
    private String tag="NetworkClient";

    private Context context;
    /**
     * Called for every finished request, null responses included, so it must be set before the
     * first loader completes.
     */
    private ResponseListener listener;
    /**
     * Set by each sendRequest and used by deliverResult to destroy the finished loader.
     */
    private LoaderManager loaderManager;

    /**
     * Per-instance counter: each sendRequest uses the current value as the loader id and then adds
     * one, so a client's ids run 10000, 10001, 10002 and so on.
     */
    private int requestId=10000;
    private HashMap<Integer,String> requestTypes=new HashMap<>();
    /**
     * Holds the caller's pass-through params, not the body posted to the server.
     */
    private HashMap<Integer,String> requestParams=new HashMap<>();


    public NetworkClient(Context context){
        this.context=context;
        context.getResources();
    }

    /**
     * Destroying the loader drops it and its cached data, so the same response is not handed to
     * the listener again.
     */
    public void deliverResult(Loader<String> loader, String result){
        int loder_id=loader.getId();
        loaderManager.destroyLoader(loder_id);

        // On a null result the listener gets the original type and params with a null response.
        if(result!=null) {
            String requestType=requestTypes.get(loder_id);
            String params=requestParams.get(loder_id);
            listener.onResponse(requestType,result,params);
        }else{
            listener.onResponse(requestTypes.get(loder_id),result,requestParams.get(loder_id));
        }
    }

    /**
     * postParams is the request body, or for IMAGE_REGIST a URI string; params is returned
     * untouched to the listener with the response.
     */
    public void sendRequest(String requestType,FragmentActivity activity,String postParams,String params){
        RootActivityImpl rootActivity = (RootActivityImpl) activity;
        loaderManager = activity.getSupportLoaderManager();
        context.getResources();
        String appsId = AppConfig.getInstance().getPalletAppId();
        String baseUrl = AppConfig.getInstance().getBaseUrl();
        // True sends postParams as form params; only IMAGE_REGIST clears it, which makes
        // onCreateLoader build a UriLoader.
        boolean bParams=true;
        // Types with an apps_id path segment end as base + endpoint + "apps_id/" + appsId, for
        // example base + registUrl + "apps_id/A1" when appsId is "A1".
        if(requestType.equals("USER_REGIST")){
            baseUrl=baseUrl+AppConfig.getInstance().getUserRegistUrl();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("FIRSTBOOT_REGIST")){
            baseUrl=baseUrl+AppConfig.getInstance().getFirstbootRegistUrl();
            // The caller's postParams are replaced, so the body is always "apps_id=" + appsId +
            // "&device_type=android".
            postParams= "apps_id="+appsId;
            postParams+="&device_type=android";
        }else if(requestType.equals("PUSH_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getPushNoticeUrl();
        }else if(requestType.equals("BASE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getBasisRequest();
        }else if(requestType.equals("APPS_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getAppsRequest();
            baseUrl=baseUrl+"id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("USER_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getUserRequest();
        }else if(requestType.equals("USER_CHECK_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getUserCheckRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("USER_UPDATE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getUserUpdateRequest();
        }else if(requestType.equals("USER_INVITE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getUserInviteRequest();
        }else if(requestType.equals("IMAGE_REGIST")){
            bParams=false;
            // postParams here is parsed with Uri.parse when the loader is created.
            baseUrl=baseUrl+AppConfig.getInstance().getImageRegist();
        }else if(requestType.equals("IMAGE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getImageRequest();
        }else if(requestType.equals("STAMP_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getStampRequest();
        }else if(requestType.equals("STAMP_ADD_REQUEST")) {
            baseUrl=baseUrl+AppConfig.getInstance().getStampAddRequest();
        }else if(requestType.equals("STAMP_USE_REQUEST")) {
            baseUrl=baseUrl+AppConfig.getInstance().getStampUseRequest();
        }else if(requestType.equals("STAMP_COUPON_REQUEST")) {
            baseUrl=baseUrl+AppConfig.getInstance().getStampCouponRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("RESERVE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getReserveRequest();
        }else if(requestType.equals("RESERVE_ADD_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getReserveAddRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("TIMELINE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getTimelineRequest();
        }else if(requestType.equals("TIMELINE_ADD_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getTimelineAddRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("NEWS_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getNewsRequest();
        }else if(requestType.equals("NEWS_FIRST_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getNewsFirstRequest();
        }else if(requestType.equals("NEWS_READ_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getNewsReadRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("MENU_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getMenuRequest();
            // The caller's body is replaced with only the app id.
            postParams= "apps_id="+appsId;
        }else if(requestType.equals("COUPON_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getCouponRequest();
        }else if(requestType.equals("COUPON_ADD_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getCouponAddRequest();
        }else if(requestType.equals("COUPON_USE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getCouponUseRequest();
        }else if(requestType.equals("COUPON_SCRATCH_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getCouponScratchRequest();
        }else if(requestType.equals("FAVORITE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getFavoriteRequest();
        }else if(requestType.equals("FAVORITE_REGIST_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getFavoriteRegistRequest();
        }else if(requestType.equals("FAVORITE_DELETE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getFavoriteDeleteRequest();
        }else if (requestType.equals("BEACON_REQUEST")) {
            baseUrl=baseUrl+AppConfig.getInstance().getBeaconRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("BEACON_AD_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getBeaconAdRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if (requestType.equals("BEACON_NOTICE_REQUEST")){
            baseUrl=baseUrl+AppConfig.getInstance().getBeaconNoticeRequest();
            baseUrl=baseUrl+"apps_id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("GET_SHOP")){
            // Same URL as APPS_REQUEST; the separate type name lets the listener tell the two
            // replies apart.
            baseUrl=baseUrl+AppConfig.getInstance().getAppsRequest();
            baseUrl=baseUrl+"id/";
            baseUrl=baseUrl+appsId;
        }else if(requestType.equals("QRCODE_STAMP_REQUEST")){
            baseUrl = baseUrl + AppConfig.getInstance().getQrcodeCheck();
        }else if(requestType.equals("STAMP_QUANTITY")){
            baseUrl = baseUrl + AppConfig.getInstance().getStampQuantity();
        }
        // An unmatched type leaves baseUrl as the bare base URL; a null body becomes "", so args
        // from sendRequest always carry "params" or "uri".
        if(postParams==null||postParams.isEmpty()){
            postParams="";
        }
        Bundle args = new Bundle();
        args.putString("url", baseUrl);
        if(bParams) {
            args.putString("params", postParams);
        }else{
            args.putString("uri", postParams);
        }
        // The type and params are stored under the id just used, and only afterwards is the
        // counter advanced for the next call.
        activity.getSupportLoaderManager().initLoader(requestId, args, this);
        requestTypes.put(requestId,requestType);
        requestParams.put(requestId,params);
        requestId++;
    }

    public void setListener(ResponseListener listener){
        this.listener=listener;
    }


    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        Loader<String> ret=null;
        try{
            if(args == null){
                return null;
            }
            String baseUrl = args.getString("url");
            context.getResources();
            String userId = AppConfig.getInstance().getUserId();
            String userPass = AppConfig.getInstance().getUserPass();
            String params="";
            // "uri" is present only for IMAGE_REGIST; every other request goes through
            // HttpXmlLoader.
            if(args.containsKey("uri")) {
                String uri = args.getString("uri", "");
                Uri imguri = Uri.parse(uri);
                ret = new UriLoader(context, baseUrl,imguri,userId,userPass);
            }else{
                if(args.containsKey("params")) {
                    params = args.getString("params");
                    ret = new HttpXmlLoader(context, baseUrl, params,userId,userPass);
                }else{
                    // Reached only when args carry neither key, which sendRequest never produces.
                    ret = new HttpXmlLoader(context, baseUrl, null,userId,userPass);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The result is cast to String, matching the loaders built in onCreateLoader.
        deliverResult(loader,(String) result);
    }

    /**
     * response is null when the loader produced no result; params is the value the caller passed
     * to sendRequest.
     */
    public interface ResponseListener{
        public void onResponse(String requestType,String response,String params);
    }
}
