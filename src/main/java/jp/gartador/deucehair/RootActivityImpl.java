/*
 * Acts as the app's main FragmentActivity. It holds process-wide static data holders, references
 * to many screen fragments, and a large set of state flags. The logic shown here covers the
 * runtime permission flow for phone calls and for storage plus Bluetooth, routing WebView
 * JavaScript alerts to the introduce fragment, and a timed vibration that disables stamping. It
 * also swaps fragments with slide animations and plays a dimmed, full-screen stamp-complete
 * overlay. The permission methods share flags so that a request is repeated only on the first
 * attempt or when the system says a rationale is due. Both the vibration and the stamp overlay
 * call back into stampFragment, so it must be assigned before either runs.
 */
package jp.gartador.deucehair;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.analytics.Tracker;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.AppData;
import jp.gartador.deucehair.data.BeaconStore;
import jp.gartador.deucehair.data.CouponData;
import jp.gartador.deucehair.data.DialogAdData;
import jp.gartador.deucehair.data.MaintenanceData;
import jp.gartador.deucehair.data.MenuStyleConfig;
import jp.gartador.deucehair.data.QuantityResult;
import jp.gartador.deucehair.data.RankUpData;
import jp.gartador.deucehair.data.ReserveData;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.data.ShopCategoryData;
import jp.gartador.deucehair.data.ShopData;
import jp.gartador.deucehair.data.ShopInfo;
import jp.gartador.deucehair.data.ShopMenu;
import jp.gartador.deucehair.data.ShopNews;
import jp.gartador.deucehair.data.SpareDataA;
import jp.gartador.deucehair.data.SpareDataB;
import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.data.ThemeButtonData;
import jp.gartador.deucehair.data.TimelineData;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.CategoryFragment;
import jp.gartador.deucehair.fragment.CouponDetailFragment;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.SettingFragment;
import jp.gartador.deucehair.fragment.StampFragment;
import jp.gartador.deucehair.fragment.TimelineEditFragment;
import jp.gartador.deucehair.fragment.TopFragment;
import jp.gartador.deucehair.fragment.WebFragment;
import jp.gartador.deucehair.network.loader.NetworkClient;
import jp.gartador.deucehair.network.service.AlertStart;
import jp.gartador.deucehair.network.service.SleepReciever;
import jp.gartador.deucehair.prefs.ServerClock;

/**
 * Besides being the activity, it registers itself as the beacon listener, the logging sink for
 * LoggingFragment, the callback for IbeaconDialogFragment and the response listener for
 * NetworkClient, so those components report back here.
 */
