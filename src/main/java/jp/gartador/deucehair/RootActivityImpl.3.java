/*
 * Hosts the app's screens as fragments in one container, keeps app-wide data holders in static
 * fields, and reacts to beacon events, network responses and dialog callbacks through the
 * interfaces it implements. initLayout measures the display, derives scale values, creates the
 * NetworkClient and rebuilds any static holder that is null. releaseResources clears and nulls
 * those holders, destroys the WebView and pops the back stack, so initLayout must run again before
 * the holders are used. loadSettings copies AppConfig values into fields, and its isActive value
 * decides whether openMoveUrl opens an external browser or an in-app WebFragment. The ad dialog
 * and beacon paths each guard against running twice with a field of their own.
 */
package jp.gartador.deucehair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.bitmapcache.BitmapFileStore;
import jp.gartador.deucehair.common.dialog.TimelineImageSaver;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.BeaconStore;
import jp.gartador.deucehair.data.CouponData;
import jp.gartador.deucehair.data.DialogAdData;
import jp.gartador.deucehair.data.ImageData;
import jp.gartador.deucehair.data.MenuStyleConfig;
import jp.gartador.deucehair.data.RequestData;
import jp.gartador.deucehair.data.ReserveData;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.data.ShopCategoryData;
import jp.gartador.deucehair.data.ShopInfo;
import jp.gartador.deucehair.data.ShopMenu;
import jp.gartador.deucehair.data.ShopNews;
import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.data.ThemeButtonData;
import jp.gartador.deucehair.data.TimelineData;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.WebFragment;
import jp.gartador.deucehair.network.loader.NetworkClient;
import jp.gartador.deucehair.network.service.AlertStart;
import jp.gartador.deucehair.network.service.SleepReciever;

