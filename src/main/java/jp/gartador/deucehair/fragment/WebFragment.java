/*
 * Hosts a WebView page inside the root activity and decides per URL whether to send client
 * credential headers, append a zero-padded member id, or carry cookies over per host through
 * shared preferences. onCreate reads the target URL from the arguments. onCreateView inflates the
 * layout and starts a thread whose run waits briefly, then on the main thread configures the
 * WebView, wires the back, forward, open-externally and reload buttons, and loads the page. The
 * client built in the constructor stores cookies as loads progress, enables the history buttons,
 * and hands non-web schemes to other apps, while file picks return through onUploadResult or
 * onFilePathResult.
 */
package jp.gartador.deucehair.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppendUrlLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the delayed view setup in run can execute on the thread started from
 * onCreateView.
 */
public class WebFragment extends LoggingFragment
    implements Runnable
{

    public WebFragment()
    {
        // The client is built before any view exists, but its callbacks reach webFrame and
        // getActivity, so it only works once setupWebView has attached it to the inflated layout.
        webViewClient = new WebViewClient() {
        	// Holds the cookie string just read for a URL; each load callback overwrites it and
        	// uses it right away.
        	private String lastCookie = null;
        	
            // Called for every resource the page requests, so each host touched gets its current
            // cookie string stored under its host name, once loadPage has cleared
            // cookieSyncSkipped.
            public void onLoadResource(WebView webview, String s)
            {
            	if(!cookieSyncSkipped) {
            		// 現在のクッキーを保存
            		lastCookie = CookieManager.getInstance().getCookie(s);
            		try {
            			saveCookie(s, lastCookie);
            		} catch (MalformedURLException e) {
            			e.printStackTrace();
            		}
            	}
            }
            public void onPageFinished(WebView webview, String s)
            {
            	if(!cookieSyncSkipped) {
            		// 保存したクッキーで上書き
            		lastCookie = CookieManager.getInstance().getCookie(s);
            		// Writes the cookie back with an expiry attribute added to each pair and then
            		// stores it, so cookies read here are kept as persistent entries keyed by
            		// host.
            		setCookies(s, lastCookie);
            		try {
            			saveCookie(s, lastCookie);
            		} catch (MalformedURLException e) {
            			e.printStackTrace();
            		}
            	}
            	
                // Each finished page re-reads the history, and the enabled state set here selects
                // the normal or disabled image given to the buttons in setupWebView.
                if(webview.canGoBack()){
                    ((ImageButton)webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
                }else{
                    ((ImageButton)webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
                }
                if(webview.canGoForward()){
                    ((ImageButton)webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
                }else{
                    ((ImageButton)webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
                }
            }
            public void onPageStarted(WebView webview, String s, Bitmap bitmap)
            {
            }
            // Shows a fixed long toast for each reported load error and leaves the page to the
            // WebView.
            public void onReceivedError(WebView webview, int i, String s, String s1)
            {
                Toast.makeText(getActivity(), "\u901A\u4FE1\u30A8\u30E9\u30FC", Toast.LENGTH_LONG).show();
            }
            // The load waits until the user answers: continuing calls proceed, while cancelling
            // calls cancel and reports "page_back" to the activity's warning log.
            public void onReceivedSslError(WebView webview, final SslErrorHandler sslerrorhandler, SslError sslerror)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_security_title);
                builder.setMessage(R.string.dialog_security_warning_message);
                builder.setPositiveButton(R.string.dialog_security_continue_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                sslerrorhandler.proceed();
                            }
                        });
                builder.setNegativeButton(R.string.dialog_security_cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                sslerrorhandler.cancel();
                                activity.logWarning(tag, "page_back", null);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // Web URLs return false so the WebView loads them itself; every other scheme is handed
            // to another app and true is returned, which keeps it out of the WebView.
            public boolean shouldOverrideUrlLoading(WebView webview, String s)
            {
                if(s.startsWith("http:") || s.startsWith("https:")) {
                    return false;
                }else {
                    // An intent: URL goes to the app whose package name is checked here when it is
                    // installed, and otherwise to that package's store details page.
                    if(s.startsWith("intent:")) {
                        // LINEアプリをOSに通知（インストールされていなければ、市場を表示）
                        if (isPackageInstalled("jp.naver.line.android")) {
                        	try {
                        		// A parse failure (URISyntaxException) or a missing handler
                        		// (ActivityNotFoundException) is only printed, and the current
                        		// page stays in place.
                        		Intent intent = Intent.parseUri(s, Intent.URI_INTENT_SCHEME);
                        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        		// Clearing the explicit component and selector and adding the
                        		// browsable category limits matching to activities that accept
                        		// browser links, rather than whatever target the page wrote into
                        		// the URL.
                        		intent.setComponent(null);
                        		intent.setSelector(null);
                        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        		try {
                        			getActivity().startActivity(intent);
                        		} catch (ActivityNotFoundException e) {
                        			e.printStackTrace();
                        		}
                        	} catch (URISyntaxException e) {
                        		e.printStackTrace();
                        	}
                        } else {
                        	try {
                        		// The market scheme needs a store app; when none handles it,
                        		// ActivityNotFoundException leads to the same details page over
                        		// the web.
                        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                        		startActivity(intent);
                        	} catch (ActivityNotFoundException e) {
                        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")); 
                        		startActivity(intent);
                        	}
                        }
                    }else {
                        // Any other scheme, for example tel: or mailto:, becomes a plain VIEW
                        // intent; parse and launch failures are swallowed without any message.
                        try{
                            Uri uri = Uri.parse(s);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            webview.getContext().startActivity(intent);
                        }catch (Exception e) {
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Needs rootLayout and resources from onCreateView and must run on the main thread, which is
     * why run posts it to the main looper.
     */
    private void setupWebView(){
    	webFrame = (LinearLayout)rootLayout.findViewById(R.id.web_frame);
        webView = (WebView)webFrame.findViewById(R.id.webView1);
        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            // A page's file input asks the activity for the picker ("open_file"); the picked URI
            // comes back through onUploadResult.
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Marks that a file request is open and keeps an adapter, so a single picked URI
                // can be handed back in the array form this callback expects.
                accessEnabled = true;
                uploadCallback = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        // A null URI is passed on as null, which tells the WebView the pick was
                        // cancelled; any other URI is wrapped in a one-element array.
                        callback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                    }
                };
                logger.logWarning(tag, "open_file", null);
                // Returning true claims the request, so the page's file input stays pending until
                // onUploadResult answers it.
                return true;
            }
        });
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        //ハードウェアアクセラレータを無効化
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //パレットアプリを識別するUserAgent文字列の設定
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " PalletApp");
        //ズームを有効化し、内部の mBuiltInZoomControls をリフレクションで無効化
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        try {
            Field mBuiltInZoomControls = webView.getSettings().getClass()
                    .getDeclaredField("mBuiltInZoomControls");
            mBuiltInZoomControls.setAccessible(true);
            // If this settings class has no such field, getDeclaredField throws, the error is
            // printed, and built-in zoom stays as set above.
            mBuiltInZoomControls.set(webView.getSettings(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The page loads only after the client and settings above are in place, so the first
        // request already carries the changed user agent and triggers the cookie callbacks.
        if(url != null && !url.equals("")){
            loadPage();
        }
        webView.setScrollContainer(true);

	    // 戻るボタンに 有効・無効状態のドロワブルを設定
	    ImageButton btnBack = ((ImageButton) webFrame.findViewById(R.id.imageButton1));
	    Drawable normalImage_bck = resources.getDrawable(R.drawable.homepage_controll_back);
	    Drawable disableImage_bck = resources.getDrawable(R.drawable.homepage_controll_back_disable);
	    StateListDrawable stateListDrawable_bck = new StateListDrawable();
	    // States are matched in the order added, so an enabled button gets the normal image and
	    // any button without state_enabled falls through to the negative entry with the disabled
	    // image.
	    stateListDrawable_bck.addState(new int[] {android.R.attr.state_enabled}, normalImage_bck);
	    stateListDrawable_bck.addState(new int[] {-android.R.attr.state_enabled}, disableImage_bck);
	    btnBack.setImageDrawable(stateListDrawable_bck);
	    
	    // 進むボタンに 有効・無効状態のドロワブルを設定
	    ImageButton btnNext = ((ImageButton) webFrame.findViewById(R.id.imageButton2));
	    Drawable normalImage_next = resources.getDrawable(R.drawable.homepage_controll_next);
	    Drawable disableImage_next = resources.getDrawable(R.drawable.homepage_controll_next_disable);
	    StateListDrawable stateListDrawable_next = new StateListDrawable();
	    stateListDrawable_next.addState(new int[] {android.R.attr.state_enabled}, normalImage_next);
	    stateListDrawable_next.addState(new int[] {-android.R.attr.state_enabled}, disableImage_next);
	    btnNext.setImageDrawable(stateListDrawable_next);
    }

    /**
     * Must follow setupWebView because it needs webFrame; buttons 1 and 2 step through the
     * history, 3 opens the current URL outside the app, and 4 reloads.
     */
    private void setupControlButtons(){
        ((ImageButton)webFrame.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                webView.goBack();
            }
        });
        ((ImageButton)webFrame.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                webView.goForward();
            }
        });
        ((ImageButton)webFrame.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Before any page has loaded, getUrl returns null and the tap is ignored instead
                // of building an intent from it.
                if(webView.getUrl() == null) { return; }
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        ((ImageButton)webFrame.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
	            webView.reload();
            }
        });
    }

    private void saveCookie(String url, String cookie) throws MalformedURLException {
        if(cookie == null || cookie.length() == 0) { return; }
        if(url == null || url.length() == 0) { return; }

        URL urlObj = new URL(url);
        String key = urlObj.getHost();
        // セーブ
        String prefName = AppConfig.getInstance().getPrefKey()+"_"+AppConfig.getInstance().getPalletAppId();
        // Both cookie methods and clearCookiesOnce use one preferences file whose name joins the
        // config's pref key and app id with "_", so they all see the same entries.
        SharedPreferences preferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, cookie);
        // commit writes synchronously before it returns, so a value saved here is already stored
        // when the next load callback runs.
        editor.commit();
    }

    /**
     * Returns "" for a null or empty URL or for a host with no stored entry, and setCookies then
     * does nothing with it.
     */
    private String loadCookie(String url) throws MalformedURLException {
        if(url == null || url.length() == 0) { return ""; }

        URL urlObj = new URL(url);
        String key = urlObj.getHost();
        // ロード
        String prefName = AppConfig.getInstance().getPrefKey()+"_"+AppConfig.getInstance().getPalletAppId();
        SharedPreferences preferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * 承認ページを開くとき、WebViewに保存されている承認情報を一度だけクリア
     */
    private void clearCookiesOnce() {
    	Resources resources = this.getActivity().getResources();
        String prefName = AppConfig.getInstance().getPrefKey()+"_"+AppConfig.getInstance().getPalletAppId();
    	SharedPreferences preferences = this.getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	// The flag sits in the same preferences file as the saved cookies, so the clearing happens
    	// once per file, not once per fragment.
    	if(preferences.getBoolean("IS_ONCE_REMOVE", false)) {
    		return;
    	}
    	// 一度だけ削除したフラグをプリファレンスに保存する
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("IS_ONCE_REMOVE", true);
    	editor.commit();

    	CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 the removal runs asynchronously and reports through the callback, which
        // ignores the result; older levels use the synchronous calls below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean arg0) {
                    onCookiesRemoved(arg0);
                }

                private void onCookiesRemoved(Boolean arg0) {
                }
            });
        } else {
            cookieManager.removeAllCookie(); //Deprecated in API Level 21
            CookieManager.getInstance().removeSessionCookie();
            cookieManager.removeExpiredCookie();
        }
    }

    /**
     * 保存済みのクッキーをWebViewに設定する.
     * @param cookie
     */
    private void setCookies(String url, String cookie) {
    	if(cookie == null) { return; }
    	if(cookie.length() == 0) { return; }
        CookieManager cookieManager = CookieManager.getInstance();
        // Each piece is set on its own with an expiry attribute appended; for "a=1; b=2" the calls
        // get "a=1" and " b=2", and the second keeps its leading space.
        String key_values[] = cookie.split(";");
        for(String key_value : key_values) {
            // クッキーの有効期限を設定
            cookieManager.setCookie(url, key_value + "; expires=Tue, 1-Jan-2030 00:00:00 GMT");
        }
    }

    /**
     * ページ読み込み
     */
    private void loadPage() {
        // ページ読み込み
        if(url.equals(activity.appSettings.getPaymentUrl())){
            // 認証ページのURLに接続する場合は、クッキーの取扱を行わず
            // IDとSECRETをHTTPヘッダーに追加して通信
            String client_id = activity.appSettings.getPaymentClientId();
            String client_secret = activity.appSettings.getPaymentClientSecret();
            Map<String,String> extra_headers = new HashMap<String,String>();
            extra_headers.put("X-Pallet-Client-Id", client_id);
            extra_headers.put("X-Pallet-Client-Secret", client_secret);

            // When the URL equals the payment URL exactly, the client id and secret are sent as
            // request headers, and neither a member id nor a cookie restore is applied.
            webView.loadUrl(url, extra_headers);
        }else {
            // Any other URL gets a member id if it contains an entry of the loaded append list,
            // the reserve URL, or a non-empty community URL; otherwise the saved cookies for its
            // host are restored first.
            String reserve_url = AppConfig.getInstance().getSmartReserveUrl();
            String community_url = activity.appSettings.getCommunityUrl();
        	boolean need_member_id = false;

            // 会員IDを付加するURLの確認
            if(AppendUrlLoader.getInstance(getActivity()).isLoaded()) {
                JSONObject json = AppendUrlLoader.getInstance(getActivity()).getJson();
                try {
                    JSONArray append_url_list = json.getJSONArray("append_url_list");
                    // The scan stops at the first contained entry; if the loader has not finished
                    // or the list key is missing, this check adds nothing and the URL checks below
                    // still apply.
                    for(int i = 0, l = append_url_list.length(); i < l; i++){
                        String append_url = append_url_list.getString(i);
                        if(url.contains(append_url)){
                            need_member_id = true;
                            break;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // スマート予約、コミニティサイト接続の場合は、会員IDを付加して接続する.
            if(url.contains(reserve_url) || (url.contains(community_url) && !community_url.equals(""))){
                need_member_id = true;
            }
            if(need_member_id) {
                // ワンタイムクリア
                clearCookiesOnce();

                // "%1$07d" pads the member id with zeros to seven digits, so 4521 becomes
                // "0004521".
                String member_id =
                        String.format("%1$07d", activity.memberInfo.getMemberId());
                // "members" joins an existing query string with "&".
                if(!url.contains("?members")) {
                    url += (url.contains("?") ? "&" : "?") + "members=" + member_id;
                }
            }else {
                // This is the only place that enables cookie syncing, so the load callbacks store
                // cookies only after this fragment has loaded a page without a member id.
                cookieSyncSkipped = false;
                // クッキーを書き換える(ログイン情報の共有)
                try {
                    String cookie = loadCookie(url);
                    setCookies(url, cookie);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            // url may now carry the members parameter, and the field keeps that form for later
            // calls to loadPage.
            webView.loadUrl(url);
        }
    }

    /**
     * Focus returns to the WebView before the result is delivered; the callback is cleared
     * afterwards, so a second result does nothing.
     */
    public void onUploadResult(Uri uri) {
        if (webView != null) {
            webView.requestFocus();
        }

        if ( uploadCallback != null ) {
            uploadCallback.onReceiveValue(uri);
        }
        uploadCallback = null;
    }

    /**
     * Retargets an existing fragment: a MOVE_URL entry replaces url, and a non-empty url is loaded
     * at once, which needs webView from setupWebView.
     */
    public void readArguments(Bundle bundle)
    {
        if(bundle.containsKey("MOVE_URL")) {
            url = bundle.getString("MOVE_URL");
        }
        if(bundle.containsKey("ACCESS")) {
            accessMode = true;
        }
        if(url != null && !url.equals("")){
            loadPage();
        }
    }

    /**
     * Answers the static filePathCallback with a single path, or with an empty array when no path
     * came back, then clears it; exceptions from the callback are printed.
     */
    public void onFilePathResult(String dataString, Uri uri)
    {
        if (webView != null) {
            webView.requestFocus();
        }

        try {
            if ( filePathCallback != null ) {
                if ( dataString != null ) {
                    // パス指定のファイルを配列にセット
                    filePathCallback.onReceiveValue(new String[]{dataString});
                } else {
                    filePathCallback.onReceiveValue(new String[0]);
                }
            }
            filePathCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // パッケージがインストールされているか確認する
    public boolean isPackageInstalled(String pkgname) {
    	// getApplicationInfo throws NameNotFoundException for an absent package, which leaves info
    	// null, so the method returns false after printing the exception.
    	ApplicationInfo info = null;

    	PackageManager manager = activity.getPackageManager();

    	try {
    		info = manager.getApplicationInfo(pkgname, 0);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}

    	return (info != null);
    }

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
    }

    /**
     * Runs before onCreateView, so activity, resources and url are ready when the delayed setup
     * loads the page; the progress indicator shown here is hidden again in run.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        tag = "WebFragment";

        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        activity.setProgressVisible(true);

        Bundle bundle1 = getArguments();
        if(bundle1.containsKey("MOVE_URL"))
            url = bundle1.getString("MOVE_URL");
        if(!url.contains("http"))
            url = "https://"+url;
        if(bundle1.containsKey("ACCESS")) {
            accessMode = true;
        }
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Views are built on a fresh start or when none exist yet. With saved state, an existing
        // rootLayout field is returned as is.
        if(bundle == null || rootLayout == null) {
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
            activity = ((RootActivityImpl)getActivity());
	        resources = getActivity().getResources();
            // The setup thread starts only when a new layout was inflated, so an existing layout
            // that is returned is not configured a second time.
            new Thread(this).start();
        }
        return rootLayout;
    }

    /**
     * Both clients are detached before destroy so the callbacks built here no longer point at the
     * destroyed view, and webView is nulled so the result methods skip requesting focus.
     */
    public void onDestroy()
    {
        if(webView != null)
        {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void onPause()
    {
        super.onPause();
        if(activity != null)
        {
            activity.setFragmentPaused(true);
        }
    }

    /**
     * Each resume reapplies this fragment's header and footer state on the activity; the left
     * header mode depends on whether the arguments carried ACCESS.
     */
    public void onResume()
    {
        super.onResume();
        if(activity != null)
        {
            activity.setFragmentPaused(false);
            activity.clearCallPending();
            activity.currentDrawerSlot = 8;
            if(activity.headerBar != null)
            {
                if(accessMode) {
                    activity.headerBar.setLeftMode(1);
                    activity.headerBar.setLeftClickListener(1);
                }else {
                    activity.headerBar.setLeftMode(0);
                    activity.headerBar.setLeftClickListener(0);
                }
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }
            // With a footer present, the menu is refreshed and the main view is hidden.
            if(activity.footerBar != null)
            {
                activity.footerBar.updateMenu();
                activity.setMainVisible(false);
            }
        }
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs on the background thread. After the 400 ms sleep, all view work is posted to the main
     * looper; an interrupt during the sleep is printed and setup is skipped.
     */
    public void run()
    {
        try
        {
            Thread.sleep(400L);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run()
                    {
                        setupWebView();
                        setupControlButtons();
                        activity.setProgressVisible(false);
                    }

                }
            );
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private final int requestCode = 1002;
    LinearLayout webFrame;
    RootActivityImpl activity;
    /**
     * Set when the page opens a file chooser; it is public, and nothing in this class resets it.
     */
    public boolean accessEnabled;
    /**
     * True when the arguments held an ACCESS key, whatever its value; it selects the left header
     * mode in onResume.
     */
    boolean accessMode = false;
    RelativeLayout rootLayout;
    Resources resources;
    /**
     * Static, so a single pending callback is shared by every instance of this fragment;
     * onFilePathResult answers and clears it.
     */
    public static ValueCallback<String[]> filePathCallback;
    /**
     * Set by onShowFileChooser, then consumed and cleared by onUploadResult.
     */
    private ValueCallback<Uri> uploadCallback;
    WebView webView;
    private WebViewClient webViewClient;
    String url;
    
    // true の間はクッキーの保存・復元を行わない
    private boolean cookieSyncSkipped = true;
}
