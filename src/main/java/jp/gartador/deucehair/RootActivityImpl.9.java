/*
 * Hosts the app's main screen and the shared state its fragments rely on. onCreate loads
 * AppConfig, stops early with a closing dialog when there is no network, optionally starts a
 * BeaconManager and shows signing-key hashes, then builds fragments, drawer and connection. Static
 * member and config objects plus public fragment fields let the other methods reach each other's
 * screens. onActivityResult routes picked images and files to the camera, drawer or news fragment
 * by request code. dispatchKeyEvent decides when Back hides the auth WebView or finishes.
 * checkBeacons and dismissLoading gate beacon ad dialogs through the beaconNotified flag and a
 * timer.
 */
package jp.gartador.deucehair;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.beacon.model.BeaconData;
import jp.gartador.deucehair.common.bitmapcache.BitmapFileStore;
import jp.gartador.deucehair.common.dialog.TimelineImageSaver;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.ReceiveActivity;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.CouponData;
import jp.gartador.deucehair.data.DialogAdData;
import jp.gartador.deucehair.data.RemoteConfig;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.data.StoreInfo;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.CalendarFragment;
import jp.gartador.deucehair.fragment.FooterFragment;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.MemberCardFragment;
import jp.gartador.deucehair.fragment.SettingFragment;
import jp.gartador.deucehair.fragment.TimelineEditFragment;
import jp.gartador.deucehair.fragment.TopFragment;
import jp.gartador.deucehair.fragment.TwLoginFragment;
import jp.gartador.deucehair.fragment.WebFragment;
import jp.gartador.deucehair.network.loader.NetworkClient;
import jp.gartador.deucehair.network.oauth.FacebookFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four interfaces let beacon, logging, dialog and network components call back into this
 * activity; onExitBeacon is the empty implementation for beacon exits.
 */