public class RootActivityImpl extends FragmentActivity implements BeaconManager.BeaconListener, LoggingFragment.Logger,
        IbeaconDialogFragment.DialogCallback, NetworkClient.ResponseListener {

    /**
     * This is a non-static inner class, so every instance keeps a reference to its enclosing
     * RootActivityImpl; only a setter for the wrapped Button is shown.
     */
    public class ButtonItem {
        private Button button;

        public void setButton(Button button) {
            this.button = button;
        }
    }

    /**
     * These fields are static, so each exists once per process, is shared by every user of the
     * class, and outlives any single activity instance that is recreated.
     */
    public static boolean isActive;
    public static UserSession memberInfo;
    public static UserSession appConfig;
    public static TimelineData appState;

    /**
     * The value is in milliseconds, so 30000 is 30 seconds; it is public, static and not final, so
     * any code can change it for the whole process.
     */
    public static int timeoutMillis = 30000;

    public static boolean isDebug;
    public static boolean isActive2;

    /**
     * Each holder below is created eagerly when the class loads, so the static references start
     * out non-null.
     */
    public static MenuStyleConfig menuStyleConfig = new MenuStyleConfig();

    private final String logTag = "RootActivity";

    public static MaintenanceData preferenceHelper = new MaintenanceData();
    public static ThemeButtonData dataManager = new ThemeButtonData();
    public static AppConfig2 appSettings = new AppConfig2();
    public static StampCard cacheManager = new StampCard();

    public static QuantityResult menuIconConfig = new QuantityResult();
    public static ReserveData networkHelper = new ReserveData();
    public static ShopInfo favoriteData = new ShopInfo();
    public static ShopCategoryData appState2 = new ShopCategoryData();
    public static ShopCategory accessState = new ShopCategory();
    public static ShopData cacheManager2 = new ShopData();
    public static ShopMenu locationManager = new ShopMenu();
    public static ShopNews bootInfo = new ShopNews();
    public static CouponData beaconStore = new CouponData();
    public static SpareDataA requestManager = new SpareDataA();
    public static SpareDataB imageManager = new SpareDataB();
    public static DialogAdData beaconManager = new DialogAdData();
    public static BeaconStore beaconData = new BeaconStore();
    public static RankUpData rankUpData = new RankUpData();

    private Tracker analyticsTracker;

    /**
     * The array reference is final, but its two elements can still be reassigned.
     */
    public final String[] specialIds = new String[]{"277", "617"};

    public String currentTag;
    public int currentIndex;

    private String deviceId = "";
    private String installTag = "";
    /**
     * These three flags make up the permission state machine. The first marks a call request
     * waiting for a grant, the second stops a repeat call-permission prompt once one was issued
     * without a rationale, and the third does the same for the storage request.
     */
    private boolean isCallPermissionRequested = false;
    private boolean isStoragePermissionRequested = false;
    private boolean shouldShowCallRationale = false;
    /**
     * This starts as null, but the granted path of requestCallPermission shows it, so it must be
     * assigned before that path is reached.
     */
    private AlertDialog callDialog = null;
    private BeaconManager beaconClient;
    private jp.gartador.deucehair.fragment.registration.RegistrationTopFragment inviteController;
    public jp.gartador.deucehair.fragment.registration.RegistrationFragment favoriteShop;
    private jp.gartador.deucehair.fragment.transfer2.TransferFragment listFragment;
    private jp.gartador.deucehair.fragment.transfer.SettingTransferFragment changeTransFragment;
    private jp.gartador.deucehair.fragment.MemberFragment memberFragment;
    private jp.gartador.deucehair.fragment.MemberScanFragment barcodeFragment;
    private jp.gartador.deucehair.fragment.MemberCardFragment historyFragment;
    public jp.gartador.deucehair.fragment.MemberCardNewFragment memberCardFragment;
    private jp.gartador.deucehair.fragment.GuideFragment barcodeFragment2;
    private TopFragment qrFragment;
    private StampFragment stampFragment;
    private jp.gartador.deucehair.fragment.HistoryFragment cardFragment;
    private TimelineEditFragment cameraFragment;
    public NetworkClient networkClient;
    private jp.gartador.deucehair.network.oauth.FacebookFragment facebookFragment;
    public SettingFragment drawerFragment;
    public jp.gartador.deucehair.fragment.NavigationFragment navigationFragment;
    public jp.gartador.deucehair.fragment.FooterFragment footerFragment;
    private jp.gartador.deucehair.fragment.NewsFragment3 couponListFragment;
    public jp.gartador.deucehair.fragment.IntroduceFragment alertFragment;
    private jp.gartador.deucehair.fragment.NewsDetailFragment newsDetailFragment;
    public CategoryFragment loginFragment;
    private CouponDetailFragment couponDetailFragment;
    public WebFragment newsFragment;
    private IbeaconDialogFragment activeFragment;
    private WebView webView;
    private String currentCommand;
    /**
     * This is passed as the request code for the storage and Bluetooth permission request, so that
     * result comes back tagged 1 unless the counter is changed.
     */
    int counter = 1;
    /**
     * The system hands these codes back with each permission result; requestCallPermission uses
     * callRequestCode (1001).
     */
    public final int cameraRequestCode = 1000;
    public final int callRequestCode = 1001;
    public final int contactsRequestCode = 1002;
    public ButtonAdapter buttonAdapter;
    public boolean isDrawerOpen;
    public boolean isDrawerLocked;
    public AlertDialog confirmDialog;
    private Context context;
    private Resources resources;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    public jp.gartador.deucehair.common.dialog.TimelineImageSaver dataStore;
    public jp.gartador.deucehair.common.manager.CommonManager commonManager;
    DrawerLayout drawerLayout;
    public boolean isLoading2 = false;
    private ProgressDialog progressDialog = null;
    public float screenWidth = 0;
    private float density = 0;
    /**
     * baseScale and scaleY start at 0 and size and place the stamp overlay in showStampAnimation,
     * so they must be set to real screen scales before that method runs.
     */
    private float startY = 0;
    private float lastX = 0;
    private float baseScale = 0;
    private float scaleY = 0;
    public float scaleFactor = 1.0f;

    private boolean isDialogShowing = false;
    private boolean isAwaitingPermission = false;
    private boolean isThemeRequested = false;
    private boolean callPending = false;
    public boolean isPaused = false;
    public final boolean isDebug2 = false;
    public boolean firstLaunch = false;
    private String pendingMessage = "";
    private String emailAddress = "";
    public boolean hasRemoteConfig = false;
    private String lastStampCode = "";
    public boolean hasLinkB = false;
    private String lastBarcode = "";
    public boolean hasFragmentRoute = false;
    private String lastToken = "";
    public boolean hasIntroUrl = false;
    private String pendingUrlParam = "";
    private String introUrl = "";
    public boolean hasMemberCard = false;
    public boolean hasMailAddress = false;
    private String lastLatitude = "";
    private String lastLongitude = "";
    public boolean hasChoice = false;
    private String lastSoundPath = "";
    public boolean hasNewItems = false;
    private String lastSearchKeyword = "";
    public boolean hasNewsLink = false;
    public boolean hasCoupon = false;
    public boolean hasStamp = false;

    public boolean guestMode = false;

    private String lastAlertTitle = "";
    public boolean hasStampPage = false;
    public boolean couponUsed = false;
    private String callNumber = "";
    public boolean hasCouponUrl = false;
    private String couponUrl = "";
    public boolean hasMenuUrl = false;
    private String lastGcmToken = "";
    private String lastUserCode = "";
    public boolean analyticsOptOut = false;
    public boolean isSearchEnabled = false;
    public int callState = 0;
    private int installStep = 0;
    /**
     * Both objects are built together with the activity instance, not lazily.
     */
    private AlertStart alertStart = new AlertStart();
    private SleepReciever sleepReceiver = new SleepReciever();
    private boolean isBeaconRunning = false;
    private boolean isAnimationCancelled = false;
    private boolean isStampShowing = false;
    public boolean isAlertShowing = false;
    private boolean isBeaconAlerting = false;
    private boolean isBeaconEnabled = false;
    public boolean isInBackground = false;
    private boolean isVibrationLocked = false;
    private String beaconMessage = "";
    private Intent pendingIntent = null;
    private String soundName = "";
    private MediaPlayer mediaPlayer = null;
    /**
     * This starts as null and startVibration calls vibrate on it directly, so it must be assigned
     * first.
     */
    private Vibrator vibrator = null;
    public boolean isSoundPlaying = false;
    private boolean isSoundPrepared = false;
    public boolean isAppClosing = false;

    public RootActivityImpl() {
    }

    /**
     * This client handles every JavaScript alert itself. It always returns true, which tells the
     * WebView the alert was handled, so the default dialog is never shown.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The WebView is hidden on every alert, including empty ones. INVISIBLE keeps its
            // layout space, unlike GONE.
            RootActivityImpl.this.webView.setVisibility(View.INVISIBLE);
            // A null or empty message stops here after hiding the view, so alertFragment receives
            // only non-empty text.
            if (message == null || message.length() == 0) {
                return true;
            }

            RootActivityImpl.this.alertFragment.setShareText(message);
            return true;
        }
    }

    /**
     * Vibrates once for one second and disables stamping on the main thread. A timer separately
     * clears isVibrationLocked after the configured interval.
     */
    private void startVibration() {
        // the interval is given in seconds
        final long duration = Integer.valueOf(AppData.getInstance().getAlertIntervalSeconds()).intValue() * 1000;
        // The start time is captured before the timer starts, so the interval is measured from the
        // call, not from the first tick.
        final long startTime = System.currentTimeMillis();
        // Passing false makes this a non-daemon timer thread. It keeps running until it is
        // cancelled below.
        final Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - startTime;
                // The comparison is strict and ticks come every 100 ms from 100 ms on. With an
                // interval of 5 seconds (5000 ms), the unlock happens on the first tick where more
                // than 5000 ms have passed, about the 51st tick. After that the flag is cleared
                // and the timer stops.
                if (duration < elapsed) {
                    isVibrationLocked = false;
                    timer.cancel();
                }
            }
        }, 100L, 100L);
        // The vibration always lasts one second, whatever the configured interval is.
        vibrator.vibrate(1000L);
        // The TimerTask runs on the timer's own thread, so the fragment change is posted to the
        // main looper, the thread that may touch views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stampFragment.setStampEnabled(false);
            }
        });
    }

    /**
     * Shows callDialog once CALL_PHONE is available, and asks for the permission first when it is
     * not. The flag set here marks the call as pending, so the storage-explanation dialog can
     * resume it later.
     */
    private void requestCallPermission() {
        isCallPermissionRequested = true;

        // Runtime permissions apply only from API 23 (M). Below that the permission is granted at
        // install time and the code falls through to the dialog.
        if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M) {
            String[] permission = {
                    Manifest.permission.CALL_PHONE
            };

            int permissionCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (permissionCall != PackageManager.PERMISSION_GRANTED) {
                // 許可が得られていない
                boolean isShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE);
                // The request is sent the first time, or when the system asks for a rationale. If
                // the user has blocked further prompts, the rationale check is false and the flag
                // is already true, so nothing is shown and the method returns quietly with the
                // call still pending.
                if (isShowRequest || !shouldShowCallRationale) {
                    shouldShowCallRationale = true;
                    ActivityCompat.requestPermissions(this, permission, callRequestCode);
                }
                // Whatever the outcome, the ungranted path returns here. The grant or denial
                // arrives asynchronously through the activity's permission result with
                // callRequestCode.
                return;
            }
        }

        // 許可されている
        callDialog.show();

        // The pending marker is cleared only on the path where the dialog was actually shown.
        isCallPermissionRequested = false;
    }

    /**
     * Used when a permission has been refused. Its only button opens this app's system details
     * settings screen, where the user can grant the permission by hand.
     */
    private void showPermissionErrorDialog() {
        // ダイアログを表示して許可を促す
        String dialogTitle = getResources().getString(R.string.dialog_error_title);
        String dialogAttension = getResources().getString(R.string.dialog_permission_error);
        String dialogPositive = getResources().getString(R.string.dialog_button_permission_set);

        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogAttension)
                .setPositiveButton(
                        dialogPositive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package" scheme with this app's package name points the
                                // settings screen at this app and not at another one.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Builds the blocking explanation dialog and keeps it in confirmDialog. The negative button
     * carries the agree label and continues the permission flow. The positive button carries the
     * disagree label and finishes the activity.
     */
    private void showPermissionExplanationDialog() {

        String permitExplain = getResources().getString(R.string.dialog_exlain_permisstion_permit);
        String permitAttension = getResources().getString(R.string.dialog_explain_permission);
        String permitAgree = getResources().getString(R.string.dialog_expalain_permission_agree);
        String permitDisagree = getResources().getString(R.string.dialog_expalain_permission_disagree);

        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(permitExplain)
                .setMessage(permitAttension)
                .setNegativeButton(
                        permitAgree,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M) {
                                    // On API 23 and later, agreeing stores true through
                                    // ServerClock before any request is sent.
                                    ServerClock.getInstance(getApplicationContext()).setShowDialogPermission(true);

                                    String[] permission1 = {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.BLUETOOTH
                                    };

                                    // すべてのパーミッションが許可されているか
                                    boolean isShowDialogExternal1 = hasPermissions(RootActivityImpl.this, permission1);

                                    // WRITE_EXTERNAL_STORAGE is also checked on its own. The
                                    // request is made if it is missing or if any of the three
                                    // permissions is missing.
                                    int permissionExternal = ContextCompat.checkSelfPermission(RootActivityImpl.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                    if (permissionExternal != PackageManager.PERMISSION_GRANTED || !isShowDialogExternal1) {

                                        // Only the permissions still ungranted are requested, so
                                        // ones the user already allowed are not asked again.
                                        String[] ungranted = filterUngrantedPermissions(RootActivityImpl.this, permission1);

                                        // 許可が得られていない
                                        boolean isShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                        // The rationale check looks only at
                                        // WRITE_EXTERNAL_STORAGE. After the first request, a
                                        // repeat happens only when the system says a rationale is
                                        // due for that permission.
                                        if (isShowRequest || !isStoragePermissionRequested) {
                                            isStoragePermissionRequested = true;
                                            ActivityCompat.requestPermissions(RootActivityImpl.this, ungranted, counter);
                                        }
                                    } else {
                                        // 許可されている
                                        if (isCallPermissionRequested) {
                                            // When everything is granted, a call request that was
                                            // waiting takes priority over the theme tracking
                                            // event.
                                            requestCallPermission();
                                        } else if (!isThemeRequested) {
                                            trackEvent("BASE_THEMA_REQUEST_START", null);
                                        }
                                    }
                                } else {
                                    // Below API 23 there is nothing to request, so only the
                                    // tracking event is considered.
                                    if (!isThemeRequested) {
                                        trackEvent("BASE_THEMA_REQUEST_START", null);
                                    }
                                }

                                // These resets run on every agree path, even just after an
                                // asynchronous permission request has been sent, so they do not
                                // wait for its result.
                                isAwaitingPermission = false;
                                isThemeRequested = false;
                                callState = 0;
                            }
                        }
                )
                .setPositiveButton(
                        permitDisagree,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining closes this activity outright; no permission is
                                // requested.
                                finish();
                            }
                        }
                )
                .show();
        // This is called on the dialog that is already showing and blocks back-press and
        // outside-touch dismissal, so the user must pick one of the two buttons.
        confirmDialog.setCancelable(false);
    }

    /**
     * Shows a fragment in R.id.container and adds it to the back stack under the same tag used for
     * the fragment. Going back therefore returns to the previous screen.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.a();
        // The argument order is enter, exit, pop-enter, pop-exit. Pushing slides left and popping
        // the back stack slides right.
        transaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.b(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .d();
    }

    /**
     * Covers the screen with a 60% black layer and an animated stamp-complete image, then hands
     * back to stampFragment when the image is tapped. When state is true, imgName picks the image
     * and must not be null, because equals is called on it.
     */
    private void showStampAnimation(final boolean state, final String imgName) {
        // 画面メインレイアウト
        final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        // 背景を半透明にする
        final ImageView darkView = new ImageView(this);
        darkView.setBackgroundColor(Color.BLACK);
        darkView.setAlpha((float) 0.6);
        ViewGroup.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        darkView.setLayoutParams(layoutParams1);
        // The dim layer is added before the stamp image, so the image is drawn above it.
        rootLayout.addView(darkView);

        // 表示するアニメーション画像
        int resId;
        // Only when state is true do "bronze", "silver", "gold" and "platinum" select a ranked
        // image. Any other name, and the false case, use the plain stamp_complete drawable.
        if (state) {
            if (imgName.equals("bronze")) {
                resId = R.drawable.stamp_complete_bronze;
            } else if (imgName.equals("silver")) {
                resId = R.drawable.stamp_complete_silver;
            } else if (imgName.equals("gold")) {
                resId = R.drawable.stamp_complete_gold;
            } else if (imgName.equals("platinum")) {
                resId = R.drawable.stamp_complete_platinum;
            } else {
                resId = R.drawable.stamp_complete;
            }
        } else {
            resId = R.drawable.stamp_complete;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);

        // 画面サイズに合わせて画像をリサイズ
        if (baseScale != 1.0f) {
            // Any baseScale other than exactly 1.0 triggers a resize. For example, a 200×100
            // bitmap with baseScale 1.5 becomes 300×150.
            float newWidth = bitmap.getWidth() * baseScale;
            float newHeight = bitmap.getHeight() * baseScale;
            bitmap = BitmapUtils.scaleBitmap(bitmap, newWidth, newHeight);
        }
        // The margins use scaleY times baseScale. With scaleY 1.2 and baseScale 1.5, scale2 is
        // 1.8, so leftMargin is (int)(8×1.8)=14 and topMargin is (int)(95×1.8)=171, truncated
        // toward zero.
        float scale2 = scaleY * baseScale;

        // 重ねる画像の配置
        final ImageView stampView = new ImageView(this);
        stampView.setImageBitmap(bitmap);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 位置を調整
        layoutParams.leftMargin = (int) (8.0 * scale2);
        layoutParams.topMargin = (int) (95.0 * scale2);
        stampView.setLayoutParams(layoutParams);
        // A disabled view does not fire its click listener, so taps during the animation are
        // ignored until onAnimationEnd enables it.
        stampView.setEnabled(false);
        rootLayout.addView(stampView);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.stamp_complete_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Enabling the view here is what allows the tap-to-close listener to fire from
                // this point on.
                stampView.setEnabled(true);

                // The fragment's own stamp views are removed when the animation ends, while the
                // overlay stays until it is tapped.
                stampFragment.removeStampViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // 画面タッチでアニメーションを閉じる
        stampView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The removal is posted to the main looper and not run inline inside the click
                // callback.
                new Handler(Looper.getMainLooper()).
                        post(new Runnable() {

                            @Override
                            public void run() {
                                // When the animation has been cancelled, the tap leaves both
                                // overlay views in place and skips the fragment refresh.
                                if (isAnimationCancelled) {
                                    return;
                                }

                                // Both views are removed together, so the dimming never outlives
                                // the stamp image.
                                rootLayout.removeView(stampView);
                                rootLayout.removeView(darkView);
                                // 他と同じ形式でスタンプを見せる
                                if (state) {
                                    // The named image drives the redraw. In the false case, the
                                    // rank comes from memberInfo.getStampRank(), so memberInfo
                                    // must be set by then.
                                    stampFragment.refreshStampsForFrame(true, imgName);
                                } else {
                                    stampFragment.refreshStampsForFrame(true, memberInfo.getStampRank());
                                }
                            }
                        });
            }
        });

        // The animation starts only after both views are attached and the listeners are set, so
        // onAnimationEnd always finds the listener in place.
        stampView.startAnimation(animation);
    }
}