public class RootActivityImpl extends FragmentActivity
        implements BeaconManager.BeaconListener, LoggingFragment.Logger, IbeaconDialogFragment.DialogCallback, NetworkClient.ResponseListener {

    public static int timeoutMillis = 30000;
    /**
     * Static, so every instance shares it. loadSettings sets it from AppConfig.isWakeBrowze().
     * openMoveUrl reads it: true sends the URL to an external ACTION_VIEW intent, and false pushes
     * a WebFragment.
     */
    public static boolean isActive;
    public final String[] permissionList;
    /**
     * Both UserSession holders stay null until initLayout creates them. releaseResources clears
     * and nulls memberInfo only and leaves appConfig as it is.
     */
    public static UserSession memberInfo;
    public static UserSession appConfig;
    public final int cameraRequestCode;
    public final int callRequestCode;
    public static boolean isDebug;
    public NetworkClient networkClient;
    /**
     * These static holders start out filled, but releaseResources sets them to null. Code that
     * runs between a release and the next initLayout sees null here.
     */
    public static MenuStyleConfig menuStyleConfig = new MenuStyleConfig();
    public static ThemeButtonData dataManager = new ThemeButtonData();
    public static AppConfig2 appSettings = new AppConfig2();
    public static StampCard cacheManager = new StampCard();
    public static ReserveData networkHelper = new ReserveData();
    public BitmapFileStore bitmapFileStore;
    public static TimelineData appState;
    public static ShopInfo favoriteData = new ShopInfo();
    public static ShopCategoryData appState2 = new ShopCategoryData();
    public static ShopCategory accessState = new ShopCategory();
    public static ShopMenu locationManager = new ShopMenu();
    public static ShopNews bootInfo = new ShopNews();
    public static CouponData beaconStore = new CouponData();
    private Context appContext;
    /**
     * openAdDialog returns at once while this is non-null, so only one ad dialog exists at a time.
     */
    private IbeaconDialogFragment activeFragment;
    private Resources resources;
    private WebView webView;
    private FragmentManager fragmentManager;
    public TimelineImageSaver timelineImageSaver;
    public static RequestData requestManager = new RequestData();
    public static ImageData imageManager = new ImageData();
    public static DialogAdData beaconManager = new DialogAdData();
    public static BeaconStore beaconList = new BeaconStore();
    public int lastMenuIndex;
    DrawerLayout drawerLayout;

    /**
     * Pixel width of the default display, taken in initLayout. The scale values below and
     * menuStyleConfig.setScreenSize are derived from it.
     */
    public float screenWidth;
    /**
     * Holds the display height in pixels (getHeight or size.y), not a density value. It is passed
     * as the second argument of setScreenSize.
     */
    private float density;
    private float startY;
    private float lastX;
    private float baseTextSize;
    private float scaleY;
    public float scaleFactor;

    private int installStep;
    /**
     * notifyBeaconEntered sets this before looking up the beacon, so later calls return at once
     * until something clears it. It stays set even when no beacon entry matches.
     */
    private boolean beaconBusy;
    private String adNewsId;

    private AlertStart alertStartReceiver;
    private SleepReciever sleepReceiver;
    private MediaPlayer audioPlayer;
    private Vibrator vibrator;

    private String pendingMessage;
    private String emailAddress;
    private String lastStampCode;
    private String lastBarcode;
    private String lastToken;
    private String pendingUrlParam;
    private String introUrl;
    private String lastLatitude;
    private String lastLongitude;
    private String lastSoundPath;
    private String lastSearchKeyword;
    private String couponUrl;
    private String callNumber;
    private String lastGcmToken;
    private String lastUserCode;
    private String lastAlertTitle;
    private String installTag;

    int counter;

    private boolean callPending;
    public boolean isPaused;
    public final boolean isDebug2;
    public boolean firstLaunch;
    public boolean hasRemoteConfig;
    public boolean hasLinkB;
    public boolean hasFragmentRoute;
    public boolean hasIntroUrl;
    public boolean hasMemberCard;
    public boolean hasMailAddress;
    public boolean hasChoice;
    public boolean hasNewItems;
    public boolean hasNewsLink;
    public boolean hasCoupon;
    public boolean hasStamp;
    public boolean guestMode;
    public boolean hasStampPage;
    public boolean couponUsed;
    public boolean hasCouponUrl;
    public boolean hasMenuUrl;
    public boolean analyticsOptOut;
    public boolean isSearchEnabled;
    public boolean isRestarted;

    /**
     * Holds a single Button reference that a caller supplies through setButton.
     */
    public class ButtonHolder {
        private Button button;

        public void setButton(Button button) {
            this.button = button;
        }
    }

    /**
     * Hides the WebView and passes any non-empty alert text to alertFragment.setShareText.
     * Returning true tells the WebView that the client handled the alert, so the default alert
     * dialog is not shown.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                alertFragment.setShareText(message);
            }
            return true;
        }
    }

    /**
     * Shows the ad dialog for a beacon or news item. The id "-1" comes from openAdDialogWithoutId
     * and means the beacon's remaining count is decremented. Any other id stores today's date
     * instead. The call is ignored while a dialog is already held in activeFragment.
     */
    private void openAdDialog(String uuid, String id) {
        if (this.activeFragment != null) {
            return;
        }

        // A null id would throw here, because equals is called on id itself.
        if (id.equals("-1")) {
            BeaconText.decrementRemaining(this, uuid);
        } else {
            // The preference file name is the prefKey and the palletAppId joined by an underscore.
            // saveInstallTag uses the same file.
            String prefKey = AppConfig.getInstance().getPrefKey() + '_' + AppConfig.getInstance().getPalletAppId();
            SharedPreferences.Editor edit = this.appContext.getSharedPreferences(prefKey, 0).edit();
            // カレンダーのインスタンスを取得する
            Calendar cal = Calendar.getInstance();
            // 現在年月日
            cal.setTimeInMillis(System.currentTimeMillis());
            Date date = cal.getTime();
            // The date is formatted with the default time zone as a four-digit year, then month
            // and day, separated by slashes.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            String dateString = formatter.format(date);
            edit.putString("DIALOG_AD_DATE", dateString);
            // apply writes to disk in the background, while saveInstallTag uses the blocking
            // commit.
            edit.apply();
        }

        // The fragment is assigned before show runs, so a re-entrant call is stopped by the guard
        // above.
        this.activeFragment = new IbeaconDialogFragment();
        this.adNewsId = "";
        // Back presses and outside touches cannot dismiss the dialog. It ends through the
        // DialogCallback that this activity implements.
        this.activeFragment.setCancelable(false);
        // ダイアログフラグメントのリスナーをセット
        this.activeFragment.setListener(this);
        // フラグメントの表示時にパラメータを渡す
        Bundle args = new Bundle();
        // The fragment reads the uuid and id from these argument keys. The id is a string, and
        // "-1" marks the no-id case.
        args.putString("NEWS_UUID", uuid);
        args.putString("NEWS_ID", id);
        this.activeFragment.setArguments(args);
        // The dialog is added to the support FragmentManager under the tag "open_ad".
        this.activeFragment.show(getSupportFragmentManager(), "open_ad");
    }

    /**
     * Returns the requested permissions that are not granted yet, in the order they were given.
     * Below API 23, or with a null context or a null array, it returns an empty array, because no
     * runtime check is made there. For example, asking for CAMERA and CALL_PHONE with only CAMERA
     * granted returns just CALL_PHONE.
     */
    public static String[] filterUngrantedPermissions(Context context, String... permissions) {
        ArrayList<String> ungrantedPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {

            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

                    ungrantedPermissions.add(permission);
                }
            }
        }
        return (String[]) ungrantedPermissions.toArray(new String[0]);
    }

    /**
     * Resets installStep to 0, stores the tag under INSTALL_TAG and keeps a copy in installTag.
     * commit blocks until the write finishes, so the value is on disk before the method returns.
     */
    private void saveInstallTag(String tag) {
        this.installStep = 0;
        SharedPreferences.Editor edit = getSharedPreferences(AppConfig.getInstance().getPrefKey() + '_' + AppConfig.getInstance().getPalletAppId(), 0).edit();
        edit.putString("INSTALL_TAG", tag);
        edit.commit();
        this.installTag = tag;
    }

    /**
     * Opens a URL in one of two ways, chosen by the static isActive flag. The URL must already be
     * set, and resources and fragmentManager must already be set by initLayout.
     */
    private void openMoveUrl(String url) {

        if (isActive) {
            // Only the external-browser branch passes the URL through appendMemberQuery, and the
            // prefix check tests that result. The WebFragment branch receives the URL unchanged.
            url = appendMemberQuery(url);
            // The prefix "http" also matches "https". Any other scheme, or a relative path, falls
            // to the error dialog.
            if (url.startsWith("http")) {
                //when http url
                Uri accessUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, accessUri);
                startActivity(intent);
            } else {
                // Clears callPending before the error dialog is shown.
                callPending = false;
                String errorTitle = resources.getString(R.string.dialog_error_title);
                String errorMsg = resources.getString(R.string.dialog_address_enabled);
                final String closeText2 = resources.getString(R.string.dialog_button_close);

                AlertDialog dialog2 = new AlertDialog.Builder(this)
                        .setTitle(errorTitle)
                        .setMessage(errorMsg)
                        .setPositiveButton(closeText2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {

                            }
                        })
                        .show();
                // This is applied after show but still takes effect on the open dialog, so only
                // the close button can dismiss it.
                dialog2.setCancelable(false);
            }
        } else {
            // The URL goes to a new WebFragment under the MOVE_URL key, and the fragment is given
            // this activity through setRootActivity.
            Bundle params = new Bundle();
            params.putString("MOVE_URL", url);
            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(params);
            webFragment.setRootActivity(this);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The first two animations play when the fragment is pushed, and the last two play
            // when Back pops it.
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            ft.replace(R.id.container, webFragment, "fragment_web");
            // Adding to the back stack lets Back restore the fragment that was in the container
            // before.
            ft.addToBackStack("fragment_web");
            ft.commit();
        }
    }

    /**
     * Passes the sentinel id "-1", so openAdDialog decrements the beacon's remaining count instead
     * of storing the date.
     */
    private void openAdDialogWithoutId(String uuid) {
        String id = "-1";
        openAdDialog(uuid, id);
    }

    /**
     * Finds the entry in beaconList whose uuid matches, decrements its remaining count, then logs
     * and tracks the event on the main thread. If no entry matches, it returns without doing
     * anything else.
     */
    private void notifyBeaconEntered(String uuid) {
        // 同じ処理を二度行わない
        if (beaconBusy) {
            return;
        }
        beaconBusy = true;
        BeaconStore.BeaconEntry targetBeacon = null;
        for (BeaconStore.BeaconEntry beacon : beaconList.getBeacons()) {
            if (beacon.getUuid().equals(uuid)) {
                targetBeacon = beacon;
                break;
            }
        }
        if (targetBeacon == null) {
            return;
        }

        // The count is decremented before the main-thread post, so it changes even if the posted
        // work runs later.
        BeaconText.decrementRemaining(this, uuid);

        // The id is copied into a final local so the anonymous Runnable can capture it.
        final int id = targetBeacon.getId();

        // Posting to the main looper makes logging and tracking run on the UI thread, whatever
        // thread delivered the beacon callback.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        Bundle params = new Bundle();
                        params.putInt("BEACON_ID", id);
                        logWarning("RootActivity", "beacon_notice", params);
                        // The event label is "beacon." followed by the numeric id. For example, id
                        // 12 gives "beacon.12".
                        String id2 = "beacon." + String.valueOf(id);
                        trackEvent("STAMP_BEACON_ADD_REQUEST_START", id2);
                    }
                }
        );
    }

    /**
     * Builds both action names by adding a fixed suffix to the package name. The package
     * jp.gartador.deucehair gives "jp.gartador.deucehair.sleep.recieve". Each call must be
     * matched by unregisterReceivers, because unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private void registerReceivers() {
        String sleepIntentAction = getPackageName() + ".sleep.recieve";
        IntentFilter sleepFilter = new IntentFilter(sleepIntentAction);
        registerReceiver(sleepReceiver, sleepFilter);
        String alertIntentAction = getPackageName() + ".alertstart.recieve";
        IntentFilter alertFilter = new IntentFilter(alertIntentAction);
        registerReceiver(alertStartReceiver, alertFilter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(sleepReceiver);
        unregisterReceiver(alertStartReceiver);
    }

    /**
     * Copies the flags and strings of the AppConfig singleton into fields. It also sets the static
     * isActive, so it must run before openMoveUrl for the URL branch to follow the current config.
     */
    private void loadSettings() {

        getResources();

        firstLaunch = AppConfig.getInstance().isH2m();
        pendingMessage = AppConfig.getInstance().getH2mTheme();
        emailAddress = AppConfig.getInstance().getH2mAddress();
        hasRemoteConfig = AppConfig.getInstance().isS2w();
        lastStampCode = AppConfig.getInstance().getS2wAddress();
        hasLinkB = AppConfig.getInstance().isH2w();
        lastBarcode = AppConfig.getInstance().getH2wAddress();
        hasFragmentRoute = AppConfig.getInstance().isH2me();
        lastToken = AppConfig.getInstance().getH2meTheme();
        hasIntroUrl = AppConfig.getInstance().isI2w();
        pendingUrlParam = AppConfig.getInstance().getI2wTheme();
        introUrl = AppConfig.getInstance().getI2wAddress();
        hasMemberCard = AppConfig.getInstance().isMeaca();
        hasMailAddress = AppConfig.getInstance().isS2m();
        lastLatitude = AppConfig.getInstance().getS2mTheme();
        lastLongitude = AppConfig.getInstance().getS2mAddress();
        hasChoice = AppConfig.getInstance().isH2s();
        lastSoundPath = AppConfig.getInstance().getH2sTheme();
        hasNewItems = AppConfig.getInstance().isW2s();
        lastSearchKeyword = AppConfig.getInstance().getW2sTheme();
        hasCouponUrl = AppConfig.getInstance().isC2w();
        couponUrl = AppConfig.getInstance().getC2wAddress();
        hasMenuUrl = AppConfig.getInstance().isM2w();
        lastGcmToken = AppConfig.getInstance().getM2wTheme();
        lastUserCode = AppConfig.getInstance().getM2wAddress();
        hasNewsLink = AppConfig.getInstance().isS2n();
        hasCoupon = AppConfig.getInstance().isS2c();
        hasStamp = AppConfig.getInstance().isS2me();
        guestMode = AppConfig.getInstance().isN2w();
        lastAlertTitle = AppConfig.getInstance().getN2wAddress();
        hasStampPage = AppConfig.getInstance().isN2s();
        couponUsed = AppConfig.getInstance().isI2c();
        callNumber = AppConfig.getInstance().getI2cNumber();
        analyticsOptOut = AppConfig.getInstance().getAnalyticsOpt();
        isActive = AppConfig.getInstance().isWakeBrowze();
        isSearchEnabled = AppConfig.getInstance().isSlideOn();
        lastMenuIndex = AppConfig.getInstance().getLastMenuIndex();
        isRestarted = AppConfig.getInstance().isMultiShop();
    }


    /**
     * The context, resources and fragmentManager are set first, because the later steps and
     * openMoveUrl depend on them.
     */
    private void initLayout() {
        this.callPending = false;
        this.appContext = this;
        this.resources = this.appContext.getResources();
        this.fragmentManager = getSupportFragmentManager();


        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // Below API 13 the display uses getWidth and getHeight. Newer versions fill a Point
        // through getSize.
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 13) {
            this.screenWidth = (float) disp.getWidth();
            this.density = (float) disp.getHeight();
        } else {
            Point size = new Point();
            disp.getSize(size);
            this.screenWidth = (float) size.x;
            this.density = (float) size.y;
        }
        // Both values are linear in screenWidth. A 1080 px width gives 1080 / 640 = 1.6875 for
        // startY and 1080 × 0.153 = 165.24 for lastX.
        this.startY = this.screenWidth / 640.0f;
        this.lastX = this.screenWidth * 0.153f;

        // The bitmap is decoded only to read its width. If it decoded 640 px wide on a 1080 px
        // screen, baseTextSize would be 1.6875.
        Bitmap bitmapBg = BitmapFactory.decodeResource(resources, R.drawable.setting_howto_bg);
        this.baseTextSize = this.screenWidth / ((float) bitmapBg.getWidth());
        this.scaleY = BitmapUtils.getScalingRatio(this) * this.baseTextSize;
        this.scaleY = BitmapUtils.getScalingRatio(this);

        // 画面幅ごとの基準dpi 7xx(320)、1080(480)、1440(560)
        DisplayMetrics dm = this.appContext.getResources().getDisplayMetrics();
        // Exact float comparisons pick the divisor, so a width of 1081 matches no branch. Any
        // width outside these cases leaves scaleFactor unchanged, which is 0 on a new activity.
        // For example, a width of 1080 with densityDpi 420 gives 420 / 480 = 0.875.
        if (this.screenWidth >= 720.0f && this.screenWidth <= 800.0f) {
            this.scaleFactor = ((float) dm.densityDpi) / 320.0f;
        } else if (this.screenWidth == 1080.0f) {
            this.scaleFactor = ((float) dm.densityDpi) / 480.0f;
        } else if (this.screenWidth == 1440.0f) {
            this.scaleFactor = ((float) dm.densityDpi) / 560.0f;
        }

        // The client is created only when missing, so repeated initLayout calls keep one client
        // and one listener.
        if (this.networkClient == null) {
            this.networkClient = new NetworkClient(this);
            this.networkClient.setListener(this);
        }

        // ユーザー情報・アプリの設定情報の初期化
        if (menuStyleConfig == null) {
            menuStyleConfig = new MenuStyleConfig();
        }
        menuStyleConfig.setScreenSize(this.screenWidth, this.density);
        if (dataManager == null) {
            dataManager = new ThemeButtonData();
        }
        if (appSettings == null) {
            appSettings = new AppConfig2();
        }
        if (memberInfo == null) {
            memberInfo = new UserSession(this);
        }
        if (appConfig == null) {
            appConfig = new UserSession(this);
        }

        if (cacheManager == null) {
            cacheManager = new StampCard();
        }

        if (networkHelper == null) {
            networkHelper = new ReserveData();
        }

        if (appState == null) {
            appState = new TimelineData(this);
        }
        if (favoriteData == null) {
            favoriteData = new ShopInfo();
        }
        if (appState2 == null) {
            appState2 = new ShopCategoryData();
        }
        if (locationManager == null) {
            locationManager = new ShopMenu();
        }
        if (bootInfo == null) {
            bootInfo = new ShopNews();
        }

        if (beaconStore == null) {
            beaconStore = new CouponData();
        }
        if (requestManager == null) {
            requestManager = new RequestData();
        }
        if (imageManager == null) {
            imageManager = new ImageData();
        }
        if (beaconManager == null) {
            beaconManager = new DialogAdData();
        }
        if (this.bitmapFileStore == null) {
            this.bitmapFileStore = new BitmapFileStore(this);
        }

        // MediaPlayer.create returns null if the resource cannot be prepared.
        this.audioPlayer = MediaPlayer.create(this, R.raw.audiostock_20705);
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }


    /**
     * Clears and nulls the static holders. Because they are static, this affects every instance
     * until initLayout runs again. It also tears down the WebView and the fragment back stack.
     */
    private void releaseResources() {
        this.networkClient = null;

        if (dataManager != null) {
            dataManager.clear();
        }
        dataManager = null;
        if (appSettings != null) {
            appSettings.clear();
        }
        appSettings = null;
        if (memberInfo != null) {
            memberInfo.clear();
        }
        memberInfo = null;
        if (cacheManager != null) {
            cacheManager.clear();
        }
        cacheManager = null;
        if (networkHelper != null) {
            networkHelper.clear();
        }
        networkHelper = null;
        if (appState != null) {
            appState.clear();
        }
        appState = null;
        if (favoriteData != null) {
            favoriteData.clear();
        }
        favoriteData = null;
        if (appState2 == null) {
            appState2 = new ShopCategoryData();
        }
        appState2 = null;
        if (locationManager != null) {
            locationManager.clear();
        }
        locationManager = null;
        if (bootInfo != null) {
            bootInfo.clear();
        }
        bootInfo = null;

        if (beaconStore != null) {
            beaconStore.clear();
        }
        beaconStore = null;
        // Loading is stopped and the clients are detached before destroy, so no callbacks reach
        // this activity afterwards.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops once for each back stack entry counted at the start. popBackStack is asynchronous,
        // so the entries are removed when the FragmentManager runs its pending operations.
        for (int backStackEntryCount = fragmentManager.getBackStackEntryCount(); backStackEntryCount > 0; backStackEntryCount--) {
            fragmentManager.popBackStack();
        }

        // This is only a request to the VM, which may ignore it.
        System.gc();
    }


}