public class RootActivityImpl extends androidx.e.a.e
        implements
        BeaconManager.BeaconListener,
        LoggingFragment.Logger,
        IbeaconDialogFragment.DialogCallback,
        NetworkClient.ResponseListener {

    /**
     * Thirty seconds: 30 * 1000 = 30000 ms.
     */
    public static int timeoutMillis = 30 * 1000;

    /**
     * Static, so every screen shares one session; appendMemberId, updateDrawerMenu and
     * dispatchKeyEvent all read its user id without checking the session itself for null.
     */
    public static UserSession memberInfo; //!< 会員情報
    /**
     * Set to true in onActivityResult when the conditions for starting the beacon scan hold.
     */
    public static boolean isDebug;
    /**
     * Supplies the sub-server URL for appendMemberId and the ibeacon flag for checkBeacons.
     */
    public static AppConfig2 appSettings = new AppConfig2();
    public static ShopCategory accessState = new ShopCategory();
    public static CouponData beaconStore = new CouponData();
    /**
     * Despite its name this is a DialogAdData; checkBeacons asks it whether a dialog may be shown
     * and walks its ads.
     */
    public static DialogAdData beaconManager = new DialogAdData();
    public final boolean isDebug2;

    public final String[] permissionList;

    public class ButtonHolder {
        private Button button;

        public void setButton(Button button) {
            this.button = button;
        }
    }

    int counter;
    /**
     * Built lazily on the first trackEvent call and reused afterwards.
     */
    private Tracker analyticsTracker;
    /**
     * dismissLoading dismisses and clears this, so it must be non-null when that method runs.
     */
    private IbeaconDialogFragment activeFragment;
    /**
     * Passed to openAdDialogWithoutId when checkBeacons finds an ad already notified.
     */
    private String adNewsId;
    public String appCode;

    public TwLoginFragment twitterFragment;
    public SettingFragment drawerFragment;
    public MemberCardFragment memberCardFragment;
    public FooterFragment footerFragment;
    public WebFragment newsFragment;
    private CalendarFragment calendarFragment;
    private FacebookFragment facebookFragment;
    private TimelineEditFragment cameraFragment;
    /**
     * Its tag is the one dispatchKeyEvent compares against to decide that Back should finish the
     * activity.
     */
    private TopFragment qrFragment;

    public TimelineImageSaver dataStore;//!< 画像記録用データベース
    /**
     * Created and started only when the debug string resource equals "1".
     */
    private BeaconManager beaconClient;//!< ibeaconクライアント
    public BitmapFileStore commonClient; //!< キャッシュデータクライアント

    /**
     * Filled once in onCreate from BitmapUtils.getDeviceId and returned by getDeviceId.
     */
    private String deviceId;
    /**
     * Read in onCreate from preferences named appCode_shopCode, for example "abc_001", key
     * INSTALL_TAG, defaulting to "".
     */
    private String installTag;
    public boolean firstLaunch;
    public boolean debugEnabled;
    public boolean hasRemoteConfig;
    public boolean hasMemberCard;
    public boolean hasNewItems;
    public boolean hasNewsLink;
    public boolean hasCoupon;
    public boolean hasStamp;
    public boolean guestMode;
    public boolean hideCouponMenu;
    public boolean analyticsOptOut;
    public boolean isFirstGuideShown;//!< リピーターフラグ
    /**
     * Together with isFirstGuideShown being false and API level 18 or higher, gates the beacon
     * scan in onActivityResult.
     */
    private boolean isDetailOpen;
    public final int cameraRequestCode;
    public final int contactsRequestCode;
    public final int callRequestCode;

    /**
     * Set to true on every activity result, before the request code is even checked, including
     * cancelled ones.
     */
    private boolean isThemeRequested;
    /**
     * Used by AuthWebViewClient for the loading message; onCreate fills it only if it is still
     * null.
     */
    private Resources resources;
    public float screenWidth;
    private float scaleY;
    private float baseTextSize;
    /**
     * Keeps onActivityResult from calling startBeaconScan a second time.
     */
    private boolean beaconStarted;
    /**
     * True while a beacon ad counts as shown; checkBeacons sets it and the timer in dismissLoading
     * clears it after the configured interval.
     */
    private boolean beaconNotified;
    private androidx.e.a.i fragmentManager;
    /**
     * While visible, Back hides it instead of navigating or finishing.
     */
    private WebView webView;
    DrawerLayout drawerLayout;

    /**
     * Receives the alert raised by the script AuthWebViewClient injects, hides the WebView and
     * hands the alert text to twitterFragment as share text.
     */
    private class JsAlertChromeClient extends WebChromeClient{
        //JavaScriptのアラートが表示された場合の処理
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result){
            //WebViewを非表示にする
            webView.setVisibility(View.INVISIBLE);
            //取得した認証用コードを画面に表示
            if(message != null && message.length() != 0){
                // A null or empty message leaves the share text unchanged, although the WebView is
                // still hidden.
                twitterFragment.setShareText(message);
            }
            // Returning true reports the alert as handled, so WebView shows no dialog of its own.
            return true;
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        /**
         * Created on the first onPageStarted and reused for every later page of this client.
         */
        private ProgressDialog progressDialog;

        public AuthWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner from onPageStarted, then injects a script that alerts the first
            // text node of the page's first code element; a page without one raises no alert.
            progressDialog.hide();
            // ページ内の<code>要素の内容をアラートで通知させる
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps every navigation inside this WebView; a request for exactly the Twitter
            // authorize URL is swapped for linkUrl when linkUrl is non-null. Returning true stops
            // default handling.
            view.loadUrl(linkUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? linkUrl : url);
            return true;
        }
    }

    public void trackEvent(String category, String action, String label) {
        // analyticsOptOut is applied to GoogleAnalytics only here, when the tracker is first built
        // with the key from AppConfig.
        if (analyticsTracker == null) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
            instance.setAppOptOut(analyticsOptOut);
            String key = AppConfig.getInstance().getAnalytics();
            analyticsTracker = instance.newTracker(key);
        }
        analyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    @Override
    public void onExitBeacon(BeaconData beacon) {}

    /**
     * Both branches first pass the flag to the footer, then build a transaction from a() and apply
     * c() or b() to footerFragment; the shared trans.c() at the end acts on whichever was built.
     */
    public void setMainVisible(boolean value) {
        androidx.e.a.o trans = null;
        if (value) {
            footerFragment.setFooterVisible(value);
            trans = getSupportFragmentManager()
                    .a()
                    .c(footerFragment);
        } else {
            footerFragment.setFooterVisible(value);
            trans = getSupportFragmentManager()
                    .a()
                    .b(footerFragment);
        }

        trans.c();
    }

    /**
     * Returns baseTextSize, not a separate horizontal scale.
     */
    public float getScaleX() {
        return baseTextSize;
    }

    /**
     * テキストをhtml文章に変換するフォーマットメソッド
     *
     * @param data
     * @return
     */
    public CharSequence formatHtml(String data) {
        String[] paragraphs = data.split("[\n]");
        StringBuilder sb = new StringBuilder("");

        for (String p : paragraphs) {
            String[] words = p.split("[ ]");
            for (String w : words) {
                // A prefix test, so "https" links match as well.
                if (w.startsWith("http")) {
                    sb.append("<a href=\"")
                            .append(w)
                            .append("\">")
                            .append(w)
                            .append("</a> ");
                } else {
                    sb.append(w)
                            .append(" ");
                }
            }
            sb.append("<br>");
        }

        return Html.fromHtml(sb.toString());
    }

    public void setFullScreen(boolean mode) {
        if (mode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * On Back, handleBackKey always runs first; the checks below then pick between hiding the
     * WebView, finishing, or default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                handleBackKey();
                // A visible auth WebView is hidden and the Twitter fragment's flag cleared,
                // returning false without reaching super.
                if (webView != null && webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.INVISIBLE);
                    twitterFragment.isWebViewShown = false;
                    return false;
                }
                if (fragmentManager.f() != null) {
                    int count = fragmentManager.e();
                    // Takes the element at index count - 1 of f()'s list, with count from e(); a
                    // count of 0 makes get throw, and the catch below falls through to default
                    // dispatch.
                    androidx.e.a.d current = (androidx.e.a.d) fragmentManager.f().get(count - 1);
                    if (current != null) {
                        // トップ画面または未登録会員の場合はアプリを終了する
                        if (current.getTag().equals(qrFragment.getTag())
                                || memberInfo.getUserId().isEmpty()
                                || memberInfo.getUserId().equals("")) {
                            finish();
                            return false;
                        }
                        // When the calendar fragment exists and is on its first page, Back also
                        // finishes.
                        if (calendarFragment != null && calendarFragment.getCurrentPage() == 0) {
                            finish();
                            return false;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                }
            }
        } catch (Exception e) {
            // Any exception, including a null tag or session, is only printed; dispatch then
            // continues through super below.
            e.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * 対象URLに会員番号のパラメータを付加する
     *
     * @param url
     * @return
     */
    public String appendMemberId(String url) {
        // A URL qualifies when it contains the main server URL, a non-empty sub-server URL, or any
        // entry of the remote config's append_url_list.
        String serverUrl = AppConfig.getInstance().getServerUrl();
        String subServerUrl = appSettings.getSubServerUrl();
        boolean listed = false;
        if (RemoteConfig.getInstance(this).isLoaded()) {
            JSONObject object = RemoteConfig.getInstance(this).getJson();
            // A missing or malformed append_url_list is only printed, leaving listed false so only
            // the server URL checks apply.
            try {
                JSONArray jsonArray = object.getJSONArray("append_url_list");
                int length = jsonArray.length();
                for (int index = 0; index < length; index++) {
                    // Substring match; the first hit ends the loop.
                    if (url.contains(jsonArray.getString(index))) {
                        listed = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // && binds before ||, so the emptiness test guards only the sub-server check; an empty
        // sub-server URL would otherwise match every URL through contains.
        if (url.contains(serverUrl) || url.contains(subServerUrl) && !subServerUrl.isEmpty() || listed) {
            // The user id must parse as an integer; it is zero-padded to seven digits, so "42"
            // becomes "0000042".
            String memberId = String.format("%1$07d", Integer.valueOf(memberInfo.getUserId()));
            // A URL already containing "?members" is returned unchanged, so repeated calls do not
            // add the parameter twice.
            if (!url.contains("?members")) {
                url = url + "?members=" + memberId;
            }
        }
        return url;
    }

    /**
     * 会員情報に合わせてドロワーメニューを更新する
     */
    public void updateDrawerMenu() {
        // Does nothing for a null or empty user id. Otherwise it asks the adapter to re-bind rows
        // 2, 3, 4 and 9 into their existing child views, updating them in place.
        if (memberInfo.getUserId() != null && !memberInfo.getUserId().equals("")) {
            ListView listView = (ListView) drawerLayout.findViewById(R.id.left_drawer);
            View item2 = listView.getChildAt(2);
            listView.getAdapter().getView(2, item2, listView);
            View item3 = listView.getChildAt(3);
            listView.getAdapter().getView(3, item3, listView);
            View item4 = listView.getChildAt(4);
            listView.getAdapter().getView(4, item4, listView);
            // Row 8 is refreshed only when the news link is on.
            if (hasNewsLink) {
                View item8 = listView.getChildAt(8);
                listView.getAdapter().getView(8, item8, listView);
            }
            View item9 = listView.getChildAt(9);
            listView.getAdapter().getView(9, item9, listView);
            // && binds first: row 10 refreshes for stamps, for coupons whose menu is not hidden,
            // or in guest mode.
            if (hasStamp || hasCoupon && !hideCouponMenu || guestMode) {
                View item10 = listView.getChildAt(10);
                listView.getAdapter().getView(10, item10, listView);
            }
            MemberCardFragment cardFragment = memberCardFragment;
            if (cardFragment != null) {
                cardFragment.refresh();
            }
            FooterFragment footer = footerFragment;
            if (footer != null) {
                footer.updateMenu();
            } else {
                // A missing footer is shown as a "fragment_null" toast rather than thrown.
                Toast.makeText(this, "fragment_null", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openReceive() {
        // Delegates to ReceiveActivity.scheduleAlarms with this activity as the context.
        ReceiveActivity.scheduleAlarms(this);
    }

    public void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The timed acquire releases the partial wake lock by itself after 1500 ms, so no release
        // call is needed.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz");
        wl.acquire(1500);
    }

    public void checkBeacons() {
        // Once an ad has been notified, every later call reopens the ad for adNewsId instead of
        // scanning the ads again.
        if (beaconNotified) {
            openAdDialogWithoutId(adNewsId);
        } else if (appSettings.isIbeaconFlag()) {
            if (!beaconManager.shouldShowDialog(this)) {
                return;
            }
            // Only the first ad whose flag is set is opened, with "-1" and its number as a string;
            // the flag then holds until dismissLoading's timer clears it.
            for (StoreInfo store : beaconManager.getAds()) {
                if (store.isFlag()) {
                    beaconNotified = true;
                    String beaconId = String.valueOf(store.getNumber());
                    openAdDialog("-1", beaconId);
                    return;
                }
            }
        }
    }

    /**
     * ダイアログを閉じ、一定時間後に通知済みフラグを解除する
     */
    public void dismissLoading() {
        activeFragment.dismiss();
        activeFragment = null;
        // The interval string from AppConfig is in seconds, so "5" gives 5 * 1000 = 5000 ms; it
        // must parse as an integer.
        final long timeout = (long)(Integer.valueOf(AppConfig.getInstance().getBeaconAdInterval()) * 1000);
        final long startTime = System.currentTimeMillis();

        final Timer timerRef;
        Timer timer = new Timer(false);
        // The timer is copied into a final local so the anonymous task can cancel its own timer.
        timerRef = timer;
        // The task runs every 100 ms after a 100 ms delay, so beaconNotified clears at most about
        // 100 ms after the interval ends. Timer(false) uses a non-daemon thread.
        timerRef.schedule(new TimerTask() {
            @Override
            public void run() {
                long nowTagTime = System.currentTimeMillis();
                long sabeTagTime = nowTagTime - startTime;
                if (timeout < sabeTagTime) {
                    beaconNotified = false;
                    timerRef.cancel();
                }
            }
        }, 100, 100);
    }

    public void removeTopFragment() {
        // Top用画面の削除
        androidx.e.a.d topFragment = getSupportFragmentManager().a("fragment_top");
        if (topFragment != null) {
            getSupportFragmentManager().a()
                    .a(topFragment)
                    .c();
        }
    }

    /**
     * 端末識別用IDを返すメソッド
     * @return deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        isThemeRequested = true;
        // 1000 routes a picked image to the camera fragment, 1001 to the drawer profile, 1002 to
        // the news fragment's file handling; other codes go to Facebook and the beacon check.
        switch (requestCode) {
            case 1000:
                // A cancelled or failed result returns without telling the fragment.
                if (resultCode != RESULT_OK) {
                    return;
                }
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(intent.getData());
                    // decodeStream returns null for data it cannot decode, and that null is passed
                    // on as it is.
                    Bitmap b = BitmapFactory.decodeStream(is);
                    is.close();
                    if (cameraFragment != null) {
                        cameraFragment.setPendingImage(b, intent.getData());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1001:
                if (resultCode != RESULT_OK) {
                    return;
                }
                try {
                    is = getContentResolver().openInputStream(intent.getData());
                    Bitmap b = BitmapFactory.decodeStream(is);
                    is.close();
                    if (drawerFragment != null) {
                        drawerFragment.setProfileImage(b, intent.getData());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    try {
                        if (newsFragment != null) {
                            // With accessEnabled the news fragment receives the raw URI (or null)
                            // and no path is resolved.
                            if (newsFragment.accessEnabled) {
                                Uri results = intent != null ? intent.getData() : null;
                                newsFragment.onUploadResult(results);
                                return;
                            }
                            String path;
                            if (intent.getData().toString().startsWith("file://")) {
                                path = URLDecoder.decode(intent.getData().toString().replace("file://", ""),"utf-8");
                            } else {
                                if (intent != null && intent.getData() != null) {
                                    ContentResolver cr = getContentResolver();
                                    String filePath = BitmapUtils.getPathFromUri(getApplicationContext(), intent.getData(), cr);
                                    if(filePath == null || filePath.length() == 0){
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                                                .setTitle("エラー")
                                                .setMessage("データを取得できませんでした。")
                                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        newsFragment.onFilePathResult( (String)null, (Uri)null);
                                                    }
                                                });
                                        // Not cancelable, so the only way out is Close, which
                                        // always reports a null result to the news fragment.
                                        alertDialog.show().setCancelable(false);
                                        return;
                                    }
                                    path = URLDecoder.decode(filePath,"utf-8");
                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                                            .setTitle("エラー")
                                            .setMessage("データを取得できませんでした。")
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    newsFragment.onFilePathResult( (String)null, (Uri)null);
                                                }
                                            });
                                    alertDialog.show().setCancelable(false);
                                    return;
                                }
                            }
                            newsFragment.onFilePathResult( (String)path, intent.getData());
                        }
                    } catch (Exception e) {
                        // 取得に失敗した場合は何もしない
                    }
                    // Errors inside the OK branch are swallowed, so the news fragment then gets no
                    // callback at all.
                    return;
                }
                // For a cancelled pick the news fragment still gets a null result on whichever
                // channel it expects.
                if (newsFragment.accessEnabled) {
                    newsFragment.onUploadResult((Uri)null);
                } else {
                    newsFragment.onFilePathResult((String) null, (Uri) null);
                }
                break;
            default:
                // Pass on the activity result to the helper for handling
                if (facebookFragment != null) {
                    // Facebook login and share results arrive under their own request codes and
                    // are handed to the fragment's callback manager.
                    facebookFragment.getCallbackManager().onActivityResult(requestCode, resultCode, intent);
                }

                // The scan starts only when the guide has not been shown, the detail screen is
                // open and the API level is 18 or higher.
                if (!isFirstGuideShown && isDetailOpen && Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    isDebug = true;
                    if (!beaconStarted) {
                        startBeaconScan();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("RootActivity", "Root Start");
        // Must come first: the preferences name, shop code and every later AppConfig.getInstance
        // call depend on the loaded config.
        AppConfig.load(this);
        Log.d("RootActivity", "Root Load");
        setContentView(R.layout.activity_root);
        dataStore = new TimelineImageSaver(this);
        installTag = getSharedPreferences(AppConfig.getInstance().getAppCode() + "_" + AppConfig.getInstance().getShopCode(),
                0).getString("INSTALL_TAG", "");
        // Without a network the dialog's only button finishes the activity, and the early return
        // leaves fragments, drawer and device id unset.
        if (!BitmapUtils.isNetworkConnected(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("エラー")
                    .setMessage("通信が行えません。電波状態をご確認下さい。")
                    .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show().setCancelable(false);
            return;
        }
        appCode = AppConfig.getInstance().getShopCode();
        try {
            Resources res = getResources();
            String keyHashes = res.getString(R.string.key_hashes);
            // The debug resource "1" turns on debugEnabled and starts a BeaconManager that reports
            // back to this activity.
            if (res.getString(R.string.debug).equals("1")) {
                debugEnabled = true;
                beaconClient = new BeaconManager(this);
                beaconClient.setListener(this);
                beaconClient.start();
            }
            setupDisplay();
            // 署名のキーハッシュを表示する
            if (keyHashes.equals("1")) {
                // When key_hashes is "1", each signing certificate's SHA digest is Base64-encoded
                // and shown in a long toast.
                for (Signature signature : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    Toast.makeText(getApplicationContext(), hash, Toast.LENGTH_LONG).show();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        deviceId = BitmapUtils.getDeviceId(this);
        if (resources == null) {
            resources = getResources();
        }
        try {
            // fragmentManager is assigned here only when there is saved state; restoreFragments
            // runs only if f() then gives a non-empty list.
            if (bundle != null) {
                fragmentManager = getSupportFragmentManager();
                if (fragmentManager.f() != null && fragmentManager.f().size() > 0) {
                    restoreFragments();
                }
            }
            setupFragments();
            setupLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupDrawer();
        startConnection();
        setFullScreen(true);
    }
}
