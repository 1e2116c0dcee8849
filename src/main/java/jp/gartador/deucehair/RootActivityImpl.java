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
import jp.gartador.deucehair.data.RequestData;
import jp.gartador.deucehair.data.ImageData;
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

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.WebViewClient;
import jp.gartador.deucehair.common.bitmapcache.BitmapFileStore;
import jp.gartador.deucehair.common.dialog.TimelineImageSaver;
import jp.gartador.deucehair.fragment.IntroduceFragment;
import jp.gartador.deucehair.fragment.FooterFragment;
import jp.gartador.deucehair.fragment.MemberCardNewFragment;
import jp.gartador.deucehair.fragment.NavigationFragment;
import jp.gartador.deucehair.fragment.registration.RegistrationFragment;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.data.AppConfig;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.List;
import jp.gartador.deucehair.common.method.CryptoHelper;
import jp.gartador.deucehair.data.StoreInfo;
import jp.gartador.deucehair.fragment.registration.RegistrationTopFragment;
import android.text.SpannableStringBuilder;
import java.io.IOException;
import java.util.Iterator;
import jp.gartador.deucehair.data.SyncData;
import jp.gartador.deucehair.fragment.NewsDetailFragment;
import jp.gartador.deucehair.fragment.scan.QRCodeStampResult;
import jp.gartador.deucehair.fragment.transfer.SettingTransferFragment;
import jp.gartador.deucehair.fragment.transfer2.TransferFragment;
import org.xmlpull.v1.XmlPullParserException;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;
import jp.gartador.deucehair.beacon.model.BeaconRecord;
import jp.gartador.deucehair.network.service.SleepAlertDialogActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import jp.gartador.deucehair.fragment.AccessFragment;
import jp.gartador.deucehair.fragment.ChoiceFragment;
import jp.gartador.deucehair.fragment.CouponFragment;
import jp.gartador.deucehair.fragment.GuideFragment;
import jp.gartador.deucehair.fragment.HistoryFragment;
import jp.gartador.deucehair.fragment.MainSearchShopFragment;
import jp.gartador.deucehair.fragment.MemberScanFragment;
import jp.gartador.deucehair.fragment.MemberCardFragment;
import jp.gartador.deucehair.fragment.MemberFragment;
import jp.gartador.deucehair.fragment.NewsFragment2;
import jp.gartador.deucehair.fragment.MenuDetailFragment;
import jp.gartador.deucehair.fragment.NewsFragment;
import jp.gartador.deucehair.fragment.NewsFragment3;
import jp.gartador.deucehair.fragment.ReserveFragment;
import jp.gartador.deucehair.fragment.SettingDetailFragment;
import jp.gartador.deucehair.fragment.SettingTableFragment;
import jp.gartador.deucehair.fragment.ShopListFragment;
import jp.gartador.deucehair.fragment.TimelineDetailFragment;
import jp.gartador.deucehair.fragment.license.LicenseFragment;
import jp.gartador.deucehair.fragment.scan.BarcodeCameraFragment;
import jp.gartador.deucehair.fragment.scan.QRCodeCameraFragment;
import jp.gartador.deucehair.network.oauth.FacebookFragment;
import android.provider.MediaStore;
import jp.gartador.deucehair.common.base.ImageDialogFragment;
import android.content.ContentResolver;
import android.content.pm.Signature;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import jp.gartador.deucehair.common.method.ReceiveActivity;
import jp.gartador.deucehair.data.AppendUrlLoader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

/**
 * Besides being the activity, it registers itself as the beacon listener, the logging sink for
 * LoggingFragment, the callback for IbeaconDialogFragment and the response listener for
 * NetworkClient, so those components report back here.
 */
public class RootActivityImpl extends FragmentActivity implements BeaconManager.BeaconListener, LoggingFragment.Logger,
        IbeaconDialogFragment.DialogCallback, NetworkClient.ResponseListener {
    /**
     * These fields are static, so each exists once per process, is shared by every user of the
     * class, and outlives any single activity instance that is recreated.
     */
    /**
     * Static, so every instance shares it. loadSettings sets it from AppConfig.isWakeBrowze().
     * openMoveUrl reads it: true sends the URL to an external ACTION_VIEW intent, and false pushes
     * a WebFragment.
     */
    /**
     * Static and shared by all instances: when true, move_web requests and top-image URLs start an
     * ACTION_VIEW intent instead of an in-app WebFragment.
     */
    /**
     * Written under the isBrowser key when state is saved, and read back (then removed) on
     * restore.
     */
    public static boolean openInBrowser;
    /**
     * Both UserSession holders stay null until initLayout creates them. releaseResources clears
     * and nulls memberInfo only and leaves appConfig as it is.
     */
    /**
     * Static, so the user record is shared by every instance and every branch. Most request
     * parameters are built from its user id, and at APP_INFO_REQUEST an empty id is treated as no
     * registered user.
     */
    /**
     * Shared by every screen. The COUPON, STAMP, NEWS and USER branches dereference it, so it has
     * to be assigned before those replies arrive.
     */
    /**
     * Static session whose getUserId value is written into the contact mail body built for
     * move_contact.
     */
    /**
     * Static, so every instance shares it. Many branches of logWarning read the user id from it
     * for their parameter strings, so it must be set before those events arrive.
     */
    /**
     * Static, so every screen shares one session; appendMemberId, updateDrawerMenu and
     * dispatchKeyEvent all read its user id without checking the session itself for null.
     */
    /**
     * Shared static data for badge counts; getView dereferences it without a null check, so it
     * must be set before the menu is drawn.
     */
    public static UserSession memberInfo;
    public static UserSession appConfig;
    /**
     * Static timeline holder; REGIST_TIMELINE_ADD_REQUEST reads its items to decide whether the
     * first-install timeline entry still has to be posted.
     */
    /**
     * Unlike the holders below it, this one has no initializer, so it must be assigned before a
     * TIMELINE_REQUEST or USER_REQUEST reply is handled.
     */
    public static TimelineData timelineData;

    /**
     * The value is in milliseconds, so 30000 is 30 seconds; it is public, static and not final, so
     * any code can change it for the whole process.
     */
    /**
     * Holds 30000 milliseconds, that is 30 seconds.
     */
    /**
     * 30000 milliseconds, that is 30 seconds.
     */
    /**
     * 30 * 1000 gives 30000 milliseconds.
     */
    /**
     * Milliseconds, so 30000 is thirty seconds. Being static, it is one value shared by every
     * instance.
     */
    /**
     * Thirty seconds: 30 * 1000 = 30000 ms.
     */
    public static int timeoutMillis = 30000;
    // loader id of AccessFragment's map image requests, counted up after each request
    public static int requestId = 1;

    /**
     * Set to true in onActivityResult when the conditions for starting the beacon scan hold.
     */
    /**
     * True between onStart and onPause, exactly like isStarted.
     */
    public static boolean isForeground;
    public static boolean isStarted;

    /**
     * Each holder below is created eagerly when the class loads, so the static references start
     * out non-null.
     */
    /**
     * Supplies the icon ids, pressed-icon ids, labels, text colour and background colour that
     * setupMenuButton reads for each slot. It is static, so the this-qualified reads in
     * setupMenuButton reach the same shared object.
     */
    /**
     * These static holders start out filled, but releaseResources sets them to null. Code that
     * runs between a release and the next initLayout sees null here.
     */
    /**
     * These fields are static, so a new activity instance in the same process sees the values an
     * earlier instance left.
     */
    /**
     * These holders are created once at class load and last for the whole process. Each branch of
     * onResponse clears or resets a holder before parsing, so a holder reflects only the latest
     * reply of its kind.
     */
    public static MenuStyleConfig theme = new MenuStyleConfig();

    private final String logTag = "RootActivity";

    public static MaintenanceData maintenanceData = new MaintenanceData();
    /**
     * In menu item 8 its getButtonType maps appSettings.getButton2Id() to a type name, which is
     * then compared with "Payment".
     */
    public static ThemeButtonData dataManager = new ThemeButtonData();
    /**
     * Static settings whose flags choose between branches: favorite shops, beacons, introduction
     * guide, introduce coupons, rank-up stamps, user attributes and beacon stamp quantities.
     */
    /**
     * Static settings object read by logTagged for the top-image list (getTopImages) and for the
     * app name in the contact mail.
     */
    /**
     * Static settings object created when the class loads. logWarning reads the rank-up stamp
     * switch and the reservation URL and phone number from it.
     */
    /**
     * Supplies the sub-server URL for appendMemberId and the ibeacon flag for checkBeacons.
     */
    public static AppConfig2 appSettings = new AppConfig2();
    /**
     * Static stamp holder. getAuthorCount decides whether the install stamp is added and supplies
     * UNREAD_STAMP_ADDNUM; getCellCount supplies the quantity when a completed card is exchanged
     * for a coupon.
     */
    /**
     * Created when the class loads and shared by all instances; the adapter compares its getAuthorCount() value
     * with memberInfo.getSeenStampCount() to decide whether to show a NEW badge.
     */
    public static StampCard stampCard = new StampCard();

    public static QuantityResult quantityResult = new QuantityResult();
    public static ReserveData reserveData = new ReserveData();
    /**
     * Its top image link is the fallback URL for menu item 8 when payment and both reserve modes
     * are off.
     */
    public static ShopInfo favoriteData = new ShopInfo();
    public static ShopCategoryData categoryData = new ShopCategoryData();
    public static ShopCategory shopCategory = new ShopCategory();
    public static ShopData shopData = new ShopData();
    public static ShopMenu shopMenu = new ShopMenu();
    /**
     * Static news holder, handed to memberInfo.applyCouponList near the end of first registration.
     */
    public static ShopNews newsData = new ShopNews();
    public static CouponData couponData = new CouponData();
    public static RequestData requestManager = new RequestData();
    public static ImageData imageManager = new ImageData();
    /**
     * checkBeacons asks it whether a dialog may be shown
     * and walks its ads.
     */
    public static DialogAdData dialogAdData = new DialogAdData();
    public static BeaconStore beaconData = new BeaconStore();
    /**
     * Static holder whose rank-up result and stamp rank feed showStampAnimation after a
     * completed-card coupon is issued.
     */
    public static RankUpData rankUpData = new RankUpData();

    /**
     * Created on the first trackScreen call and kept for later calls.
     */
    /**
     * Built lazily on the first trackEvent call and reused afterwards.
     */
    private Tracker analyticsTracker;

    /**
     * The array reference is final, but its two elements can still be reassigned.
     */
    /**
     * As a blank final, it must be assigned exactly once in every constructor.
     */
    /**
     * Only its first two entries are read here: when the app id equals either one, the member card
     * number is sent as card_number instead of membership_number.
     */
    public final String[] specialIds = new String[]{"277", "617"};

    public String currentTag;
    public int currentIndex;

    /**
     * Filled once in onCreate from BitmapUtils.getDeviceId and returned by getAppDeviceId.
     */
    private String deviceId = "";
    /**
     * Read in REGIST_DEVICE_REQUEST, so it must be non-null there; when it already equals
     * INSTALL_END, that branch stops after hiding the progress indicator.
     */
    /**
     * Chooses which request the member_regist flow starts when no earlier step has returned. A
     * null or empty value falls back to USER_REGIST_REQUEST_START.
     */
    /**
     * Read in onCreate from preferences named appCode_shopCode, for example "abc_001", key
     * INSTALL_TAG, defaulting to "".
     */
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
    /**
     * Created and started only when the debug string resource equals "1".
     */
    private BeaconManager beaconManager;
    private jp.gartador.deucehair.fragment.registration.RegistrationTopFragment registrationTopFragment;
    /**
     * Registration form. It supplies the attribute parameters appended to user updates and a queue
     * of favorite shop ids that the favorite loops poll one per request.
     */
    /**
     * Replaced by a new RegistrationFragment on every move_registration, so no earlier instance is
     * reused.
     */
    public jp.gartador.deucehair.fragment.registration.RegistrationFragment registrationFragment;
    private jp.gartador.deucehair.fragment.transfer2.TransferFragment transferFragment;
    private jp.gartador.deucehair.fragment.transfer.SettingTransferFragment changeTransFragment;
    private jp.gartador.deucehair.fragment.MemberFragment memberFragment;
    private jp.gartador.deucehair.fragment.MemberScanFragment barcodeFragment;
    public jp.gartador.deucehair.fragment.MemberCardFragment memberCardViewFragment;
    public jp.gartador.deucehair.fragment.MemberCardNewFragment memberCardFragment;
    private jp.gartador.deucehair.fragment.GuideFragment guideFragment;
    /**
     * Its tag is the one dispatchKeyEvent compares against to decide that Back should finish the
     * activity.
     */
    private TopFragment topFragment;
    private StampFragment stampFragment;
    private jp.gartador.deucehair.fragment.HistoryFragment historyFragment;
    /**
     * Set to null at the start of every logTagged call, so the null check in move_timeline always
     * builds a fresh TimelineEditFragment.
     */
    private TimelineEditFragment timelineEditFragment;
    /**
     * Used inside onResponse to send the follow-up USER_UPDATE_REQUEST, so it must be set before a
     * USER_REQUEST reply arrives.
     */
    public NetworkClient networkClient;
    private jp.gartador.deucehair.network.oauth.FacebookFragment facebookFragment;
    /**
     * Rebuilt on every move_setting request rather than cached.
     */
    public SettingFragment settingFragment;
    public jp.gartador.deucehair.fragment.NavigationFragment headerBar;
    public jp.gartador.deucehair.fragment.FooterFragment footerBar;
    /**
     * One NewsFragment3 instance cached and shared by the stamp, news, drawer, top and
     * top-image routes; whichever route comes first creates it.
     */
    private jp.gartador.deucehair.fragment.NewsFragment3 couponListFragment;
    /**
     * Besides the introduce screen, this fragment receives the text of JavaScript alerts through
     * JsAlertChromeClient, which calls it without a null check.
     */
    public jp.gartador.deucehair.fragment.IntroduceFragment introduceFragment;
    private jp.gartador.deucehair.fragment.NewsDetailFragment newsDetailFragment;
    // Fragments.
    public CategoryFragment categoryFragment;
    private CouponDetailFragment couponDetailFragment;
    /**
     * The current in-app web screen; while currentDrawerSlot is 8 a later move_web without a "Drawer" key
     * updates it through readArguments instead of pushing a new one.
     */
    public WebFragment webFragment;
    /**
     * openAdDialog returns at once while this is non-null, so only one ad dialog exists at a time.
     */
    /**
     * When non-null, it is closed through dismissLoading before move_web opens an in-app page.
     */
    /**
     * dismissLoading dismisses and clears this, so it must be non-null when that method runs.
     */
    private IbeaconDialogFragment adDialogFragment;
    /**
     * While visible, Back hides it instead of navigating or finishing.
     */
    private WebView webView;
    private String currentCommand;
    /**
     * This is passed as the request code for the storage and Bluetooth permission request, so that
     * result comes back tagged 1 unless storageRequestCode is changed.
     */
    int storageRequestCode = 1;
    /**
     * The system hands these codes back with each permission result; requestCallPermission uses
     * callRequestCode (1001).
     */
    public final int cameraRequestCode = 1000;
    public final int callRequestCode = 1001;
    public final int phoneStateRequestCode = 1002;
    public ButtonAdapter buttonAdapter;
    public boolean isDrawerOpen;
    public boolean isDrawerLocked;
    public AlertDialog confirmDialog;
    private Context context;
    /**
     * Used by PageWebViewClient for the loading message; onCreate fills it only if it is still
     * null.
     */
    private Resources resources;
    /**
     * Every drawer item except 0, and item 8 when openInBrowser is true, calls popBackStack("fragment_top", 0) on
     * it before logging.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    public jp.gartador.deucehair.common.dialog.TimelineImageSaver imageSaver;
    /**
     * Package-private, and used first in every button tap, so it must be assigned before any menu
     * button is pressed or the handler throws a NullPointerException.
     */
    public DrawerLayout drawerLayout;
    /**
     * Raised when a chain that blocks the screen starts, and cleared at the chain's end or from
     * its error dialogs. It always changes together with a setProgressVisible call.
     */
    /**
     * onResponse sets this false on the null-reply, maintenance and IOException paths.
     */
    public boolean isLoading = false;
    /**
     * Activity-level loading dialog driven by setProgressVisible; it is separate from the dialog
     * that PageWebViewClient keeps for page loads.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Sets the icon edge to 9 percent of this width, truncated: 1080 gives 97.2, which becomes a
     * 97-pixel square.
     */
    /**
     * Pixel width of the default display, taken in initLayout. The scale values below and
     * theme.setScreenSize are derived from it.
     */
    public float screenWidth = 0;
    /**
     * Holds the display height in pixels (getHeight or size.y). It is passed
     * as the second argument of setScreenSize.
     */
    private float screenHeight = 0;
    /**
     * baseTextSize and scaleY start at 0 and size and place the stamp overlay in showStampAnimation,
     * so they must be set to real screen scales before that method runs.
     */
    private float layoutRatio = 0;
    private float lastX = 0;
    /**
     * Multiplied by 20 and scaleFactor for the menu text size: base 1.0 and scale 0.75 give 15,
     * which setTextSize treats as scaled pixels.
     */
    private float baseTextSize = 0;
    private float scaleY = 0;
    public float scaleFactor = 1.0f;

    private boolean isDialogShowing = false;
    private boolean isAwaitingPermission = false;
    /**
     * Set to true on every activity result, before the request code is even checked, including
     * cancelled ones.
     */
    private boolean isThemeRequested = false;
    /**
     * Both buttons of the call dialog clear this, and so does clearCallPending.
     */
    /**
     * Re-entry guard for logTagged: while true every call returns at once. Only clearCallPending
     * and the direct resets after error dialogs, empty top-image targets and the rule/privacy
     * redirect clear it.
     */
    private boolean callPending = false;
    /**
     * While true, each registration step shows a long toast carrying a fixed code.
     */
    public boolean showStepToasts = false;
    public final boolean isDebug2 = false;
    /**
     * These sixteen flags are read only when APPS_REQUEST arrives. The first true flag in the
     * if/else chain there picks the theme and button override, and all sixteen are packed into one
     * bitmask.
     */
    /**
     * The flag and value pairs below choose how a destination opens: history can go to
     * h2mAddress or the h2wAddress URL, stamp to s2wAddress or s2mAddress, news
     * to n2wAddress, coupon to c2wAddress, and the menu web screen to m2wAddress.
     */
    public boolean h2m = false;
    private String h2mTheme = "";
    private String h2mAddress = "";
    public boolean s2w = false;
    private String s2wAddress = "";
    public boolean h2w = false;
    private String h2wAddress = "";
    public boolean h2me = false;
    private String h2meTheme = "";
    /**
     * Tested before i2c, so when both are true the intro URL wins over the phone
     * call.
     */
    public boolean i2w = false;
    private String i2wTheme = "";
    private String i2wAddress = "";
    /**
     * Chooses between the two member-card log actions when menu item 1 is tapped.
     */
    /**
     * Picks the drawer event: true sends move_member_card, false sends move_member_card_new.
     */
    public boolean hasMemberCard = false;
    public boolean s2m = false;
    private String s2mTheme = "";
    private String s2mAddress = "";
    public boolean h2s = false;
    private String h2sTheme = "";
    /**
     * When true, menu item 8 logs move_web at once with no URL and skips the currentDrawerSlot update.
     */
    public boolean w2s = false;
    private String w2sTheme = "";
    public boolean s2n = false;
    public boolean s2c = false;
    public boolean s2me = false;

    public boolean n2w = false;

    private String n2wAddress = "";
    public boolean n2s = false;
    public boolean i2c = false;
    private String i2cNumber = "";
    public boolean c2w = false;
    private String c2wAddress = "";
    public boolean m2w = false;
    private String m2wTheme = "";
    private String m2wAddress = "";
    /**
     * Passed to setAppOptOut only when trackScreen first creates the tracker.
     */
    public boolean analyticsOptOut = false;
    public boolean slideOn = false;
    /**
     * 画面遷移 の現在状態保持用フィールド
     * 画面遷移に応じて下記の値が更新される
     * 同じ画面への遷移を無効化するための情報
     */
    /**
     * Both buttons of the call confirmation dialog reset this to 0.
     */
    /**
     * The value 8 makes move_web reuse the current webFragment unless the payload has a "Drawer"
     * key.
     */
    public int currentDrawerSlot = 0;
    /**
     * Retry counter for the first-news registration step; raised on each failure up to 5 and reset
     * to 0 on success.
     */
    private int installStep = 0;
    /**
     * Both objects are built together with the activity instance, not lazily.
     */
    private AlertStart alertStart = new AlertStart();
    private SleepReciever sleepReceiver = new SleepReciever();
    private boolean isBeaconRunning = false;
    /**
     * Set true the first time a complete_stamp event is handled. While it is true, later
     * complete_stamp events are ignored, and NEC and QR stamp adds are refused with the network
     * error dialog.
     */
    private boolean isAnimationCancelled = false;
    private boolean isStampShowing = false;
    public boolean isAlertShowing = false;
    private boolean isBeaconAlerting = false;
    private boolean isBeaconEnabled = false;
    public boolean isInBackground = false;
    /**
     * notifyBeaconEntered sets this before looking up the beacon, so later calls return at once
     * until something clears it. It stays set even when no beacon entry matches.
     */
    /**
     * Cleared when a QR code stamp attempt fails, just before the error alert.
     */
    /**
     * When true, the type-2 branch does nothing.
     */
    /**
     * While true, move_qrcode shows the stamp network error dialog instead of opening the QR
     * camera.
     */
    /**
     * Set just before a stamp add request starts. While it is true, further NEC or QR stamp adds
     * are refused until something clears it.
     */
    private boolean beaconBusy = false;
    private String beaconMessage = "";
    /**
     * Holds the dialog intent. While it is non-null, the non-debug ad path sends no further
     * messages.
     */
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
            // A null or empty message stops here after hiding the view, so introduceFragment receives
            // only non-empty text.
            if (message == null || message.length() == 0) {
                return true;
            }

            RootActivityImpl.this.introduceFragment.setShareText(message);
            return true;
        }
    }

    /**
     * Vibrates once for one second and disables stamping on the main thread. A timer separately
     * clears beaconBusy after the configured interval.
     */
    private void startVibration() {
        // the interval is given in seconds
        final long duration = Integer.valueOf(AppConfig.getInstance().getBeaconStampInterval()).intValue() * 1000;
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
                    beaconBusy = false;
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
                                            ActivityCompat.requestPermissions(RootActivityImpl.this, ungranted, storageRequestCode);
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
                                currentDrawerSlot = 0;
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
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The argument order is enter, exit, pop-enter, pop-exit. Pushing slides left and popping
        // the back stack slides right.
        transaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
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
        if (baseTextSize != 1.0f) {
            // Any baseTextSize other than exactly 1.0 triggers a resize. For example, a 200×100
            // bitmap with baseTextSize 1.5 becomes 300×150.
            float newWidth = bitmap.getWidth() * baseTextSize;
            float newHeight = bitmap.getHeight() * baseTextSize;
            bitmap = BitmapUtils.scaleBitmap(bitmap, newWidth, newHeight);
        }
        // The margins use scaleY times baseTextSize. With scaleY 1.2 and baseTextSize 1.5, scale2 is
        // 1.8, so leftMargin is (int)(8×1.8)=14 and topMargin is (int)(95×1.8)=171, truncated
        // toward zero.
        float scale2 = scaleY * baseTextSize;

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

    /*
     * Builds the app's root activity: it holds the data shared across the app in static fields, turns
     * drawer-menu slots into styled buttons, and routes button taps to navigation and logging.
     * setupMenuButton reads the static theme and appSettings to pick an icon, a pressed icon
     * and a label for a slot, sizes them from screenWidth, baseTextSize and scaleFactor, and attaches
     * a click handler that uses currentDrawerSlot to ignore repeated taps on the current item. The two WebView
     * clients work as a pair: PageWebViewClient shows a progress dialog while a page loads, then
     * injects script that raises a JavaScript alert, which JsAlertChromeClient relays to
     * introduceFragment. resources, the size fields, drawerLayout and fragmentManager must be set before
     * any button is built or tapped.
     */
    /**
     * The static fields below belong to the class, not the instance, so every instance and any other
     * class reading them share the same objects. Those created with new are non-null from class load,
     * while appConfig, memberInfo and timelineData start as null until assigned.
     */
    public String appCode;
    public int slideTime;
    public BitmapFileStore bitmapFileStore;
    public boolean hasShopLink;
    public boolean isLaunched;

    //===============================================================================================
    /**
     * メニュー画面内のメニューボタンを更新します
     * @param index メニュー項目の番号
     * @param ownerButton 設定対象のボタン
     * @return ボタンを設定した場合 true
     */
    private boolean setupMenuButton(final int index, Button ownerButton) {

        // Without resources no drawable can be loaded, so the button is left untouched and false
        // is returned.
        if(this.resources == null) return false;

        if(this.theme == null) return false;

        // These defaults stand for an empty slot: an index outside 0 to 10 matches no case,
        // iconDrawable stays 0, and the method returns false.
        String label = "";
        int iconDrawable = 0;
        Drawable button_nor = null;
        Drawable button_pre = null;

        // メニュー項目の画像・文字を取得
        switch (index)
        {
            case 0:
                iconDrawable = this.theme.menuItemIcon0;
                // An icon id of 0 or less marks the slot as unused, so the pressed drawable and
                // label are read only for a positive id.
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon0);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed0);
                    label = this.theme.menuItemLabel0;
                }
                break;
            case 1:
                iconDrawable = this.theme.menuItemIcon1;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon1);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed1);
                    label = this.theme.menuItemLabel1;
                }
                break;
            case 2:
                iconDrawable = this.theme.menuItemIcon2;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon2);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed2);
                    label = this.theme.menuItemLabel2;
                }
                break;
            case 3:
                iconDrawable = this.theme.menuItemIcon3;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon3);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed3);
                    label = this.theme.menuItemLabel3;
                }
                break;
            case 4:
                iconDrawable = this.theme.menuItemIcon4;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon4);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed4);
                    label = this.theme.menuItemLabel4;
                }
                break;
            case 5:
                iconDrawable = this.theme.menuItemIcon5;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon5);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed5);
                    label = this.theme.menuItemLabel5;
                }
                break;
            case 6:
                iconDrawable = this.theme.menuItemIcon6;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon6);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed6);
                    label = this.theme.menuItemLabel6;
                }
                break;
            case 7:
                iconDrawable = this.theme.menuItemIcon7;
                if(iconDrawable > 0){
                    // With a favourite shop category, slot 7 shows the search icon, pressed icon
                    // and label. iconDrawable still holds menuItemIcon7, and that id is what the
                    // bounds decode below reads. The click handler tests the same condition to
                    // choose its log action.
                    if(appSettings.isFavoriteShopCategory())
                    {
                        button_nor = resources.getDrawable(this.theme.searchIcon);
                        button_pre = resources.getDrawable(this.theme.searchPressed);
                        label = this.theme.searchLabel;
                    }
                    else
                    {
                        button_nor = resources.getDrawable(this.theme.menuItemIcon7);
                        button_pre = resources.getDrawable(this.theme.menuItemPressed7);
                        label = this.theme.menuItemLabel7;
                    }
                }
                break;
            case 8:
                iconDrawable = this.theme.menuItemIcon8;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon8);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed8);
                    label = this.theme.menuItemLabel8;
                }
                break;
            case 9:
                iconDrawable = this.theme.menuItemIcon9;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon9);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed9);
                    label = this.theme.menuItemLabel9;
                }
                break;
            case 10:
                iconDrawable = this.theme.menuItemIcon10;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.theme.menuItemIcon10);
                    button_pre = resources.getDrawable(this.theme.menuItemPressed10);
                    label = this.theme.menuItemLabel10;
                }
                break;
        }

        // The rest of the setup runs only for a configured slot. This is the only path that
        // returns true.
        if(iconDrawable > 0) {

            //ボタン画像のサイズをチェック
            BitmapFactory.Options op = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource fills only the size fields of op and
            // allocates no pixels.
            op.inJustDecodeBounds = true;
            op.inDensity = this.resources.getDisplayMetrics().densityDpi;
            op.inScaled = true;
            op.inSampleSize = 1;
            BitmapFactory.decodeResource(this.resources, iconDrawable, op);
            //ボタン画像のサイズをチェック

            //相対サイズ
            int iconSize  = (int)(screenWidth*0.09*1.0);
            // 0 dip converts to 0 px, so the icon sits at the top of its bounds. The icon square
            // spans iconSize pixels, 97 for a 1080-wide screen.
            int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());;
            // The gap between icon and text: 12 dip is 36 px on a device with density 3.0.
            int paddingLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
            //テキストサイズ
            int textSize = (int)(20 * baseTextSize * scaleFactor);

            //========================================================
            //
            //ボタンのイメージを設定
            //
            StateListDrawable states = new StateListDrawable();
            // StateListDrawable uses the first state that matches, so pressed is listed first and
            // the negated pressed state covers everything else. setCompoundDrawables draws only
            // inside bounds set beforehand, which is why setBounds comes before it.
            states.addState(new int[]{android.R.attr.state_pressed}, button_pre);
            states.addState(new int[]{-android.R.attr.state_pressed}, button_nor);
            //
            //ボタンのイメージを設定
            //========================================================

            //========================================================
            //
            //サイズ・位置を調整
            //
            //ボタンのイメージの大きさを調整
            states.setBounds(0, topMargin, (int)(iconSize*1.0), iconSize+topMargin);
            //テキスト・イメージの共通設定
            ownerButton.setCompoundDrawables(states, null, null, null);
            //テキストとイメージの間隔を設定
            ownerButton.setCompoundDrawablePadding(paddingLeft);
            //テキストのフォントサイズを設定
            ownerButton.setTextSize(textSize);
            //テキストのカラーを設定
            ColorStateList colorStates = new ColorStateList(
                new int[][] {
                    new int[] { android.R.attr.state_pressed },    // pressed
                    new int[] {-android.R.attr.state_pressed },    // not pressed
                },
                new int[] {
                    Color.WHITE,
                    this.theme.textColor,
                }
            );
            //テキストのカラーを設定
            ownerButton.setTextColor(colorStates);

            //ボタン状態別の背景色
            StateListDrawable drawable = new StateListDrawable();
            // Selected and pressed both use backgroundColor. No default entry is added, so in any
            // other state the drawable draws nothing and the button background is transparent.
            drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(this.theme.backgroundColor));
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(this.theme.backgroundColor));
            //APIレベルが16未満の場合
            if (Build.VERSION.SDK_INT < 16) {
                //ボタンonPress時の背景色設定（無背景も含む）
                ownerButton.setBackgroundDrawable(drawable);
            } else {
                //ボタンonPress時の背景色設定（無背景も含む）
                ownerButton.setBackground(drawable);
            }

            //テキストスタイルセット
            ownerButton.setTypeface(null, Typeface.BOLD);
            //テキスト・イメージ位置セット
            ownerButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            //
            //サイズ・位置を調整
            //========================================================

            //テキストセット
            ownerButton.setText(label);

            //メニューボタンクリック時の処理
            final int finalPosition = index;
            // index is captured as finalPosition for the handler. Apart from slot 8, every branch
            // follows the same order: return if currentDrawerSlot already equals the slot, store the slot,
            // call fragmentManager.popBackStack("fragment_top", 0) (slot 0 skips this), then log a "Drawer"
            // action.
            ownerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //ドロワーメニュー閉じる
                    drawerLayout.closeDrawer(Gravity.LEFT);

                    // The early returns below come after the drawer call above, so a repeated tap
                    // still reaches the drawer and only skips navigation and logging.
                    switch (finalPosition)
                    {
                        case 0:
                            //---------------------------------------------------------------
                            /**
                             * Topボタン押下
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 0) {
                                return;
                            }
                            currentDrawerSlot = 0;

                            // Unlike the other slots, Top makes no fragmentManager call before
                            // logging.
                            logTagged("Drawer","move_home",null);

                            break;

                        case 1:
                            //---------------------------------------------------------------
                            /**
                             * メンバーカードPressed
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 1) {
                                return;
                            }
                            currentDrawerSlot = 1;

                            fragmentManager.popBackStack("fragment_top", 0);

                            // The log action depends on whether the member already has a card.
                            if(hasMemberCard)   logTagged("Drawer","move_member_card",null);
                            else                logTagged("Drawer","move_member_card_new",null);

                            break;

                        case 2:
                            //---------------------------------------------------------------
                            /**
                             * スタンプカードPressed
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 2) {
                                return;
                            }
                            currentDrawerSlot = 2;

                            fragmentManager.popBackStack("fragment_top", 0);

                            logTagged("Drawer","move_stamp",null);

                            break;

                        case 3:
                            //---------------------------------------------------------------
                            /**
                             * 履歴Pressed
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 3) {
                                return;
                            }
                            currentDrawerSlot = 3;

                            fragmentManager.popBackStack("fragment_top", 0);

                            logTagged("Drawer","move_history",null);

                            break;

                        case 4:
                            //---------------------------------------------------------------
                            /**
                             * ニュースPressed
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 4) {
                                return;
                            }
                            currentDrawerSlot = 4;

                            fragmentManager.popBackStack("fragment_top", 0);

                            logTagged("Drawer","move_news",null);

                            break;

                        case 5:
                            //---------------------------------------------------------------
                            /**
                             * メニューPressed
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 5) {
                                return;
                            }
                            currentDrawerSlot = 5;

                            fragmentManager.popBackStack("fragment_top", 0);

                            logTagged("Drawer","move_menu_category",null);

                            break;

                        case 6:
                            //---------------------------------------------------------------
                            /**
                             * 紹介
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 6) {
                                return;
                            }
                            currentDrawerSlot = 6;

                            fragmentManager.popBackStack("fragment_top", 0);

                            logTagged("Drawer","move_introduce",null);

                            break;

                        case 7:
                            //---------------------------------------------------------------
                            /**
                             * 店舗を探すまたはアクセス
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 7) {
                                return;
                            }
                            currentDrawerSlot = 7;

                            fragmentManager.popBackStack("fragment_top", 0);

                            // Uses the same test that chose the search or default icon when the
                            // button was built.
                            if(appSettings.isFavoriteShopCategory())
                            {
                                logTagged("Drawer","move_search_shop",null);
                            }
                            else
                            {
                                logTagged("Drawer","move_access",null);
                            }
                            break;

                        case 8:
                            //---------------------------------------------------------------
                            /**
                             * Webページ
                             */
                            //---------------------------------------------------------------
                            String menuUrl = "";
                            //Webへ直接遷移
                            if(w2s) {
                                // This break comes before the currentDrawerSlot check, so currentDrawerSlot keeps
                                // its old value and every repeated tap is logged again.
                                logTagged("Drawer","move_web",null);
                                break;
                            }
                            //その他
                            else {
                                // The type name from dataManager applies only while payment is
                                // off, because isPaymentOn forces "Payment".
                                String confirmName = RootActivityImpl.dataManager.getButtonName(appSettings.getButton2Id());

                                if (appSettings.isPaymentOn()) {
                                    confirmName = "Payment";
                                }
                                //決済選択肢がなく、ネット決済の場合
                                if (confirmName.equals("Payment") || appSettings.isPaymentOn()) {
                                    // Payment takes priority over both reservation modes.
                                    menuUrl = appSettings.getPaymentUrl();
                                }
                                //ビズパレットを使用したネット予約
                                else if (appSettings.isBizPaletteStoreOn()) {
                                    //予約 電話番号
                                    if (appSettings.getReserveTel() != null && !appSettings.getReserveTel().equals("")) {
                                        // A reservation phone number wins over a reservation URL.
                                        // Returning here skips the currentDrawerSlot update, so each tap
                                        // calls openPendingLink again.
                                        openPendingLink();
                                        return;
                                    }
                                    //予約 URL
                                    else if (appSettings.getReserveUrl() != null && !appSettings.getReserveUrl().equals("")) {
                                        Bundle params = new Bundle();
                                        // With neither a phone number nor a URL set, menuUrl stays
                                        // the empty string and is still passed on below as
                                        // MOVE_URL.
                                        menuUrl = appSettings.getReserveUrl();
                                        params.putString("MOVE_URL", menuUrl);
                                        params.putString("ACCESS", "1");
                                    }
                                }
                                //独自ネット予約
                                else if (appSettings.isReserve()) {
                                    //予約 電話番号
                                    if (appSettings.getReserveTel() != null && !appSettings.getReserveTel().equals("")) {
                                        openPendingLink();
                                        return;
                                    }
                                    //予約 URL
                                    else if (appSettings.getReserveUrl() != null && !appSettings.getReserveUrl().equals("")) {
                                        menuUrl = appSettings.getReserveUrl();
                                    }
                                } else {
                                    // When payment and both reservation modes are off, the
                                    // destination falls back to the shop's top image link.
                                    menuUrl = favoriteData.getTopImageLink();
                                }
                            }

                            // The duplicate check comes after the URL has been resolved, so a
                            // repeated tap still evaluates the configuration before it is ignored.
                            if(currentDrawerSlot == 8) {
                                return;
                            }
                            currentDrawerSlot = 8;

                            // The fragment call depends on the static openInBrowser flag, not on the
                            // slot, unlike the other slots.
                            if(openInBrowser == false) {
                                fragmentManager.popBackStack("fragment_top", 0);
                            }
                            // Unlike the other slots, the log call here carries a bundle: the
                            // resolved URL under MOVE_URL and a Drawer flag set to true.
                            Bundle params = new Bundle();
                            params.putString("MOVE_URL", menuUrl);
                            params.putBoolean("Drawer",true);
                            jp.gartador.deucehair.RootActivityImpl.this.logTagged("Drawer","move_web",params);

                            break;

                        case 9:
                            //---------------------------------------------------------------
                            /**
                             * クーポン
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 9) {
                                return;
                            }
                            currentDrawerSlot = 9;

                            // Coupons use the same duplicate check, fragment call and log pattern
                            // as slots 1 to 7.
                            fragmentManager.popBackStack("fragment_top", 0);

                            logTagged("Drawer","move_coupon",null);

                            break;

                        case 10:
                            //---------------------------------------------------------------
                            /**
                             * 設定
                             */
                            //---------------------------------------------------------------
                            if(currentDrawerSlot == 10) {
                                return;
                            }
                            currentDrawerSlot = 10;

                            // Settings is the last configured slot; indices above 10 never get a
                            // button, so they never reach this handler.
                            fragmentManager.popBackStack("fragment_top", 0);

                            logTagged("Drawer","move_setting",null);

                            break;

                    }
                }
            });

            return true;
        }
        else
            return false;
    }

    /**
     * Returns true below API 23, when context or permissions is null, and when the list is empty.
     * Otherwise it returns false at the first permission not granted: for two permissions where
     * only the first is granted, the loop checks both and returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                // 0 is PackageManager.PERMISSION_GRANTED, so any other result counts as denied.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * Hosts the app's screens as fragments in one container, keeps app-wide data holders in static
     * fields, and reacts to beacon events, network responses and dialog callbacks through the
     * interfaces it implements. initLayout measures the display, derives scale values, creates the
     * NetworkClient and rebuilds any static holder that is null. releaseResources clears and nulls
     * those holders, destroys the WebView and pops the back stack, so initLayout must run again before
     * the holders are used. loadSettings copies AppConfig values into fields, and its openInBrowser value
     * decides whether openMoveUrl opens an external browser or an in-app WebFragment. The ad dialog
     * and beacon paths each guard against running twice with a field of their own.
     */
    private Context appContext;
    /**
     * Passed to openAdDialogWithoutId when checkBeacons finds an ad already notified.
     */
    private String adNewsId;
    private MediaPlayer audioPlayer;
    /**
     * Chooses MainSearchShopFragment over CategoryFragment for move_search_shop; both are shown
     * under the tag fragment_main_search_shop.
     */
    public boolean multiShop;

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
     * Shows the ad dialog for a beacon or news item. The id "-1" comes from openAdDialogWithoutId
     * and means the beacon's remaining count is decremented. Any other id stores today's date
     * instead. The call is ignored while a dialog is already held in adDialogFragment.
     */
    private void openAdDialog(String uuid, String id) {
        if (this.adDialogFragment != null) {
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
        this.adDialogFragment = new IbeaconDialogFragment();
        this.adNewsId = "";
        // Back presses and outside touches cannot dismiss the dialog. It ends through the
        // DialogCallback that this activity implements.
        this.adDialogFragment.setCancelable(false);
        // ダイアログフラグメントのリスナーをセット
        this.adDialogFragment.setListener(this);
        // フラグメントの表示時にパラメータを渡す
        Bundle args = new Bundle();
        // The fragment reads the uuid and id from these argument keys. The id is a string, and
        // "-1" marks the no-id case.
        args.putString("NEWS_UUID", uuid);
        args.putString("NEWS_ID", id);
        this.adDialogFragment.setArguments(args);
        // The dialog is added to the support FragmentManager under the tag "open_ad".
        this.adDialogFragment.show(getSupportFragmentManager(), "open_ad");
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
     * Opens a URL in one of two ways, chosen by the static openInBrowser flag. The URL must already be
     * set, and resources and fragmentManager must already be set by initLayout.
     */
    private void openMoveUrl(String url) {

        if (openInBrowser) {
            // Only the external-browser branch passes the URL through appendMemberId, and the
            // prefix check tests that result. The WebFragment branch receives the URL unchanged.
            url = appendMemberId(url);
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
            // this activity through setLogger.
            Bundle params = new Bundle();
            params.putString("MOVE_URL", url);
            WebFragment webFragment = new WebFragment();
            webFragment.setArguments(params);
            webFragment.setLogger(this);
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
     * Finds the entry in beaconData whose uuid matches, decrements its remaining count, then logs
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
        for (BeaconStore.BeaconEntry beacon : beaconData.getBeacons()) {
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

    private boolean receiversRegistered = false;

    /**
     * Builds both action names by adding a fixed suffix to the package name. The package
     * jp.gartador.deucehair gives "jp.gartador.deucehair.sleep.recieve". Each call must be
     * matched by unregisterReceivers, because unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private void registerReceivers() {
        String sleepIntentAction = getPackageName() + ".sleep.recieve";
        IntentFilter sleepFilter = new IntentFilter(sleepIntentAction);
        ContextCompat.registerReceiver(this, sleepReceiver, sleepFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        String alertIntentAction = getPackageName() + ".alertstart.recieve";
        IntentFilter alertFilter = new IntentFilter(alertIntentAction);
        ContextCompat.registerReceiver(this, alertStart, alertFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiversRegistered = true;
    }

    private void unregisterReceivers() {
        if (!receiversRegistered) {
            return;
        }
        receiversRegistered = false;
        unregisterReceiver(sleepReceiver);
        unregisterReceiver(alertStart);
    }

    /**
     * Copies the flags and strings of the AppConfig singleton into fields. It also sets the static
     * openInBrowser, so it must run before openMoveUrl for the URL branch to follow the current config.
     */
    private void loadSettings() {

        getResources();

        h2m = AppConfig.getInstance().isH2m();
        h2mTheme = AppConfig.getInstance().getH2mTheme();
        h2mAddress = AppConfig.getInstance().getH2mAddress();
        s2w = AppConfig.getInstance().isS2w();
        s2wAddress = AppConfig.getInstance().getS2wAddress();
        h2w = AppConfig.getInstance().isH2w();
        h2wAddress = AppConfig.getInstance().getH2wAddress();
        h2me = AppConfig.getInstance().isH2me();
        h2meTheme = AppConfig.getInstance().getH2meTheme();
        i2w = AppConfig.getInstance().isI2w();
        i2wTheme = AppConfig.getInstance().getI2wTheme();
        i2wAddress = AppConfig.getInstance().getI2wAddress();
        hasMemberCard = AppConfig.getInstance().isMeaca();
        s2m = AppConfig.getInstance().isS2m();
        s2mTheme = AppConfig.getInstance().getS2mTheme();
        s2mAddress = AppConfig.getInstance().getS2mAddress();
        h2s = AppConfig.getInstance().isH2s();
        h2sTheme = AppConfig.getInstance().getH2sTheme();
        w2s = AppConfig.getInstance().isW2s();
        w2sTheme = AppConfig.getInstance().getW2sTheme();
        c2w = AppConfig.getInstance().isC2w();
        c2wAddress = AppConfig.getInstance().getC2wAddress();
        m2w = AppConfig.getInstance().isM2w();
        m2wTheme = AppConfig.getInstance().getM2wTheme();
        m2wAddress = AppConfig.getInstance().getM2wAddress();
        s2n = AppConfig.getInstance().isS2n();
        s2c = AppConfig.getInstance().isS2c();
        s2me = AppConfig.getInstance().isS2me();
        n2w = AppConfig.getInstance().isN2w();
        n2wAddress = AppConfig.getInstance().getN2wAddress();
        n2s = AppConfig.getInstance().isN2s();
        i2c = AppConfig.getInstance().isI2c();
        i2cNumber = AppConfig.getInstance().getI2cNumber();
        analyticsOptOut = AppConfig.getInstance().getAnalyticsOpt();
        openInBrowser = AppConfig.getInstance().isWakeBrowze();
        slideOn = AppConfig.getInstance().isSlideOn();
        slideTime = AppConfig.getInstance().getSlideTime();
        multiShop = AppConfig.getInstance().isMultiShop();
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
            this.screenHeight = (float) disp.getHeight();
        } else {
            Point size = new Point();
            disp.getSize(size);
            this.screenWidth = (float) size.x;
            this.screenHeight = (float) size.y;
        }
        // Both values are linear in screenWidth. A 1080 px width gives 1080 / 640 = 1.6875 for
        // layoutRatio and 1080 × 0.153 = 165.24 for lastX.
        this.layoutRatio = this.screenWidth / 640.0f;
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
        if (theme == null) {
            theme = new MenuStyleConfig();
        }
        theme.setScreenSize(this.screenWidth, this.screenHeight);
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

        if (stampCard == null) {
            stampCard = new StampCard();
        }

        if (reserveData == null) {
            reserveData = new ReserveData();
        }

        if (timelineData == null) {
            timelineData = new TimelineData(this);
        }
        if (favoriteData == null) {
            favoriteData = new ShopInfo();
        }
        if (categoryData == null) {
            categoryData = new ShopCategoryData();
        }
        if (shopMenu == null) {
            shopMenu = new ShopMenu();
        }
        if (newsData == null) {
            newsData = new ShopNews();
        }

        if (couponData == null) {
            couponData = new CouponData();
        }
        if (requestManager == null) {
            requestManager = new RequestData();
        }
        if (imageManager == null) {
            imageManager = new ImageData();
        }
        if (dialogAdData == null) {
            dialogAdData = new DialogAdData();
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
            appSettings.reset();
        }
        appSettings = null;
        if (memberInfo != null) {
            memberInfo.clear();
        }
        memberInfo = null;
        if (stampCard != null) {
            stampCard.reset();
            stampCard.clearSheetValues();
        }
        stampCard = null;
        if (reserveData != null) {
            reserveData.clear();
        }
        reserveData = null;
        if (timelineData != null) {
            timelineData.clear();
        }
        timelineData = null;
        if (favoriteData != null) {
            favoriteData.clearShops();
        }
        favoriteData = null;
        if (categoryData == null) {
            categoryData = new ShopCategoryData();
        }
        categoryData = null;
        if (shopMenu != null) {
            shopMenu.reset();
        }
        shopMenu = null;
        if (newsData != null) {
            newsData.reset();
        }
        newsData = null;

        if (couponData != null) {
            couponData.clearAll();
        }
        couponData = null;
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

    /*
     * Root activity that coordinates startup, the drawer, header, footer and top screens, beacon
     * scanning, call confirmation and an in-WebView authorization flow. Startup runs through
     * continueStartup, which either finishes a transferred install and refreshes the drawer or builds
     * the main screen on the main looper. Building the main screen then picks registration, a pending
     * beacon news item or a dialog ad. Static fields hold configuration and session data that other
     * methods read. Boolean fields such as beaconStarted, beaconNotified, callPending and
     * isDialogShowing carry state from one callback to the next. SharedPreferences, under a name
     * joined from AppConfig's prefix and suffix, hold INSTALL_TAG, CRYPT_TYPE and the OAuth token
     * pair.
     */
    /**
     * Serves as the callback target for beacon events, logging, the beacon dialog and network
     * responses, as the implemented interfaces require.
     */
    /**
     * Guards startBeaconScan so scanning is set up once. It is reset to false only when Bluetooth
     * is off, which lets a later call try again.
     */
    /**
     * Keeps onActivityResult from calling startBeaconScan a second time.
     */
    private boolean beaconStarted;
    /**
     * When true, setUpMainScreen opens the ad news item instead of looking for a dialog ad. It is
     * set when an active dialog ad is opened.
     */
    /**
     * Once set, the debug ad path drops every later ad in this code.
     */
    /**
     * True while a beacon ad counts as shown; checkBeacons sets it and the timer in dismissLoading
     * clears it after the configured interval.
     */
    private boolean beaconNotified;

    // re-encrypts the stored OAuth token and secret once, then marks CRYPT_TYPE as 1
    private void upgradeTokenEncryption() {

        // The preferences name joins prefix and suffix with an underscore; for example, prefix "a"
        // and suffix "b" give "a_b". setUpMainScreen builds the same name.
        String appName = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences preferences = this.getSharedPreferences(appName, 0);
        SharedPreferences.Editor edit = preferences.edit();
        // A missing CRYPT_TYPE reads as 0, so stores that predate the flag run the migration
        // exactly once.
        int currentCryptType = preferences.getInt("CRYPT_TYPE", 0);

        if (currentCryptType == 0) {
            String encrypted = preferences.getString("OAUTH_TOKEN", null);
            String decrypted = null;
            if (encrypted != null) {
                // Each stored value is Base64 text of the encrypted string. It is decoded to a
                // string first, then passed to CryptoHelper.decrypt.
                byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
                encrypted = new String(bytes);
                // A CryptoHelper is constructed with the application context before each static
                // decrypt or encrypt call. The instance itself is not kept.
                new CryptoHelper(this.getApplicationContext());
                decrypted = CryptoHelper.decrypt(this, encrypted);
            }
            encrypted = preferences.getString("OAUTH_TOKEN_SECRET", null);
            String decrypted_secret = null;
            if (encrypted != null) {
                byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
                encrypted = new String(bytes);
                new CryptoHelper(this.getApplicationContext());
                decrypted_secret = CryptoHelper.decrypt(this, encrypted);
            }
            if (decrypted != null) {
                new CryptoHelper(this.getApplicationContext());
                // The plain value is encrypted again and wrapped in Base64 with flag 0 (DEFAULT),
                // matching the decoding at the top.
                String encryptedToken = Base64.encodeToString(CryptoHelper.encrypt(this, decrypted).getBytes(), Base64.DEFAULT);
                edit.putString("OAUTH_TOKEN", encryptedToken);
            }
            if (decrypted_secret != null) {
                new CryptoHelper(this.getApplicationContext());
                String encryptedSecret = Base64.encodeToString(CryptoHelper.encrypt(this, decrypted_secret).getBytes(), Base64.DEFAULT);
                edit.putString("OAUTH_TOKEN_SECRET", encryptedSecret);
            }
            // The flag is written even when neither token was stored, so the migration never
            // repeats.
            edit.putInt("CRYPT_TYPE", 1);
            // apply writes asynchronously; the in-memory preferences already reflect the changes.
            edit.apply();
        }
    }

    /**
     * All fragment and view work is posted to the main looper, so it runs on the UI thread
     * whichever thread calls this.
     */
    private void setUpMainScreen(){
        // build Navigation Drawer
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs first so drawerLayout is assigned before the shadow lookup below uses
                    // it.
                    setUpDrawer();
                    Fragment tmp_fragment = fragmentManager.findFragmentByTag("fragment_navigation");
                    // Each of the three blocks builds its fragment only when tmp_fragment is null.
                    // The new fragment receives this activity through setLogger.
                    if (tmp_fragment == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        headerBar = new NavigationFragment();
                        headerBar.setLogger(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.header,headerBar,"fragment_navigation");
                        fragmentTransaction.addToBackStack("fragment_navigation");
                        fragmentTransaction.commit();
                    }
                    ImageView mRootShadow = (ImageView) drawerLayout.findViewById(R.id.root_shadow);
                    // theme.hideShadow decides the shadow's visibility. INVISIBLE keeps
                    // the view's space in the layout.
                    if(theme.hideShadow){
                        mRootShadow.setVisibility(View.INVISIBLE);
                    }else{
                        mRootShadow.setVisibility(View.VISIBLE);
                    }

                    //フッター生成
                    tmp_fragment = fragmentManager.findFragmentByTag("fragment_footer");
                    if (tmp_fragment == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        footerBar = new FooterFragment();
                        footerBar.setLogger(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.footer,footerBar,"fragment_footer");
                        fragmentTransaction.addToBackStack("fragment_footer");
                        fragmentTransaction.commit();
                    }

                    // Initialize the first Fragment
                    tmp_fragment = fragmentManager.findFragmentByTag("fragment_top");
                    if (tmp_fragment == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        topFragment = new TopFragment();
                        topFragment.setLogger(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.container, topFragment,"fragment_top");
                        fragmentTransaction.addToBackStack("fragment_top");
                        fragmentTransaction.commit();
                    }

                    String appName = AppConfig.getInstance().getPrefKey() + "_"
                            + AppConfig.getInstance().getPalletAppId();
                    SharedPreferences preferences = getSharedPreferences(appName, 0);
                    // Registration is shown when the install tag is anything but INSTALL_END or
                    // when the user id is empty. Otherwise the chain goes on to the beacon news
                    // item or a dialog ad.
                    if (!installTag.equals("INSTALL_END") || memberInfo.getUserId().equals("")) {
                        getSupportFragmentManager().beginTransaction().hide(footerBar).commit();

                        SharedPreferences.Editor edit = preferences.edit();
                        // Removing INSTALL_TAG means the next launch starts without a stored tag.
                        edit.remove("INSTALL_TAG");
                        edit.apply();

                        fragmentTransaction = fragmentManager.beginTransaction();
                        tmp_fragment = fragmentManager.findFragmentByTag("fragment_registration");
                        if (tmp_fragment == null) {
                            registrationTopFragment = new RegistrationTopFragment();
                            registrationTopFragment.setLogger(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, registrationTopFragment,"fragment_registration");
                            fragmentTransaction.addToBackStack("fragment_registration");
                            fragmentTransaction.commit();
                        }

                    } else if (beaconNotified) {
                        openAdDialogWithoutId(adNewsId);
                    } else if(appSettings.isIbeaconFlag()) {
                        // If the ad data fails to load, the Runnable returns here, and
                        // updateDrawerMenu at the end is skipped.
                        if(!dialogAdData.showDialog(RootActivityImpl.this)){
                            return;
                        }
                        // Only the first active item is opened. Setting beaconNotified keeps later
                        // runs on the ad news branch instead of reopening ads.
                        for (StoreInfo item : dialogAdData.getAds()) {
                            if (item.isFlag()) {
                                beaconNotified = true;
                                openAdDialog("-1",String.valueOf(item.getNumber()));
                                break;
                            }
                        }
                    } else {
                        beaconNotified = false;
                    }
                    // Reached on every branch except the early return, so the drawer reflects any
                    // login or registration state just set.
                    updateDrawerMenu();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Set as soon as the Runnable is posted, before it has run on the main thread.
        isDetailOpen = true;
    }

    private void setUpDrawer() {
        try {
            // The drawer is locked closed, so a swipe cannot open it.
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.isDrawerOpen(Gravity.LEFT);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ListView eFinished;
            eFinished = (ListView) drawerLayout.findViewById(R.id.left_drawer);
            eFinished.setBackgroundColor(theme.backgroundColor);
            // a skin without a colour (wood) backs the drawer with its tile, so the list has a panel
            if (theme.backgroundColor == 0 && theme.backgroundTileImage != 0) {
                eFinished.setBackgroundResource(theme.backgroundTileImage);
            }
            eFinished.setOnScrollListener(new ListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // redraws the drawer list when its scroll state changes
                view.invalidate();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            // A dividerColor of 0 gives a transparent divider with zero height, so rows touch.
            if (theme.dividerColor != 0) {
                eFinished.setDivider(new ColorDrawable(theme.dividerColor));
                eFinished.setDividerHeight(1);
            } else {
                eFinished.setDivider(new ColorDrawable(0));
                eFinished.setDividerHeight(0);
            }
            // The list's layout width is screenWidth and its height is screenHeight, both truncated to
            // int.
            DrawerLayout.LayoutParams dh = new DrawerLayout.LayoutParams((int)screenWidth, (int)screenHeight);

            dh.gravity = Gravity.LEFT;
            eFinished.setLayoutParams(dh);
            int listNum;
            // Row count depends on scaleFactor: 1.5 gives 12 rows, and 1.0 or less gives 11.
            if(scaleFactor > 1){
                listNum = 12;
            }else{
                listNum = 11;
            }
            List<ButtonHolder> list = new ArrayList<>();
            // Each holder gets its own new Button created with this activity as the context.
            for (int i = 0; i < listNum; i++) {
                ButtonHolder buttonHolder = new ButtonHolder();
                buttonHolder.setButton(new Button(this));
                list.add(buttonHolder);
            }
            buttonAdapter = new ButtonAdapter(this,
                    0, list);
            eFinished.setAdapter(buttonAdapter);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A transferred install is marked INSTALL_END and only refreshes the drawer and logs
     * move_home; the main screen is not built on this path. Every other tag builds the main
     * screen.
     */
    private void continueStartup(){
        if(installTag.equals("APP_TRANSFER")){
            saveInstallTag("INSTALL_END");

            // The no-argument Handler binds to the calling thread's Looper, so the calling thread
            // must have one.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateDrawerMenu();
                    logTagged("RootActivity","move_home",(Object) null);
                }
            });

        }else{
            setUpMainScreen();
        }
        // isDialogShowing is set by fetchPushToken once a token is stored. Clearing it here sends
        // the device-check event at most once per fetched token.
        if (installTag.equals("INSTALL_END") && isDialogShowing) {
            isDialogShowing = false;
            trackEvent("CHECK_DEVICE_REQUEST_START", null);
        }

        // Runs on every path, after the screen setup has been posted.
        openReceive();
    }

    /**
     * Fetches the Firebase token on a background thread through AsyncTask; the result string is
     * passed to an empty onResult.
     */
    private void fetchPushToken() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchToken((Void[])params);
            }
            protected void onPostExecute(Object result) {
                onResult((String)result); }
            protected String fetchToken(Void... voids) {
                String msg = "";
                if(resources == null){
                    resources = getResources();
                }
                try {
                    // The token goes into memberInfo, and isDialogShowing is set from the
                    // background thread. continueStartup reads both later.
                    String instanceID = FirebaseInstanceId.getInstance().getToken();
                    memberInfo.setExtraParam(instanceID);
                    isDialogShowing = true;
                } catch (Exception e) {
                    // On failure the error text is returned, and onResult ignores it.
                    msg = "Error :" + e.getMessage();
                }
                return msg;
            }
            protected void onResult(String result) {
            }
        }.execute(new Void[]{null, null, null});
    }

    private void openNormalMode() {
        showStampAnimation(false,"normal");
    }

    private void openPendingLink() {
        // A link URL takes priority over a phone number. Null and empty strings both count as
        // absent, so with neither set nothing happens.
        if (appSettings.getReserveUrl() != null
                && !appSettings.getReserveUrl().equals("")) {
            // 外部ブラウザで展開
            Uri pageUrl = Uri.parse(appSettings.getReserveUrl());
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW, pageUrl);
            startActivity(browserIntent);
        } else if (appSettings.getReserveTel() != null &&
                !appSettings.getReserveTel().equals("")) {
            showCallConfirm(appSettings.getReserveTel());
        }

    }

    private void startBeaconScan() {
        // Repeat calls return at once while a scan is set up or running.
        if (beaconStarted) {
            return;
        }
        beaconStarted = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The beacon text file is loaded before the BeaconManager is created and this
                // activity is registered as its listener.
                BeaconText.loadBeaconFile(RootActivityImpl.this);
                if (beaconManager != null) {
                    beaconManager.release();
                }
                beaconManager = new BeaconManager(RootActivityImpl.this);
                beaconManager.setListener(RootActivityImpl.this);
                int result = beaconManager.startScanning();
                if (result != 1) {
                    // Result 2 clears beaconStarted and asks the user to turn on Bluetooth with
                    // request code 1. Any other result except 1 gets no further handling.
                    if (result == 2) {
                        beaconStarted = false;
                        // ビーコンが切られているのでオンにする
                        Intent intent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
                        startActivityForResult( intent, 1 );
                    }
                }
            }
        });
    }

    private void showAlertWithSound() {
        Resources resources = getResources();
        String dialogTitle = resources
                .getString(R.string.dialog_confirm_title);
        // The message is AppConfig's default beacon stamp text, not a string resource.
        String dialogMsg = AppConfig.getInstance().getBeaconStampDefault();
        String dialogClose = resources.getString(R.string.dialog_button_close);

        AlertDialog dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMsg)
                .setPositiveButton(dialogClose,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The close button starts the timed vibration; the sound below
                                // starts when the dialog appears.
                                startVibration();
                            }
                        }).show();

        // Called after show(), on the dialog that is already showing.
        dialogBuilder.setCancelable(false);
        // A sound already playing is not restarted when a second alert arrives.
        if(!audioPlayer.isPlaying()){
            audioPlayer.start();
        }
    }

    public void clearCallPending(){
        callPending = false;
    }

    /**
     * Screen state that the fragments set on this activity: needsTimelineReload is read by
     * TimelineDetailFragment.onResume; the others are only kept for their writers.
     */
    public boolean stampScreenActive, transitionLocked, registrationActive, registrationFlag, isChildScreen,
            topScreen, subScreen, needsTimelineReload, fragmentPaused;
    public static boolean topFragmentShown, transferSettingOpen, transferScreenOpen, fragmentActive;
    public int dialogShowing;

    // WebFragment.onPause/onResume
    public void setFragmentPaused(boolean paused) {
        this.fragmentPaused = paused;
    }

    // PointDialogFragment: 1 while its dialog is open, 0 once closed
    public void setDialogShowing(int showing) {
        this.dialogShowing = showing;
    }

    public void refreshDrawerItem(int num) {


        // Rows are not rebadged for a user who is not logged in; a null or empty user id returns
        // early.
        if (memberInfo.getUserId()== null
                || memberInfo.getUserId().equals("")) {
            // skip badging if not logged in.
            return;
        }
        ListView eFinished = (ListView) drawerLayout.findViewById(R.id.left_drawer);
        // getChildAt counts from the first visible row, and the existing child is passed back so
        // the adapter can rebind it.
        View view1 = eFinished.getChildAt(num);
        eFinished.getAdapter().getView(num, view1, eFinished);

        // Badges in the header and footer are refreshed with the drawer row.
        headerBar.updateBadge();
        footerBar.updateBadge();
    }

    public void showCallConfirm(final String phoneNumber){
        // For a null or empty number, the literal text "callingnumber_out" is shown in a long
        // toast and no dialog is built.
        if(phoneNumber == null || phoneNumber.length() <= 0){
            Integer mTap = Toast.LENGTH_LONG;
            Toast.makeText(this, "callingnumber_out", mTap)
                    .show();
            return;
        }
        Resources resources = getResources();
        String dialogTitle = resources.getString(R.string.dialog_confirm_title);
        String dialogMsg = resources.getString(R.string.dialog_call_confirm);
        String dialogYes = resources.getString(R.string.dialog_button_yes);
        String dialogNo = resources.getString(R.string.dialog_button_no);

        // The confirmation text is dialog_call_confirm followed directly by the number.
        callDialog = new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMsg
                        + phoneNumber)
                .setPositiveButton(dialogYes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                callPending = false;
                                currentDrawerSlot = 0;
                                // ACTION_CALL places the call directly rather than opening the
                                // dialer, which Android allows only with the CALL_PHONE
                                // permission.
                                Intent intent = new Intent(
                                        Intent.ACTION_CALL, Uri
                                        .parse("tel:"
                                                + phoneNumber));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(dialogNo,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                callPending = false;
                                currentDrawerSlot = 0;
                            }
                        }).create();
        // The dialog cannot be cancelled, so the user must pick Yes or No, and both reset
        // callPending and currentDrawerSlot. The dialog is stored in callDialog and not shown here;
        // requestCallPermission runs next.
        callDialog.setCancelable(false);
        requestCallPermission();

    }

    public void trackEvent(String _pattern,String _label){
        // Forwards the pattern and label to dispatchRequest with a null third argument.
        dispatchRequest(_pattern,_label,(Object) null);
    }

    /*
     * Runs the app's server conversations as a chain of steps keyed by strings. dispatchRequest
     * matches the key of a finished step and sends the next request through networkClient, with itself
     * as listener. The last argument of each send names the key whose branch handles that reply, so
     * startup, first registration, account transfer, invites, stamps, coupons, timeline posts and
     * settings each form a path of branches. Branches share the static user, settings, stamp, news and
     * coupon holders, the isLoading flag and progress indicator, and preferences stored under the
     * app's prefix key joined to its app id. Two nested WebView clients show a spinner while a page
     * loads, then pass the text of the page's first code element back through a JavaScript alert.
     */
    /**
     * Implements the beacon, logging, dialog and network response listener interfaces, and passes
     * itself as the listener on every sendRequest call in dispatchRequest.
     */
    /**
     * One-shot flag. A completed-card coupon plays the rank-up animation only when this is set and
     * rank-up stamps are on, and the branch clears it before the animation, so it plays once per
     * setting.
     */
    /**
     * Set together with the complete-stamp coupon request. It is cleared at once only when rank-up
     * stamps are off.
     */
    private boolean couponPending;
    public boolean isFinishing;

    // Handles a finished step of the request chain and starts the next one.
    public void dispatchRequest(final String requestKey, final String params, final Object data) {
        // Every exception a branch throws, parse and number-format errors included, is caught at
        // the end and only printed. A failing step therefore ends its chain without sending the
        // next request, and leaves the progress indicator and isLoading as they were.
        try {
            // Every branch compares with equals on key, so a null requestKey throws at the first
            // test and is printed by the final catch.
            final String key = requestKey;
            // Startup chain: base theme, then app info, then (for a known user) user fetch, badge
            // reset, transfer code, stamps, timeline, reservations, coupons, optional favorites,
            // news and version. It ends with the menu and optional beacon data before
            // continueStartup.
            if (key.equals("BASE_THEMA_REQUEST_START")) {
                this.isLoading = true;
                this.setProgressVisible(true);
                this.networkClient.sendRequest("BASE_REQUEST", this, null, "BASE_THEMA_REQUEST");
            }
            else if (key.equals("BASE_THEMA_REQUEST")) {
                this.networkClient.sendRequest("APPS_REQUEST", this, null, "APP_INFO_REQUEST");
            }
            else if (key.equals("APP_INFO_REQUEST")) {
                // An empty user id means no registration yet, so the user-specific steps are
                // skipped and the chain jumps to the menu. isLoading is dropped here because the
                // menu and beacon steps run without it.
                if (RootActivityImpl.memberInfo.getUserId().equals("")) {
                    this.isLoading = false;
                    this.networkClient.sendRequest("MENU_REQUEST", this, null, "MENU_INFO_REQUEST");
                }
                else {
                    this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "USER_INFO_REQUEST");
                }
            }
            else if (key.equals("USER_INFO_REQUEST")) {
                // Resets the server push badge to 0 for this user before the transfer-code and
                // stamp steps.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&push_message_badge=0", "BADGE_UPDATE_REQUEST");
            }
            else if (key.equals("BADGE_UPDATE_REQUEST")) {
                // A user without a transfer code gets one generated and checked for uniqueness.
                // That path resumes at STAMP_INFO_REQUEST, so it does not send the STAMP_REQUEST
                // and STAMP_QUANTITY requests that users with a code get.
                if (RootActivityImpl.memberInfo.getTransferCode() != null && !RootActivityImpl.memberInfo.getTransferCode().equals("")) {
                    this.networkClient.sendRequest("STAMP_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "STAMP_QUANTITY");
                }
                else {
                    // refreshTransferCode puts a fresh code into memberInfo, and getTransferCode
                    // reads it straight back into the check query.
                    RootActivityImpl.memberInfo.refreshTransferCode();
                    this.networkClient.sendRequest("USER_CHECK_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&name=TRANSFER_CODE&value=" + RootActivityImpl.memberInfo.getTransferCode(), "RETRY_TRANSFER_INFO_REQUEST");
                }
            }
            else if (key.equals("RETRY_TRANSFER_INFO_REQUEST")) {
                // The check returns users that already hold this code. Any match is a collision,
                // so a new code is drawn and checked again, looping until the server finds none.
                // The code is then saved as TRANSFER_CODE, with USER_NUMBER set to the user id.
                final SyncData syncData6 = new SyncData();
                syncData6.parse(params);
                if (syncData6.getValuesById().size() != 0) {
                    RootActivityImpl.memberInfo.refreshTransferCode();
                    this.networkClient.sendRequest("USER_CHECK_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&name=TRANSFER_CODE&value=" + RootActivityImpl.memberInfo.getTransferCode(), "RETRY_TRANSFER_INFO_REQUEST");
                }
                else {
                    this.saveInstallTag("USERNUMBER_REGIST");
                    this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&TRANSFER_CODE=" + RootActivityImpl.memberInfo.getTransferCode() + "&USER_NUMBER=" + RootActivityImpl.memberInfo.getUserId() + "&device_type=android&push_message_badge=0", "STAMP_INFO_REQUEST");
                }
            }
            else if (key.equals("STAMP_QUANTITY")) {
                this.networkClient.sendRequest("STAMP_QUANTITY", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "STAMP_INFO_REQUEST");
            }
            else if (key.equals("STAMP_INFO_REQUEST")) {
                this.networkClient.sendRequest("TIMELINE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "TIMELINE_INFO_REQUEST");
            }
            else if (key.equals("TIMELINE_INFO_REQUEST")) {
                this.networkClient.sendRequest("RESERVE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "RESERVE_INFO_REQUEST");
            }
            else if (key.equals("RESERVE_INFO_REQUEST")) {
                this.networkClient.sendRequest("COUPON_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "COUPON_INFO_REQUEST");
                // The app-side time is recorded just after the coupon list request is sent; the
                // registration chain does the same at COUPON_INVITE_USER_REQUEST.
                final long timeMillis = new Date().getTime();
                ServerClock.getInstance(this).setTimeApp(timeMillis);
            }
            else if (key.equals("COUPON_INFO_REQUEST")) {
                // Favorites are fetched only when favorite shops are enabled; both paths then meet
                // at the news request.
                if (RootActivityImpl.appSettings.isFavoriteShop()) {
                    this.networkClient.sendRequest("FAVORITE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "FAVORITE_INFO_REQUEST");
                }
                else {
                    this.getResources();
                    this.networkClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&users_id=" + RootActivityImpl.memberInfo.getUserId(), "NEWS_INFO_REQUEST");
                }
            }
            else if (key.equals("FAVORITE_INFO_REQUEST")) {
                this.getResources();
                this.networkClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&users_id=" + RootActivityImpl.memberInfo.getUserId(), "NEWS_INFO_REQUEST");
            }
            else if (key.equals("NEWS_INFO_REQUEST")) {
                // Reports getCachePath as APP_VERSION. Its reply ends the loading state and joins
                // the menu step that new users reach directly.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&APP_VERSION=" + RootActivityImpl.memberInfo.getCachePath(), "UPDATE_VERSION_REQUEST");
            }
            else if (key.equals("UPDATE_VERSION_REQUEST")) {
                this.isLoading = false;
                this.networkClient.sendRequest("MENU_REQUEST", this, null, "MENU_INFO_REQUEST");
            }
            else if (key.equals("MENU_INFO_REQUEST")) {
                // With beacons enabled, beacon ads and then beacon data load before
                // continueStartup; otherwise continueStartup runs right after the menu.
                if (RootActivityImpl.appSettings.isIbeaconFlag()) {
                    this.networkClient.sendRequest("BEACON_AD_REQUEST", this, null, "BEACON_AD_INFO_REQUEST");
                }
                else {
                    continueStartup();
                }
            }
            else if (key.equals("GET_SHOP")) {
                // GET_SHOP names an empty reply key, so no branch here follows its reply.
                this.networkClient.sendRequest("GET_SHOP", this, null, "");
            }
            else if (key.equals("BEACON_AD_INFO_REQUEST")) {
                this.networkClient.sendRequest("BEACON_REQUEST", this, null, "BEACON_INFO_REQUEST");
            }
            else if (key.equals("BEACON_INFO_REQUEST")) {
                continueStartup();
            }
            else if (key.equals("MOVE_USER_CHECK_REQUEST_START")) {
                this.isLoading = true;
                this.setProgressVisible(true);
                // Account transfer: params carry the check query built by the caller. The reply is
                // parsed with parse(params, true), not parse(response).
                this.networkClient.sendRequest("USER_CHECK_REQUEST", this, params, "MOVE_USER_CHECK_REQUEST");
            }
            else if (key.equals("MOVE_USER_CHECK_REQUEST")) {
                final SyncData syncData7 = new SyncData();
                syncData7.parse(params, true);
                boolean flag5 = false;
                // The transfer succeeds only when the check returns exactly one record and the
                // text typed on the transfer screen is among its user ids. The id is then
                // committed as USERS_ID, adopted by memberInfo, and startup is re-entered at
                // APP_INFO_REQUEST. Example: one match holding 42 with 42 typed succeeds; two
                // matches, or 43 typed, show the error dialog.
                if (syncData7.getValuesById().size() == 1) {
                    final String string11 = ((SpannableStringBuilder) this.transferFragment.getHolderBox().getEditBox().getText()).toString();
                    if (syncData7.getUserIdList().contains(string11)) {
                        flag5 = true;
                        final SharedPreferences.Editor edit = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).edit();
                        edit.putString("USERS_ID", string11);
                        edit.commit();
                        RootActivityImpl.memberInfo.setUserId(string11);
                        this.saveInstallTag("APP_TRANSFER");
                        this.trackEvent("APP_INFO_REQUEST", null);
                    }
                }
                // On failure the dialog closes only through its button. That button ends the
                // loading state, hides progress and re-enables the transfer button, so the user
                // can try again.
                if (!flag5) {
                    final Resources resources12 = this.getResources();
                    final String title12 = resources12.getString(R.string.dialog_confirm_title);
                    final String message12 = resources12.getString(R.string.dialog_transfer_error);
                    final String close12 = resources12.getString(R.string.dialog_button_close);
                    final AlertDialog dialog12 = new AlertDialog.Builder(this).setTitle(title12)
                            .setMessage(message12)
                            .setPositiveButton(close12, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            RootActivityImpl.this.isLoading = false;
                            RootActivityImpl.this.setProgressVisible(false);
                            RootActivityImpl.this.transferFragment.enableButton();
                        }
                    }).show();
                    // setCancelable is applied to the dialog already shown, so back presses cannot
                    // dismiss it without running the button handler.
                    dialog12.setCancelable(false);
                }
            }
            else if (key.equals("MOVE_USER_CHECK_REQUES_END")) {
                // Re-reads the transferred user. With user attributes on, the reply goes to the
                // attribute path; otherwise it goes back into startup at APP_INFO_REQUEST.
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), RootActivityImpl.appSettings.isUsersPropertyOn()?"USER_ATTR_INFO_REQUEST":"APP_INFO_REQUEST");

            }
            else if (key.equals("USER_ATTR_INFO_REQUEST")) {
                // Navigation runs through logTagged on a Handler bound to the main looper, so it
                // executes on the UI thread whichever thread delivered this step.
                if (!RootActivityImpl.appSettings.isFavoriteShop()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            RootActivityImpl.this.logTagged("ATTR", "move_attr", (Object) null);
                        }
                    });
                }
                else {
                    this.networkClient.sendRequest("FAVORITE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "USER_FAVORITE_INFO_REQUEST");
                }
            }
            else if (key.equals("USER_FAVORITE_INFO_REQUEST")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RootActivityImpl.this.logTagged("ATTR", "move_attr", (Object) null);
                    }
                });
            }
            else if (key.equals("ATTR_REGIST_REQUEST")) {
                this.isLoading = true;
                this.setProgressVisible(true);
                // Attribute registration appends the form's parameters to the user update. Without
                // favorites, the reply refreshes the user into startup, writes INSTALL_END, then
                // moves to the first guide or to home and starts beacon checks.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + this.registrationFragment.buildRegistParams(), "ATTR_REGIST_INFO_REQUEST");
            }
            else if (key.equals("ATTR_REGIST_INFO_REQUEST")) {
                final String query = "id=" + RootActivityImpl.memberInfo.getUserId();
                if (!RootActivityImpl.appSettings.isFavoriteShop()) {
                    this.networkClient.sendRequest("USER_REQUEST", this, query, "APP_INFO_REQUEST");
                    this.saveInstallTag("INSTALL_END");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (RootActivityImpl.appSettings.isIntroduction()) {
                                RootActivityImpl.this.logTagged("RootActivity", "move_first_guide", (Object) null);
                            }
                            else {
                                RootActivityImpl.this.logTagged("RootActivity", "move_home", (Object) null);
                                RootActivityImpl.this.checkBeacons();
                            }
                        }
                    });
                }
                else {
                    this.networkClient.sendRequest("FAVORITE_REQUEST", this, query, "USER_FAVORITE_REGIST_REQUEST");
                }
            }
            else if (key.equals("USER_FAVORITE_REGIST_REQUEST")) {
                // Favorite shops are registered one per request; each reply returns to this
                // branch, which polls the next id until none remain. The user is then refreshed
                // and the app moves on, unless the form requires login, in which case the chain
                // stops here.
                if (!this.registrationFragment.hasPendingFavorites()) {
                    if (this.registrationFragment.isLoginRequired()) {
                        return;
                    }
                    final String query = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                    this.networkClient.sendRequest("USER_REQUEST", this, query, "APP_INFO_REQUEST");
                    this.saveInstallTag("INSTALL_END");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String s = "move_home";
                            if (RootActivityImpl.appSettings.isIntroduction()) {
                                s = "move_first_guide";
                            }
                            RootActivityImpl.this.logTagged("RootActivity", s, (Object) null);
                        }
                    });
                }
                else {
                    final String pollFavoriteId = this.registrationFragment.nextFavoriteId();
                    // A null or empty polled id is skipped by handing this same key to trackEvent
                    // instead of sending a registration.
                    if (pollFavoriteId == null || pollFavoriteId.length() == 0) {
                        this.trackEvent("USER_FAVORITE_REGIST_REQUEST", null);
                    }
                    else {
                        this.networkClient.sendRequest("FAVORITE_REGIST_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&shops_id=" + pollFavoriteId, "USER_FAVORITE_REGIST_REQUEST");
                    }
                }
            }
            else if (key.equals("INVITE_USER_CHECK_REQUEST_START")) {
                // Invite check: params carry the caller's query, and the reply lists users
                // matching the entered code.
                this.networkClient.sendRequest("USER_CHECK_REQUEST", this, params, "INVITE_USER_CHECK_REQUEST");
            }
            else if (key.equals("INVITE_USER_CHECK_REQUEST")) {
                final SyncData syncData8 = new SyncData();
                syncData8.parse(params);
                // No match counts a failure in INVITE_FAILE, which reads as 0 when absent, so the
                // first miss stores 1. It then shows a non-cancelable dialog whose button
                // re-enables the invite screen's buttons.
                if (syncData8.getValuesById().size() == 0) {
                    final SharedPreferences sharedPreferences3 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0);
                    final int int1 = sharedPreferences3.getInt("INVITE_FAILE", 0);
                    final SharedPreferences.Editor edit2 = sharedPreferences3.edit();
                    edit2.putInt("INVITE_FAILE", int1 + 1);
                    edit2.commit();
                    final Resources resources14 = this.getResources();
                    final String title14 = resources14.getString(R.string.dialog_confirm_title);
                    final String message14 = resources14.getString(R.string.dialog_invite_notfound);
                    final String close14 = resources14.getString(R.string.dialog_button_close);
                    final AlertDialog dialog14 = new AlertDialog.Builder(this).setTitle(title14)
                            .setMessage(message14)
                            .setPositiveButton(close14, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            RootActivityImpl.this.registrationTopFragment.enableButtons();
                        }
                    }).show();
                    dialog14.setCancelable(false);
                }
                else {
                    // On a match, the user id mapped from lastId is committed as INVITE_TAG for
                    // the later stamp and coupon steps, and is sent in the invite request.
                    final SharedPreferences.Editor edit3 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).edit();
                    final String lastId = syncData8.getLastId();
                    edit3.putString("INVITE_TAG", syncData8.getUserIdMap().get(lastId));
                    edit3.commit();
                    this.networkClient.sendRequest("USER_INVITE_REQUEST", this, "&id=" + syncData8.getUserIdMap().get(lastId), "INVITE_USER_ADD_REQUEST");
                }
            }
            else if (key.equals("INVITE_USER_ADD_REQUEST")) {
                final SyncData syncData9 = new SyncData();
                syncData9.parse(params);
                // Any result but ok removes INVITE_TAG and shows the dialog_invite_over message.
                // On ok, the ServerClock invite flag is set and the app moves to registration,
                // posted to the main looper.
                if (!syncData9.getResult().equals("ok")) {
                    final SharedPreferences.Editor edit4 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).edit();
                    edit4.remove("INVITE_TAG");
                    edit4.commit();
                    final Resources resources15 = this.getResources();
                    final String title15 = resources15.getString(R.string.dialog_confirm_title);
                    final String message15 = resources15.getString(R.string.dialog_invite_over);
                    final String close15 = resources15.getString(R.string.dialog_button_close);
                    final AlertDialog dialog15 = new AlertDialog.Builder(this).setTitle(title15)
                            .setMessage(message15)
                            .setPositiveButton(close15, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            RootActivityImpl.this.registrationTopFragment.enableButtons();
                        }
                    }).show();
                    dialog15.setCancelable(false);
                }
                else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            RootActivityImpl.this.logTagged("ATTR", "move_registration", (Object) null);
                            ServerClock.getInstance(RootActivityImpl.this).setInvite(true);
                        }
                    });
                }
            }
            else if (key.equals("USER_REGIST_REQUEST_START")) {
                // First registration chain: create the user and draw a unique transfer code. It
                // continues through install and introduce stamps, introduce coupons, the first
                // timeline entry, news, unread counters, favorites, first news, first-boot record,
                // version, stamp quantity and device token, saving a progress tag through
                // saveInstallTag along the way.
                this.isLoading = true;
                this.setProgressVisible(true);
                if (this.showStepToasts) {
                    Toast.makeText(this, "10001", Toast.LENGTH_LONG).show();
                }
                this.networkClient.sendRequest("USER_REGIST", this, null, "USER_REGIST_REQUEST");
            }
            else if (key.equals("USER_REGIST_REQUEST")) {
                this.saveInstallTag("USER_REGIST");
                if (this.showStepToasts) {
                    Toast.makeText(this, "10002", Toast.LENGTH_LONG).show();
                }
                RootActivityImpl.memberInfo.refreshTransferCode();
                // Same collision loop as RETRY_TRANSFER_INFO_REQUEST, except that the final update
                // here also switches push messages on.
                this.networkClient.sendRequest("USER_CHECK_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&name=TRANSFER_CODE&value=" + RootActivityImpl.memberInfo.getTransferCode(), "CHECK_INFO_REQUEST");
            }
            else if (key.equals("CHECK_INFO_REQUEST")) {
                final SyncData syncData10 = new SyncData();
                syncData10.parse(params);
                if (this.showStepToasts) {
                    Toast.makeText(this, "10003", Toast.LENGTH_LONG).show();
                }
                if (syncData10.getValuesById().size() != 0) {
                    RootActivityImpl.memberInfo.refreshTransferCode();
                    this.networkClient.sendRequest("USER_CHECK_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&name=TRANSFER_CODE&value=" + RootActivityImpl.memberInfo.getTransferCode(), "CHECK_INFO_REQUEST");
                }
                else {
                    this.saveInstallTag("USERNUMBER_REGIST");
                    this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&TRANSFER_CODE=" + RootActivityImpl.memberInfo.getTransferCode() + "&USER_NUMBER=" + RootActivityImpl.memberInfo.getUserId() + "&push_message_on_flag=1&device_type=android&push_message_badge=0", "CODE_REGIST_REQUEST");
                }
            }
            else if (key.equals("CODE_REGIST_REQUEST")) {
                this.saveInstallTag("STAMP_FIRST");
                if (this.showStepToasts) {
                    Toast.makeText(this, "10004", Toast.LENGTH_LONG).show();
                }
                final String query = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                // Loads the stamp card before the install stamp decision, which reads the author
                // count that this load provides.
                this.networkClient.sendRequest("STAMP_REQUEST", this, query, "STAMP_INSTALL_ADD_REQUEST_START");
            }
            else if (key.equals("STAMP_INSTALL_ADD_REQUEST_START")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10005", Toast.LENGTH_LONG).show();
                }
                // The install stamp is added only when the stamp holder reports an author count of
                // 0; otherwise the step is skipped through trackEvent.
                if (RootActivityImpl.stampCard.getAuthorCount() == 0) {
                    this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=install", "STAMP_INSTALL_REQUEST");
                }
                else {
                    this.trackEvent("STAMP_INSTALL_REQUEST", null);
                }
            }
            else if (key.equals("STAMP_INSTALL_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10006", Toast.LENGTH_LONG).show();
                }
                final String string12 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).getString("INVITE_TAG", "");
                // With stamps already present, the introduce stamps are skipped. Otherwise they
                // are given only when introduce coupons are off and INVITE_TAG has exactly seven
                // characters. For example, tag 1234567 gives this user an introduce stamp and then
                // the inviter one; an empty or six-character tag goes straight on.
                if (RootActivityImpl.stampCard.getAuthorCount() != 0) {
                    this.saveInstallTag("TIMELINE_ADD");
                    this.trackEvent("STAMP_INVITE_USER_REQUEST", null);
                }
                else if (RootActivityImpl.appSettings.isIntroduceCoupon() || string12.equals("") || string12.length() != 7) {
                    this.trackEvent("STAMP_INVITE_USER_REQUEST", null);
                }
                else {
                    this.saveInstallTag("STAMP_THIRD");
                    this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=introduce", "STAMP_INTRODUCE_REQUEST");
                }
            }
            else if (key.equals("STAMP_INTRODUCE_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10007", Toast.LENGTH_LONG).show();
                }
                this.saveInstallTag("STAMP_FOURTH");
                // The second introduce stamp goes to the inviting user, whose id is the stored
                // INVITE_TAG.
                this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, "users_id=" + this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).getString("INVITE_TAG", "") + "&author=introduce", "STAMP_INVITE_USER_REQUEST");
            }
            else if (key.equals("STAMP_INVITE_USER_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10008", Toast.LENGTH_LONG).show();
                }
                final String query = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                // All stamp paths meet here to reload the card before the coupon decisions.
                this.networkClient.sendRequest("STAMP_REQUEST", this, query, "REGIST_STAMP_INFO_REQUSET");
            }
            else if (key.equals("REGIST_STAMP_INFO_REQUSET")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10009", Toast.LENGTH_LONG).show();
                }
                final String string13 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).getString("INVITE_TAG", "");
                // Introduce coupons need the invite flag, introduce coupons enabled and a
                // seven-character INVITE_TAG. The flag is cleared before the tag check, so a bad
                // tag still uses it up, while the coupons-disabled exit leaves it set.
                if (!ServerClock.getInstance(this).isInvite()) {
                    this.saveInstallTag("COUPON_ADD");
                    this.trackEvent("COUPON_INVITE_USER_REQUEST", null);
                    return;
                }
                if (!RootActivityImpl.appSettings.isIntroduceCoupon()) {
                    this.trackEvent("COUPON_INVITE_USER_REQUEST", null);
                    return;
                }
                ServerClock.getInstance(this).setInvite(false);
                if (string13.equals("") || string13.length() != 7) {
                    this.trackEvent("COUPON_INVITE_USER_REQUEST", null);
                }
                else {
                    this.saveInstallTag("COUPON_TWO");
                    this.networkClient.sendRequest("COUPON_ADD_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=introduce", "COUPON_INTRODUCE_REQUEST");
                }
            }
            else if (key.equals("COUPON_INTRODUCE_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10007", Toast.LENGTH_LONG).show();
                }
                this.saveInstallTag("COUPON_THIRD");
                // The second introduce coupon goes to the inviter id held in INVITE_TAG.
                this.networkClient.sendRequest("COUPON_ADD_REQUEST", this, "users_id=" + this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).getString("INVITE_TAG", "") + "&author=introduce", "COUPON_INVITE_USER_REQUEST");
            }
            else if (key.equals("COUPON_INVITE_USER_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10008", Toast.LENGTH_LONG).show();
                }
                final String query = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                this.networkClient.sendRequest("COUPON_REQUEST", this, query, "REGIST_COUPON_INFO_REQUSET");
                final long timeMillis2 = new Date().getTime();
                ServerClock.getInstance(this).setTimeApp(timeMillis2);
            }
            else if (key.equals("REGIST_COUPON_INFO_REQUSET")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10009", Toast.LENGTH_LONG).show();
                }
                this.trackEvent("REGIST_TIMELINE_ADD_REQUEST", null);
            }
            else if (key.equals("REGIST_TIMELINE_ADD_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10010", Toast.LENGTH_LONG).show();
                }
                // A timeline that already has items skips the install entry. Otherwise INVITE_TAG
                // is removed and a dated entry with the install_mes text is posted. Calendar
                // months count from 0, hence the +1: on 5 March the query carries month=3 and
                // date=5.
                if (RootActivityImpl.timelineData.getItems() != null && RootActivityImpl.timelineData.getItems().size() != 0) {
                    this.trackEvent("REGIST_TIMELINE_INFO_REQUEST", null);
                }
                else {
                    this.saveInstallTag("TIMELINE_ADD");
                    final SharedPreferences.Editor edit5 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).edit();
                    edit5.remove("INVITE_TAG");
                    edit5.commit();
                    final Calendar instance = Calendar.getInstance();
                    instance.setTimeInMillis(System.currentTimeMillis());
                    final int value = instance.get(1);
                    final String value2 = String.valueOf(instance.get(2) + 1);
                    final String value3 = String.valueOf(instance.get(5));
                    final String string14 = this.resources.getString(R.string.install_mes);
                    this.networkClient.sendRequest("TIMELINE_ADD_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&year=" + String.valueOf(value) + "&month=" + value2 + "&date=" + value3 + "&content=" + string14, "TIMELINE_INSTALL_REQUEST");
                }
            }
            else if (key.equals("TIMELINE_INSTALL_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10011", Toast.LENGTH_LONG).show();
                }
                this.networkClient.sendRequest("TIMELINE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_TIMELINE_INFO_REQUEST");
            }
            else if (key.equals("REGIST_TIMELINE_INFO_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10012", Toast.LENGTH_LONG).show();
                }
                this.getResources();
                this.networkClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId(), "REGIST_NEWS_INFO_REQUEST");
            }
            else if (key.equals("REGIST_NEWS_INFO_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10013", Toast.LENGTH_LONG).show();
                }
                // Sends UNREAD_NEWS_LIST as a single space and the current unread-news add count,
                // with the form's attribute parameters appended.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&UNREAD_NEWS_LIST= &UNREAD_NEWS_ADDNUM=" + String.valueOf(RootActivityImpl.memberInfo.getUnreadNewsAddNum()) + this.registrationFragment.buildRegistParams(), "UPDATE_UNREAD_INFO_REGIST");
            }
            else if (key.equals("UPDATE_UNREAD_INFO_REGIST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10014", Toast.LENGTH_LONG).show();
                }
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UPDATE_UNREAD_INFO_REGIST_END");
            }
            else if (key.equals("UPDATE_UNREAD_INFO_REGIST_END")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10015", Toast.LENGTH_LONG).show();
                }
                this.updateDrawerMenu();
                // Favorite registration runs only when favorite shops are enabled; otherwise the
                // chain jumps to REGIST_FAVORITE_REQUEST_END.
                this.trackEvent(RootActivityImpl.appSettings.isFavoriteShop() ? "REGIST_FAVORITE_REQUEST" : "REGIST_FAVORITE_REQUEST_END", null);
            }
            else if (key.equals("REGIST_FAVORITE_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10016", Toast.LENGTH_LONG).show();
                }
                // Same one-id-per-request loop as USER_FAVORITE_REGIST_REQUEST, returning here
                // after each registration. A form that requires login stops the chain.
                if (this.registrationFragment.hasPendingFavorites()) {
                    this.networkClient.sendRequest("FAVORITE_REGIST_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&shops_id=" + this.registrationFragment.nextFavoriteId(), "REGIST_FAVORITE_REQUEST");
                } else {
                    if (this.registrationFragment.isLoginRequired()) {
                        return;
                    }
                    this.networkClient.sendRequest("FAVORITE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_FAVORITE_REQUEST_END");
                }
            }
            else if (key.equals("REGIST_FAVORITE_REQUEST_END")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10017", Toast.LENGTH_LONG).show();
                }
                this.saveInstallTag("FIRST_NEWS");
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_FIRST_NEWS_REQUEST");
            }
            else if (key.equals("REGIST_FIRST_NEWS_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10018", Toast.LENGTH_LONG).show();
                }
                // When the user already has a notice, the first-news request is skipped and its
                // result step is entered through trackEvent with null params.
                if (RootActivityImpl.memberInfo.hasNotice()) {
                    this.trackEvent("REGIST_FIRST_NEWS_INFO_REQUEST", null);
                } else {
                    this.networkClient.sendRequest("NEWS_FIRST_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_FIRST_NEWS_INFO_REQUEST");
                }
            }
            else if (key.equals("REGIST_FIRST_NEWS_INFO_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10019", Toast.LENGTH_LONG).show();
                }
                SyncData syncData11;
                (syncData11 = new SyncData()).parse(params);
                if (!syncData11.getResult().equals("ok")) {
                    // Failures retry the previous step through trackEvent. Counting from 0, the
                    // first five failures raise installStep to 1 through 5 and retry. The sixth
                    // finds 5, shows the registration error and ends the chain with progress
                    // hidden.
                    if (this.installStep >= 5) {
                        this.showAlert(this.resources.getString(R.string.dialog_error_title), this.resources.getString(R.string.dialog_regist_error), this.resources.getString(R.string.dialog_button_close));
                        this.isLoading = false;
                        this.setProgressVisible(false);
                    }
                    else {
                        ++this.installStep;
                        this.trackEvent("REGIST_FIRST_NEWS_REQUEST", null);
                    }
                }
                else {
                    this.installStep = 0;
                    this.getResources();
                    this.networkClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&users_id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_FIRST_NEWS_INFO_REQUEST_END");
                }
            }
            else if (key.equals("REGIST_FIRST_NEWS_INFO_REQUEST_END")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10020", Toast.LENGTH_LONG).show();
                }
                // Applies newsData to memberInfo's coupon list and refreshes the drawer before
                // recording first boot on the server.
                RootActivityImpl.memberInfo.applyCouponList(RootActivityImpl.newsData);
                this.saveInstallTag("FIRST_BOOT_REGIST");
                this.updateDrawerMenu();
                this.networkClient.sendRequest("FIRSTBOOT_REGIST", this, null, "FIRSTBOOT_REGIST_REQUEST");
            }
            else if (key.equals("FIRSTBOOT_REGIST_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10021", Toast.LENGTH_LONG).show();
                }
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&APP_VERSION=" + RootActivityImpl.memberInfo.getCachePath(), "FIRST_STAMP_QUANTITY");
            }
            else if (key.equals("FIRST_STAMP_QUANTITY")) {
                // The stamp quantity reply leads into device-token registration through
                // VERSION_REGIST_REQUEST.
                this.networkClient.sendRequest("STAMP_QUANTITY", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "VERSION_REGIST_REQUEST");
            }
            else if (key.equals("VERSION_REGIST_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10022", Toast.LENGTH_LONG).show();
                }
                this.saveInstallTag("CHECK_DEVICE");
                this.trackEvent("CHECK_DEVICE_REQUEST_START", null);
            }
            else if (key.equals("CHECK_DEVICE_REQUEST_START")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10023", Toast.LENGTH_LONG).show();
                }
                // The device check runs only when both the user id and getExtraParam are
                // non-empty; that value is sent as push_device_id_fcm. Otherwise the token step is
                // skipped.
                if (!RootActivityImpl.memberInfo.getUserId().isEmpty() && !RootActivityImpl.memberInfo.getUserId().equals("") && !RootActivityImpl.memberInfo.getExtraParam().isEmpty() && !RootActivityImpl.memberInfo.getExtraParam().equals("")) {
                    this.networkClient.sendRequest("USER_CHECK_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&name=push_device_id_fcm&value=" + RootActivityImpl.memberInfo.getExtraParam(), "CHECK_DEVICE_REQUEST");
                }
                else {
                    this.trackEvent("REGIST_DEVICE_REQUEST", null);
                }
            }
            else if (key.equals("CHECK_DEVICE_REQUEST")) {
                final SyncData syncData12 = new SyncData();
                syncData12.parse(params);
                // The reply lists users already holding this token. None: it is stored for this
                // user. Several: the first other user has its ids blanked and the check restarts,
                // until only this user remains. For example, [A, self] blanks A, then [self] with
                // matching ids finishes.
                if (syncData12.getUserIdList().size() == 0) {
                    this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&push_device_id=&push_device_id_fcm=" + RootActivityImpl.memberInfo.getExtraParam() + "&device_type=android", "REGIST_DEVICE_REQUEST");
                }
                else if (syncData12.getUserIdList().size() == 1) {
                    boolean flag7 = false;
                    final Iterator<String> iterator8 = syncData12.getUserIdList().iterator();
                    while (iterator8.hasNext()) {
                        final String holderId = iterator8.next();
                        // A single holder is blanked when it is another user, or when it is this
                        // user but getExtraParam differs from getPushDeviceId. In the second case
                        // the restarted check finds no holder, and the empty-list branch stores
                        // the token again.
                        if (!RootActivityImpl.memberInfo.getUserId().equals(holderId) || !RootActivityImpl.memberInfo.getExtraParam().equals(RootActivityImpl.memberInfo.getPushDeviceId())) {
                            flag7 = true;
                            this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + holderId + "&push_device_id=&push_device_id_fcm=&device_type=android", "CHECK_DEVICE_REQUEST_START");
                            break;
                        }
                    }
                    if (!flag7) {
                        this.trackEvent("REGIST_DEVICE_REQUEST", null);
                    }
                }
                else {
                    boolean flag8 = false;
                    final Iterator<String> iterator9 = syncData12.getUserIdList().iterator();
                    while (iterator9.hasNext()) {
                        final String holderId = iterator9.next();
                        if (!holderId.equals(RootActivityImpl.memberInfo.getUserId())) {
                            flag8 = true;
                            this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + holderId + "&push_device_id=&push_device_id_fcm=&device_type=android", "CHECK_DEVICE_REQUEST_START");
                            break;
                        }
                    }
                    if (!flag8) {
                        this.trackEvent("REGIST_DEVICE_REQUEST", null);
                    }
                }
            }
            else if (key.equals("REGIST_DEVICE_REQUEST")) {
                if (this.showStepToasts) {
                    Toast.makeText(this, "10025", Toast.LENGTH_LONG).show();
                }
                // Progress ends here for both registration and device-check paths. The end
                // navigation runs only when INSTALL_END is first written, and only if
                // fragmentManager.getFragments() is non-null and getBackStackEntryCount() is not 0.
                this.isLoading = false;
                this.setProgressVisible(false);
                if (this.installTag.equals("INSTALL_END")) {
                    return;
                }
                this.saveInstallTag("INSTALL_END");
                if (this.fragmentManager.getFragments() == null || this.fragmentManager.getBackStackEntryCount() == 0) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The drawer refresh and navigation are posted together to the main
                        // looper; beacon checks start only on the home route.
                        RootActivityImpl.this.updateDrawerMenu();
                        if (RootActivityImpl.appSettings.isIntroduction()) {
                            RootActivityImpl.this.logTagged("RootActivity", "move_first_guide", (Object) null);
                        } else {
                            RootActivityImpl.this.logTagged("RootActivity", "move_home", (Object) null);
                            RootActivityImpl.this.checkBeacons();
                        }
                    }
                });
            }
            else if (key.equals("STAMP_COMPLETE_COUPON_REQUEST")) {
                // A completed card is exchanged for a coupon, with the card's cell count as
                // quantity. The coupon list reload then leads into the unread-stamp update.
                final String cellCount = RootActivityImpl.stampCard.getCellCount();
                this.networkClient.sendRequest("STAMP_COUPON_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&quantity=" + cellCount, "STAMP_COUPON_REQUEST");
            }
            else if (key.equals("STAMP_COUPON_REQUEST")) {
                this.networkClient.sendRequest("COUPON_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "UNREAD_STAMP_REQUEST_START");
                if (RootActivityImpl.appSettings.isRankupStampOn() && this.couponPending) {
                    this.couponPending = false;
                    // The animation starts while the coupon reload is still in flight, so it does
                    // not wait for that reply.
                    this.showStampAnimation(RootActivityImpl.rankUpData.isRankedUp(), RootActivityImpl.rankUpData.getStampRank());
                }
            }
            else if (key.equals("UNREAD_STAMP_REQUEST_START")) {
                this.isLoading = true;
                this.setProgressVisible(true);
                // Writes the author count as UNREAD_STAMP_ADDNUM and re-reads the user; the end
                // step hides progress, refreshes the drawer and clears isAnimationCancelled.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&UNREAD_STAMP_ADDNUM=" + RootActivityImpl.stampCard.getAuthorCount(), "UNREAD_STAMP_REQUEST");
            }
            else if (key.equals("UNREAD_STAMP_REQUEST")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UNREAD_STAMP_REQUEST_END");
            }
            else if (key.equals("UNREAD_STAMP_REQUEST_END")) {
                this.isLoading = false;
                this.setProgressVisible(false);
                this.updateDrawerMenu();
                this.isAnimationCancelled = false;
            }
            else if (key.equals("RESERVE_ADD_REQUEST_START")) {
                this.setProgressVisible(true);
                // Reservation from caller params. After the list reloads, openReceive runs, and
                // hiding progress plus fragmentManager.popBackStack() are posted to the main looper.
                this.networkClient.sendRequest("RESERVE_ADD_REQUEST", this, params, "RESERVE_ADD_REQUEST");
            }
            else if (key.equals("RESERVE_ADD_REQUEST")) {
                this.networkClient.sendRequest("RESERVE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "RESERVE_ADD_INFO_REQUEST");
            }
            else if (key.equals("RESERVE_ADD_INFO_REQUEST")) {
                this.openReceive();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RootActivityImpl.this.setProgressVisible(false);
                        RootActivityImpl.this.fragmentManager.popBackStack();
                    }
                });
            }
            else if (key.equals("IMAGE_ADD_REQUEST_START")) {
                // Sends params unchanged, and its reply enters the IMAGE_ADD_REQUEST branch that
                // timeline uploads also use.
                this.networkClient.sendRequest("IMAGE_REGIST", this, params, "IMAGE_ADD_REQUEST");
            }
            else if (key.equals("OPEN_NEWS_REQUEST_START")) {
                this.networkClient.sendRequest("NEWS_READ_REQUEST", this, params, "OPEN_NEWS_REQUEST");
            }
            else if (key.equals("OPEN_NEWS_REQUEST")) {
                // After a news item is marked read, the detail screen sends its own unread update,
                // which comes back through UPDATE_UNREAD_NEWS_START.
                this.newsDetailFragment.sendUnreadUpdate();
            }
            else if (key.equals("UPDATE_UNREAD_NEWS_START")) {
                // The unread updates for news, timeline and coupons each write the caller's
                // params, re-read the user, then call refreshDrawerItem with a value fixed per kind.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, params, "UPDATE_UNREAD_NEWS");
            }
            else if (key.equals("UPDATE_UNREAD_NEWS")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UPDATE_UNREAD_NEWS_END");
            }
            else if (key.equals("UPDATE_UNREAD_NEWS_END")) {
                this.refreshDrawerItem(4);
            }
            else if (key.equals("UPDATE_UNREAD_TIMELINE_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, params, "UPDATE_UNREAD_TIMELINE");
            }
            else if (key.equals("UPDATE_UNREAD_TIMELINE")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UPDATE_UNREAD_TIMELINE_END");
            }
            else if (key.equals("UPDATE_UNREAD_TIMELINE_END")) {
                this.refreshDrawerItem(3);
            }
            else if (key.equals("TIMELINE_ADD_IMAGE_REQUEST_START")) {
                // Timeline post: an empty save query shows an error and ends loading. Otherwise
                // pending images are uploaded one per request, with a null URI sent as an empty
                // string, before the post itself.
                final String buildSaveQuery = this.timelineEditFragment.buildSaveQuery();
                if (buildSaveQuery.isEmpty() || buildSaveQuery.length() == 0) {
                    this.isLoading = false;
                    this.setProgressVisible(false);
                    final String string15 = this.resources.getString(R.string.dialog_error_title);
                    final String string16 = this.resources.getString(R.string.dialog_timeline_error);
                    final String string17 = this.resources.getString(R.string.dialog_button_close);
                    new AlertDialog.Builder(this).setTitle(string15).setMessage(string16).setPositiveButton(string17, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                        }
                    }).show().setCancelable(false);
                }
                else {
                    this.isLoading = true;
                    this.setProgressVisible(true);
                    if (!this.timelineEditFragment.hasPendingImage()) {
                        this.trackEvent("TIMELINE_ADD_REQUEST_START", null);
                    }
                    else {
                        final Uri pendingImageUri = this.timelineEditFragment.getPendingImageUri();
                        String string18 = "";
                        if (pendingImageUri != null) {
                            string18 = pendingImageUri.toString();
                        }
                        this.networkClient.sendRequest("IMAGE_REGIST", this, string18, "IMAGE_ADD_REQUEST");
                    }
                }
            }
            else if (key.equals("IMAGE_ADD_REQUEST")) {
                final SyncData syncData13 = new SyncData();
                syncData13.parse(params);
                // The returned lastId is parsed as an integer. An empty or non-numeric id throws
                // NumberFormatException, which the final catch prints, so the upload chain stops
                // there.
                this.timelineEditFragment.setPendingImageId(Integer.valueOf(syncData13.getLastId()).intValue());
                // Loops through IMAGE_REGIST while hasPendingImage stays true; once it is false,
                // the post continues at TIMELINE_ADD_REQUEST_START.
                if (!this.timelineEditFragment.hasPendingImage()) {
                    this.trackEvent("TIMELINE_ADD_REQUEST_START", null);
                }
                else {
                    final Uri pendingImageUri2 = this.timelineEditFragment.getPendingImageUri();
                    String string19 = "";
                    if (pendingImageUri2 != null) {
                        string19 = pendingImageUri2.toString();
                    }
                    this.networkClient.sendRequest("IMAGE_REGIST", this, string19, "IMAGE_ADD_REQUEST");
                }
            }
            else if (key.equals("TIMELINE_ADD_REQUEST_START")) {
                // When tryStartUpload returns true, this branch sends nothing.
                if (this.timelineEditFragment.tryStartUpload()) {
                    return;
                }
                // The save query is built again and re-checked before posting; an empty result
                // shows the same timeline error.
                final String buildSaveQuery2 = this.timelineEditFragment.buildSaveQuery();
                if (buildSaveQuery2.isEmpty() || buildSaveQuery2.length() == 0) {
                    this.isLoading = false;
                    this.setProgressVisible(false);
                    final String string20 = this.resources.getString(R.string.dialog_error_title);
                    final String string21 = this.resources.getString(R.string.dialog_timeline_error);
                    final String string22 = this.resources.getString(R.string.dialog_button_close);
                    new AlertDialog.Builder(this).setTitle(string20).setMessage(string21).setPositiveButton(string22, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                        }
                    }).show().setCancelable(false);
                }
                else {
                    this.networkClient.sendRequest("TIMELINE_ADD_REQUEST", this, buildSaveQuery2, "TIMELINE_ADD_INFO_REQUEST");
                }
            }
            else if (key.equals("TIMELINE_REMOVE_REQUEST_START")) {
                // Removal sets isFinishing and shows progress with isLoading false. It then sends
                // the clear query through the same timeline add request, so it shares the reload
                // and close steps below.
                this.isLoading = false;
                this.isFinishing = true;
                this.setProgressVisible(true);
                if (this.timelineEditFragment.tryStartUpload()) {
                    return;
                }
                this.networkClient.sendRequest("TIMELINE_ADD_REQUEST", this, this.timelineEditFragment.buildClearQuery(), "TIMELINE_ADD_INFO_REQUEST");
            }
            else if (key.equals("TIMELINE_ADD_INFO_REQUEST")) {
                // After either an add or a clear, the timeline is reloaded; that reply hides
                // progress and posts fragmentManager.popBackStack() to the main looper.
                this.networkClient.sendRequest("TIMELINE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "TIMELINE_ADD_REQUEST");
            }
            else if (key.equals("TIMELINE_ADD_REQUEST")) {
                this.isLoading = false;
                // The timeline detail screen rebuilds its rows from the new data when it resumes.
                this.needsTimelineReload = true;
                this.setProgressVisible(false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RootActivityImpl.this.fragmentManager.popBackStack();
                    }
                });
            }
            else if (key.equals("UPDATE_UNREAD_COUPON_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, params, "UPDATE_UNREAD_COUPON");
            }
            else if (key.equals("UPDATE_UNREAD_COUPON")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UPDATE_UNREAD_COUPON_END");
            }
            else if (key.equals("UPDATE_UNREAD_COUPON_END")) {
                this.refreshDrawerItem(9);
            }
            else if (key.equals("COUPON_SCRATCH_CLEAR_REQUEST_START")) {
                this.setProgressVisible(true);
                // Scratch: sends the caller's params, reloads coupons, then hides progress and
                // opens the scratch view.
                this.networkClient.sendRequest("COUPON_SCRATCH_REQUEST", this, params, "COUPON_SCRATCH_CLEAR_REQUEST");
            }
            else if (key.equals("COUPON_SCRATCH_CLEAR_REQUEST")) {
                this.networkClient.sendRequest("COUPON_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "COUPON_SCRATCH_INFO_REQUEST");
            }
            else if (key.equals("COUPON_SCRATCH_INFO_REQUEST")) {
                this.setProgressVisible(false);
                this.couponDetailFragment.openScratch();
            }
            else if (key.equals("COUPON_USE_REQUEST_START")) {
                this.setProgressVisible(true);
                this.networkClient.sendRequest("COUPON_USE_REQUEST", this, params, "COUPON_USE_REQUEST");
            }
            else if (key.equals("COUPON_USE_REQUEST")) {
                final SyncData syncData14 = new SyncData();
                syncData14.parse(params);
                // Accepts ok or OK as success. The fragment is told the outcome, and only success
                // reloads the coupon list, whose reply hides progress.
                if (!syncData14.getResult().equals("ok") && !syncData14.getResult().equals("OK")) {
                    this.couponDetailFragment.onCouponUseResult(false);
                }
                else {
                    this.couponDetailFragment.onCouponUseResult(true);
                    this.networkClient.sendRequest("COUPON_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "COUPON_USE_INFO_REQUEST");
                }
            }
            else if (key.equals("COUPON_USE_INFO_REQUEST")) {
                this.setProgressVisible(false);
            }
            else if (key.equals("SETTING_IMAGE_REQUEST_START")) {
                // Profile image: the image URI as a string, empty when null, goes to the image
                // upload. A returned id is stored through setImageIndex and USER_IMAGE_ID is
                // updated; an empty id skips the update and only hides progress.
                final Uri imageUri = this.settingFragment.getImageUri();
                String string23 = "";
                if (imageUri != null) {
                    string23 = imageUri.toString();
                }
                this.setProgressVisible(true);
                this.networkClient.sendRequest("IMAGE_REGIST", this, string23, "SETTING_REQUEST");
            }
            else if (key.equals("SETTING_REQUEST")) {
                final SyncData syncData15 = new SyncData();
                syncData15.parse(params);
                if (!syncData15.getLastId().equals("")) {
                    this.settingFragment.setImageIndex(Integer.valueOf(syncData15.getLastId()).intValue());
                    this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&USER_IMAGE_ID=" + String.valueOf(RootActivityImpl.memberInfo.getUserImageId()), "SETTING_PHOTO_UPDATE_REQUEST");
                }
                else {
                    this.trackEvent("SETTING_PHOTO_UPDATE_REQUEST", null);
                }
            }
            else if (key.equals("SETTING_PHOTO_UPDATE_REQUEST")) {
                this.setProgressVisible(false);
            }
            else if (key.equals("SETTING_NAME_REQUEST_START")) {
                // Each profile field is written as its own user update from memberInfo's current
                // value; the reply keys of these updates have no branch here.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&USER_NAME=" + RootActivityImpl.memberInfo.getUserName(), "SETTING_NAME_REQUEST");
            }
            else if (key.equals("SETTING_BIRTH_REQUEST_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&USER_BIRTHDAY=" + RootActivityImpl.memberInfo.getBirthday(), "SETTING_BIRTH_REQUEST");
            }
            else if (key.equals("SETTING_GENDER_REQUEST_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&gender=" + RootActivityImpl.memberInfo.getGender(), "SETTING_GENDER_REQUEST");
            }
            else if (key.equals("SETTING_AGE_REQUEST_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&age=" + RootActivityImpl.memberInfo.getAge(), "SETTING_AGE_REQUEST");
            }
            else if (key.equals("SETTING_ATTR1_REQUEST_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&property_param1=" + RootActivityImpl.memberInfo.getPropertyParam1(), "SETTING_ATTR1_REQUEST");
            }
            else if (key.equals("SETTING_ATTR2_REQUEST_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&property_param2=" + RootActivityImpl.memberInfo.getPropertyParam2(), "SETTING_ATTR2_REQUEST");
            }
            else if (key.equals("SETTING_PUBLISH_REQUEST_START")) {
                // The push setting is sent as 1 when isPushMessageOn is true and 0 otherwise.
                final String pushFlag = RootActivityImpl.memberInfo.isPushMessageOn() ? "1" : "0";
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&push_message_on_flag=" + pushFlag, "SETTING_PUBLISH_REQUEST");
            }
            else if (key.equals("MEMBER_CARD_NUMBER_REQUEST_START")) {
                final String palletAppId11 = AppConfig.getInstance().getPalletAppId();
                String query = "id=" + RootActivityImpl.memberInfo.getUserId() + "&membership_number=" + RootActivityImpl.memberInfo.getMembershipNumber();
                if (palletAppId11.equals(this.specialIds[0]) || palletAppId11.equals(this.specialIds[1])) {
                    query = "id=" + RootActivityImpl.memberInfo.getUserId() + "&card_number=" + RootActivityImpl.memberInfo.getMembershipNumber();
                }
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, query, "MEMBER_CARD_NUMBER_REQUEST");
            }
            else if (key.equals("FAVORITE_CHANGE_REGIST_START")) {
                // Adding and deleting a favorite both end in a favorites reload, whose empty reply
                // key ends the chain.
                this.networkClient.sendRequest("FAVORITE_REGIST_REQUEST", this, params, "FAVORITE_CHANGE_REQUEST");
            }
            else if (key.equals("FAVORITE_CHANGE_DELETE_START")) {
                this.networkClient.sendRequest("FAVORITE_DELETE_REQUEST", this, params, "FAVORITE_CHANGE_REQUEST");
            }
            else if (key.equals("FAVORITE_CHANGE_REQUEST")) {
                this.networkClient.sendRequest("FAVORITE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "");
            }
            else if (key.equals("QRCODE_STAMP_ADD_REQUEST_START")) {
                this.networkClient.sendRequest("QRCODE_STAMP_REQUEST", this, params, "QRCODE_STAMP_ADD_REQUEST_END");
            }
            else if (key.equals("QRCODE_STAMP_ADD_REQUEST_END")) {
                // data must hold a QRCodeStampResult. Success refreshes stamps through the beacon
                // stamp steps. Other codes pick a matching message, and a code not listed leaves
                // it empty; beaconBusy is cleared before the alert.
                final QRCodeStampResult qrCodeStampResult = (QRCodeStampResult) data;
                final String string24 = this.resources.getString(R.string.dialog_error_title);
                String warningMessage = "";
                final String string25 = this.resources.getString(R.string.dialog_button_close);
                if (qrCodeStampResult.getResultCode() == QRCodeStampResult.ResultCode.SUCCESS) {
                    this.trackEvent("STAMP_BEACON_REQUEST", null);
                    return;
                }
                if (qrCodeStampResult.getResultCode() == QRCodeStampResult.ResultCode.NOT_EXIST) {
                    warningMessage = this.resources.getString(R.string.dialog_qrcode_exist_error);
                }
                else if (qrCodeStampResult.getResultCode() == QRCodeStampResult.ResultCode.ALREADY_USED) {
                    warningMessage = this.resources.getString(R.string.dialog_qrcode_used_error);
                }
                else if (qrCodeStampResult.getResultCode() == QRCodeStampResult.ResultCode.EXPIRED) {
                    warningMessage = this.resources.getString(R.string.dialog_qrcode_expired_error);
                }
                this.beaconBusy = false;
                this.showAlert(string24, warningMessage, string25);
            }
            else if (key.equals("STAMP_NEC_ADD_REQUEST_START")) {
                // params is the stamp author. The quantity comes from getNecStamps unless the
                // beacon stamp flag is on, in which case getIbeaconStamps is used.
                String query = "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=" + params + "&quantity=" + RootActivityImpl.appSettings.getNecStamps();
                if (RootActivityImpl.appSettings.isBeaconStampFlag()) {
                    query = "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=" + params + "&quantity=" + String.valueOf(RootActivityImpl.appSettings.getIbeaconStamps());
                }
                this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, query, "STAMP_BEACON_REQUEST");
            }
            else if (key.equals("BEACON_NOTICE_REQUEST")) {
                // Sends the caller's params; the reply key BEACON_NOTICE_REQUEST_START has no
                // branch here.
                this.networkClient.sendRequest("BEACON_NOTICE_REQUEST", this, params, "BEACON_NOTICE_REQUEST_START");
            }
            else if (key.equals("STAMP_BEACON_ADD_REQUEST_START")) {
                final String query = "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=" + params + "&quantity=" + String.valueOf(RootActivityImpl.appSettings.getIbeaconStamps());
                this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, query, "STAMP_BEACON_REQUEST");
            }
            else if (key.equals("STAMP_BEACON_REQUEST")) {
                // After any beacon or QR stamp, the card and then the stamp quantity are reloaded
                // before showAlertWithSound runs.
                final String query = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                this.networkClient.sendRequest("STAMP_REQUEST", this, query, "STAMP_QUANTITY_BEACON");
            }
            else if (key.equals("STAMP_QUANTITY_BEACON")) {
                final String query = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                this.networkClient.sendRequest("STAMP_QUANTITY", this, query, "STAMP_BEACON_REQUEST_END");
            }
            else if (key.equals("STAMP_BEACON_REQUEST_END")) {
                // the card on screen draws the stamps it has not shown yet
                if (this.stampFragment != null && this.stampFragment.isResumed()) this.stampFragment.refreshStamps(false);
                this.showAlertWithSound();
            }
            else if (key.equals("CHANGE_TRANSFER_REQUEST_START")) {
                this.isLoading = true;
                this.setProgressVisible(true);
                // A transfer code change needs exactly six typed characters. For example, 12345
                // shows the change-code error, while 123456 is sent as TRANSFER_CODE with
                // device_type android. The user is then re-read, and hiding progress plus
                // fragmentManager.popBackStack() are posted to the main looper.
                final String textOrEmpty = BitmapUtils.getTextOrEmpty(this.changeTransFragment.getCodeBox().getEditBox());
                if (textOrEmpty.length() != 6) {
                    this.isLoading = false;
                    this.setProgressVisible(false);
                    this.showAlert(this.resources.getString(R.string.dialog_error_title), this.resources.getString(R.string.dialog_change_code_error), this.resources.getString(R.string.dialog_button_close));
                }
                else if (!textOrEmpty.equals("")) {
                    this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&TRANSFER_CODE=" + textOrEmpty + "&device_type=android", "CHANGE_TRANSFER_REQUEST");
                }
                else {
                    this.isLoading = false;
                    this.setProgressVisible(false);
                }
            }
            else if (key.equals("CHANGE_TRANSFER_REQUEST")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "CHANGE_TRANSFER_REQUEST_END");
            }
            else if (key.equals("CHANGE_TRANSFER_REQUEST_END")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RootActivityImpl.this.isLoading = false;
                        RootActivityImpl.this.setProgressVisible(false);
                        RootActivityImpl.this.fragmentManager.popBackStack();
                    }
                });
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (XmlPullParserException ex2) {
            ex2.printStackTrace();
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }
    }

    /**
     * Shows one spinner dialog per client while pages load and hides it when a load finishes. It
     * then runs a script that alerts the text of the page's first code element, so that text
     * reaches the chrome client's onJsAlert.
     */
    private class PageWebViewClient extends WebViewClient
    {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public void onPageFinished(final WebView webView, final String s) {
            // The dialog is created only in onPageStarted, so this relies on that callback having
            // run first for this client.
            this.progressDialog.hide();
            // The script checks that the element exists, so a page without a code element raises
            // no alert.
            webView.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(final WebView webView, final String s, final Bitmap bitmap) {
            // Created on the first page start with the web view's context and style 0, a spinner;
            // later pages reuse the same dialog.
            if (this.progressDialog == null) {
                final String string = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(webView.getContext());
                this.progressDialog.setMessage(string);
                this.progressDialog.setProgressStyle(0);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
            // One fixed authorization address is replaced with linkUrl when linkUrl is set; every
            // other URL, and that one when linkUrl is null, loads in the same WebView. Returning
            // true tells the WebView not to load the original request itself.
            if (RootActivityImpl.this.linkUrl != null && s.equals("https://twitter.com/oauth/authorize")) {
                webView.loadUrl(RootActivityImpl.this.linkUrl);
            } else {
                webView.loadUrl(s);
            }
            return true;
        }
    }

    /*
     * Acts as the app's root screen and the single receiver for network replies, beacon events and an
     * in-app web page. NetworkClient calls onResponse with a request key, the reply body and
     * postParams. Every reply is first checked for maintenance, then parsed into the static data
     * holder that matches the key, and finally handed to dispatchRequest. Because those holders are
     * static, every screen reads whatever the latest reply of each kind left in them. Beacon proximity
     * events pass through a chain of early-return gates before any ad, notification or streetPass
     * handling runs. The WebView path loads a link, reads the text of the page's first code element
     * through a JavaScript alert, and passes that text to introduceFragment.
     */
    /**
     * The activity implements all four listener interfaces, so it can pass itself as the callback to
     * the network client, the beacon manager, fragments and the beacon dialog.
     */
    public int presetValue;
    public int presetLimit;
    public float getScreenWidth(){
        return screenWidth;
    }

    /** The layout ratio: screen width over the 640-wide design (layoutRatio), 1.6875 on a 1080 px screen. */
    public float getLayoutRatio() {
        return layoutRatio;
    }
    private String linkUrl;


    @Override
    public void onResponse(String url, String response, String postParams) {
        // Stays null for every key except QRCODE_STAMP_REQUEST, and is then passed to
        // dispatchRequest as is.
        QRCodeStampResult result = null;
        try {
            // A null body means the request failed. The handler closes the progress dialog, shows
            // the error alert and returns before any parsing or dispatchRequest call.
            if(response == null){
                this.isLoading =  false;
                //処理中ダイアログを閉じる
                setProgressVisible(false);

                this.showAlert(this.resources.getString( R.string.dialog_confirm_title ),
                        this.resources.getString( R.string.dialog_error_mes ),
                        this.resources.getString( R.string.dialog_button_close ));
                return;
            }

            //設定取得
            maintenanceData.clear();
            // The maintenance data is parsed from every reply, whatever its key, so a maintenance
            // flag in any reply stops the rest of the handling.
            maintenanceData.parse(response);

            // A frame that covers the screen while maintenance is on.
            final FrameLayout cutioni =(FrameLayout)this.findViewById(R.id.cution_frame);
            //メンテナンスだったら入れるなどの制御
            if(maintenanceData.isMaintenance()){
                this.isLoading =  false;
                setProgressVisible(false);


                //メッセージ置き換え
                TextView cutiView = (TextView)this.findViewById(R.id.cution_text);
                // The frame keeps its default text unless the reply carries a non-empty message.
                if(maintenanceData.getText() != null && !maintenanceData.getText().isEmpty()) {
                    cutiView.setText(maintenanceData.getText());
                }
                cutioni.setVisibility(View.VISIBLE);
                // Returning here skips dispatchRequest, so the requesting screen gets no callback
                // while maintenance is on.
                return;

            } else {
                //非表示にする
                if(cutioni.getVisibility() != View.INVISIBLE){
                    // The first non-maintenance reply hides the frame again, which lets the normal
                    // screens show once maintenance ends.
                    cutioni.setVisibility(View.INVISIBLE);
                }
            }
            // URLからリクエストの判定
            if (url.equals("BASE_REQUEST")) {
                //appパッケージを読み込む
                this.dataManager.clear();
                // This fills the id-to-name tables that the APPS_REQUEST branch looks up.
                // BASE_REQUEST therefore needs to be handled first for those lookups to use
                // current tables.
                this.dataManager.parse(response);
            } else if(url.equals("APPS_REQUEST")) {
                //appsパッケージを読み込む
                this.appSettings.reset();
                this.appSettings.parse(response);

                // The top images are sorted right after parsing, before anything else reads
                // appSettings.
                this.appSettings.sortTopImages();


                String themeName =  dataManager.getThemeName( this.appSettings.getThemeId() );
                String btn1Name = dataManager.getButtonName(this.appSettings.getButton1Id() );
                String btn2Name = dataManager.getButtonName(this.appSettings.getButton2Id() );

                // 起動時のフラグに応じて遷移先とテーマボタンを変更します。
                if(this.h2m){
                    themeName = this.h2mTheme;
                    btn1Name = "Mail";
                } else if(this.h2w){
                    btn1Name = "Twitter";

                } else if (this.h2me) {
                    themeName = this.h2meTheme;
                    btn1Name = "Menu";

                } else if (this.i2w) {
                    themeName = this.i2wTheme;

                } else if(this.s2m){
                    themeName = this.s2mTheme;

                } else if(this.h2s){
                    themeName = this.h2sTheme;
                    btn1Name = "Event";

                } else if(this.w2s){
                    themeName = this.w2sTheme;

                } else if (this.m2w) {
                    themeName = this.m2wTheme;

                }

                //各フラグを数値化
                long flags = 0;
                // Each flag has its own power of two from 1 to 32768, so the flags never overlap.
                // For example, h2m, h2s and n2w set together give 1 + 64 +
                // 8192 = 8257.
                flags |= this.h2m ? 1 : 0;
                flags |= this.s2w ? 2 : 0;
                flags |= this.h2w ? 4 : 0;
                flags |= this.h2me ? 8 : 0;
                flags |= this.i2w ? 16 : 0;
                flags |= this.s2m ? 32 : 0;
                flags |= this.h2s ? 64 : 0;
                flags |= this.w2s ? 128 : 0;
                flags |= this.m2w ? 256 : 0;
                flags |= this.s2n ? 512 : 0;
                flags |= this.s2c ? 1024 : 0;
                flags |= this.c2w ? 2048 : 0;
                flags |= this.s2me ? 4096 : 0;
                flags |= this.n2w ? 8192 : 0;
                flags |= this.i2c ? 16384 : 0;
                flags |= this.n2s ? 32768 : 0;


                // The payment setting overrides button 2 whatever flags are set.
                if(this.appSettings.isPaymentOn()){
                    btn2Name = "Payment";
                }
                // Runs only after the theme and both button names are final, so it receives the
                // overridden values.
                this.theme.applyNotification(this, themeName,
                        btn1Name,btn2Name,flags);

                // 同じレスポンスから各データを読み込む
                stampCard.clearSheetValues();
                // The APPS_REQUEST reply also carries stamp-card, shop, category and coupon data,
                // so each of these holders parses the same body.
                stampCard.parse(response);

                favoriteData.clearShops();
                favoriteData.parse(response);
                // The copy runs before the reversal, so the copied entry is in place when the list
                // order flips.
                favoriteData.copyFromLastShop();
                favoriteData.reverseShops();

                categoryData.clear();
                categoryData.parse(response);

                shopCategory.reset();
                shopCategory.parse(response);

                couponData.clearAll();
                // The coupon holder is cleared with clearAll here, while COUPON_REQUEST uses
                // clearEntries.
                couponData.parse(response);
                couponData.sortAndDedupeCoupons();

                //stamp
            } else if(url.equals("STAMP_REQUEST")){
                stampCard.reset();
                // The cell count comes from the member's stamp rank, so memberInfo must already be
                // parsed.
                stampCard.parse(response);
                this.stampCard.updateCellCount(this.memberInfo.getStampRank());


                //shop
            } else if(url.equals("FAVORITE_REQUEST")){

                shopData.clearAll();
                shopData.parse(response);

            //get_shop
            } else if(url.equals("GET_SHOP")){
                shopCategory.reset();
                shopCategory.parse(response);

                // A new CategoryFragment is built for each GET_SHOP reply, with memberToShop false
                // and this activity as its listener, and it replaces the current fragment under
                // the tag fragment_category.
                this.categoryFragment =  new CategoryFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("memberToShop",false);
                this.categoryFragment.setArguments(bundle);

                this.categoryFragment.setLogger(this);

                this.replaceFragment(categoryFragment, "fragment_category");



                //coupon
            } else if(url.equals("COUPON_REQUEST")){
               couponData.clearEntries();
               // The coupon list is rebuilt from the reply. The birthday coupon id is then looked
               // up, starting from the id stored in memberInfo, and the result is stored back.
               couponData.parse(response);

                    //誕生日を潰して登録するロジック
                    int id = memberInfo.getCacheVersion();

                    //誕生日特典を見つける。既にあるものは潰すId付きで
                    int birthWeekId = couponData.findBirthdayCouponId( id );
                    id = memberInfo.updateCacheVersion( birthWeekId);

                    // The birthday is applied only when the member has a non-empty birthday
                    // string. It is tagged with the id just stored.
                    if ( !memberInfo.getBirthday().isEmpty()
                            && !memberInfo.getBirthday().equals("")) {
                        //誕生日をセットする
                        couponData.applyBirthday(memberInfo.getBirthday(), id);
                    }
                // Invalid entries are removed before the list is passed to memberInfo, so the
                // member receives the list after that removal but before deduplication and
                // sorting.
                couponData.removeInvalidEntries();

                 // ユーザー情報に適用
                this.memberInfo.applyNewsList(couponData);

                    // Duplicate birthday entries and entries without a date are removed, then the
                    // list is sorted.
                    couponData.removeDuplicateBirthday();
                    couponData.removeUndatedEntries();
                    // 並べ替え
                    couponData.sortEntries();

                    // 並べ替え後に、誕生日情報だけ検索する
                    id = couponData.findBirthdayCouponId(id);
                    // The birthday id found after sorting is saved, so the next COUPON_REQUEST
                    // reply starts its search from it.
                    this.memberInfo.updateCacheVersion(id);



            //STAMP_QUANTITY
            } else if(url.equals("STAMP_QUANTITY")) {
                // No clear or reset call comes before this parse, unlike most other branches.
                this.quantityResult.parse(response);


                // STAMP_USE_REQUEST
            } else if(url.equals("STAMP_USE_REQUEST")){
                rankUpData.clear();
                // STAMP_USE_REQUEST fills only rankUpData, while STAMP_COUPON_REQUEST below also
                // reloads the stamp card from the same body.
                rankUpData.parse(response);


                // STAMP_COUPON_REQUEST
            } else if(url.equals("STAMP_COUPON_REQUEST")){
                rankUpData.clear();
                rankUpData.parse(response);

                //stamp card reload
                stampCard.reset();
                stampCard.parse(response);

                // On a rank-up, the member's rank is updated before the cell count is recomputed,
                // so the card uses the new rank.
                if (this.rankUpData.isRankedUp()) {
                    memberInfo.setStampRank(this.rankUpData.getStampRank());
                    this.stampCard.updateCellCount(this.memberInfo.getStampRank());
                }

                //RESERVE
            } else if(url.equals("RESERVE_REQUEST")){
                reserveData.clear();
                reserveData.parse(response);

                // Sorting runs before same-day duplicates are removed. openReceive is then called
                // before dispatchRequest.
                reserveData.sortByDate();
                reserveData.removeSameDayDuplicates();

                this.openReceive();

                //timeline
            } else if(url.equals("TIMELINE_REQUEST")){
                this.timelineData.clear();
                // The timeline is passed to memberInfo right after parsing, before it is sorted
                // and hidden specialIds are removed.
                this.timelineData.parse(response);
                //ユーザーＩＦに適用
                this.memberInfo.applyTimelineList(timelineData);

                // 日付整形やフィルタリングなど.
                this.timelineData.sortItems();
                this.timelineData.removeHidden();

            //beacon
            } else if(url.equals("BEACON_REQUEST")){
                int sdk = Build.VERSION.SDK_INT;

                // JELLY_BEAN_MR2 is API level 18. On older devices the beacon reply is ignored,
                // but dispatchRequest is still called. The list is written to a file and read back
                // through BeaconText before scanning starts, so the proximity checks use the new
                // file.
                if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    beaconData.resetBeacons();
                    beaconData.parse(response);
                    beaconData.writeBeaconFile(this);
                    BeaconText.loadBeaconFile(this);
                    this.startBeaconScan();
                }
            } else if(url.equals("BEACON_AD_REQUEST")){
                dialogAdData.clearAds();
                // The ad list is cleared before parsing, so only ads from this reply remain.
                dialogAdData.parse(response);


            // menu
            } else if(url.equals("MENU_REQUEST")){
                shopMenu.reset();
                shopMenu.parse(response);

                // The menu roots are sorted right after parsing.
                this.shopMenu.sortRoots();

            //member
            } else if(url.equals("USER_REQUEST")){
                // postParams decides whose data the reply holds, so it must be non-null for this
                // key. The value INVITE_USER_INFO_REQUEST means inviter data, which goes into
                // appConfig; anything else means the member's own record.
                if(!postParams.equals("INVITE_USER_INFO_REQUEST")){
                    //ユーザーが取得できた場合
                    memberInfo.clear();
                    memberInfo.parse(response);

                    //既に取得されているニュを設定する
                    this.memberInfo.applyCouponList(newsData);
                    // After the member record is rebuilt, the coupon, timeline and news lists
                    // fetched earlier are applied to it again.
                    this.memberInfo.applyTimelineList(timelineData);
                    this.memberInfo.applyNewsList(couponData);


                    //リロード。FCMを送る
                    String token = FirebaseInstanceId.getInstance().getToken();

                    // The push token is stored on the member and then sent back with
                    // USER_UPDATE_REQUEST. For example,
                    // "id=42&push_device_id_fcm=TOKEN&device_type=android". That reply matches no
                    // branch here, so it gets only the maintenance check and dispatchRequest.
                    memberInfo.setExtraParam(token);

                    //アップデート実行
                    String params = "id=" + memberInfo.getUserId()
                            + "&push_device_id_fcm=" + memberInfo.getExtraParam()
                            + "&device_type=android" ;
                    networkClient.sendRequest("USER_UPDATE_REQUEST", this, params, null);
                } else {
                    //招待者情報が取得できた場合
                    appConfig.parse(response);
                }
            } else if (url.equals("USER_REGIST")) {
                // Parsed without clearing, unlike USER_REQUEST.
                memberInfo.parse(response);

            } else if(url.equals("NEWS_REQUEST")){
                String notSelected = getResources().getString(R.string.attribute_not_selected);
                // All four filter keywords start as the "not selected" string. Each is replaced
                // only when the member's gender, age, property 1 or property 2 is non-empty.
                String propertyParm1 = notSelected;
                String propertyParm2 = notSelected;
                String propertyParm3 = notSelected;
                String propertyParm4 = notSelected;

                //男女
                if (!this.memberInfo.getGender().isEmpty()
                        && !this.memberInfo.getGender().equals("")){
                    propertyParm1  = this.memberInfo.getGender();
                }

                //年代
                if (!this.memberInfo.getAge().isEmpty()
                        && !this.memberInfo.getAge().equals("")){
                    propertyParm2  = this.memberInfo.getAge();
                }

                if (!this.memberInfo.getPropertyParam1().isEmpty()
                        && !this.memberInfo.getPropertyParam1().equals("")){
                    propertyParm3  = this.memberInfo.getPropertyParam1();
                }

                if (!this.memberInfo.getPropertyParam2().isEmpty()
                        && !this.memberInfo.getPropertyParam2().equals("")){
                    propertyParm4 = this.memberInfo.getPropertyParam2();
                }

                newsData.reset();
                // The news list is passed to memberInfo right after parsing, before dates are
                // parsed and any filtering runs.
                newsData.parse(response);
                // ユーザー情報に適用
                this.memberInfo.applyCouponList(newsData);

                // 日付をParseする
                this.newsData.parseDates();

                // NEWS非表示設定のチェック(プロパティ１～４による絞り込み.)
                String[] keywords = {propertyParm1, propertyParm2, propertyParm3, propertyParm4};
                // The keywords go in the order gender, age, property 1, property 2. After this
                // filter, only started specialIds are kept, favorites are moved, and the list is
                // finally sorted.
                this.newsData.filterByKeywords(keywords);

                //未来に来るものを絞り込む（表示許可）
                this.newsData.keepStartedItems();

                this.newsData.moveFavorites();

                //日付順にソート
                this.newsData.sortItems();

            // qrcode
            } else if(url.equals("QRCODE_STAMP_REQUEST")){
                result = new QRCodeStampResult();
                // The parsed stamp is stored in appSettings, and the result object also goes to
                // dispatchRequest.
                result.parse(response);

                // 画面にパラメータ送る
                appSettings.updateQrStamp(result.getStamp());
            }

            //処理中ダイアログを閉じる
            setProgressVisible(false);


            // A null postParams is passed on as an empty string, so dispatchRequest always gets a
            // non-null key.
            if(postParams == null)
                this.dispatchRequest("",response,result);
            else
                this.dispatchRequest(postParams,response,result);

            //余計な処理をスキップする
            return;
        } catch (IOException e) {
            // An IOException closes the progress dialog and clears the loading flag, then falls
            // through to the error alert.
            e.printStackTrace();
            this.isLoading =  false;
            //処理中ダイアログを閉じる
            setProgressVisible(false);
        } catch (XmlPullParserException e) {
            // An XmlPullParserException only prints the stack trace before the alert. The progress
            // dialog and the loading flag are left as they were.
            e.printStackTrace();
        }

        // This is reached only when one of the two exceptions was caught, because the success path
        // returns before it.
        this.showAlert(this.resources.getString( R.string.dialog_confirm_title ),
                this.resources.getString( R.string.dialog_error_mes ),
                this.resources.getString( R.string.dialog_button_close ));
    }




    /**
     * Ignored. Only proximity events drive the beacon handling.
     */
    @Override
    public void onBeaconFound(BeaconRecord record) {
        // NOP.
    }

    @Override
    public void onBeaconProximity(BeaconRecord record, int proximity) {

        //ビーコンロジックをここに。
        if(!installTag.equals("INSTALL_END")) return;
        if(memberInfo.getUserId().equals("")) return;
        if(this.isFirstGuideShown) return;

        try {
            //登録済みのビーコンか？
            boolean contains = BeaconText.containsBeacon(this, record);
            record.getUuid();
            if(!contains) return;

            // For proximity values 2 and 3, beacons of type 2 are dropped here. The type-2 branch
            // below can therefore run only for other proximity values.
            if(proximity == 2 || proximity == 3){

                int type = BeaconText.getBeaconType(this, record);
                if(type == 2){
                    return;
                }

            }

            if(contains){
                //ここから下は広告コントロール
                boolean isActive = BeaconText.hasRemaining(this,record);
                if(!isActive) return;

                isActive = BeaconText.isActiveToday(this,record);
                if(!isActive) return;

                isActive = BeaconText.isInTimeWindow(this,record);
                if(!isActive) return;
                //広告処理＆通知の場合
                //広告
                if(BeaconText.getBeaconType(this, record) == 3){
                    // In the foreground, beaconNotified lets the dialog open at most once. When a
                    // detail screen is open it opens at once; otherwise only the id is recorded.
                    if(this.isForeground){
                        if (beaconNotified) {
                            // already fired, drop duplicate notification
                            return;
                        }
                        if (isDetailOpen) {
                            beaconNotified = true;
                            adNewsId = record.getUuid();
                            openAdDialogWithoutId(adNewsId);
                        }else {
                            beaconNotified = true;
                            adNewsId = record.getUuid();
                        }
                    } else {
                        // While pendingIntent is non-null, later beacons skip this block. The
                        // intent is only created here, not started.
                        if (this.pendingIntent == null){
                            //通知
                            this.lastSettingsJson = record.getUuid();

                            //メッセージ送信
                            BeaconText.sendBeaconMessage(this, record);

                            //ダイアログを表示
                            this.pendingIntent = new Intent(this, SleepAlertDialogActivity.class);
                        }
                    }

                // streetPass
                } else if(BeaconText.getBeaconType(this, record) == 2){
                    // The branch needs a detail screen to be open, back pressed, and beaconBusy to
                    // be false before it notifies.
                    if (!isDetailOpen) return;
                    if (isBackPressed && !beaconBusy) {
                        adNewsId = record.getUuid();
                        notifyBeaconEntered(adNewsId);
                    }
                }
            }
        } catch (final Exception ex) {
            // Any exception is printed and swallowed, so one bad record cannot break the beacon
            // callback.
            ex.printStackTrace();
        }

    }


    /**
     * Set to true when move_first_guide opens the first guide screen.
     */
    public boolean isFirstGuideShown = false;


    /**
     * Read by both beacon branches to decide whether to open a dialog or notify now.
     */
    /**
     * Together with isFirstGuideShown being false and API level 18 or higher, gates the beacon
     * scan in onActivityResult.
     */
    private boolean isDetailOpen = false;

    private String lastSettingsJson;



    public boolean isBackPressed = false;

    public void showBackground(boolean val)
    {
        ImageView imageView = (ImageView) drawerLayout.findViewById(R.id.imageView1);

        // When val is true, the image is shown only if a background resource id is set; an id of 0
        // hides it instead.
        if (val) {
            imageView.setVisibility(View.VISIBLE);
            if(this.theme.backgroundResId != 0) {
                Bitmap imgBg = BitmapFactory.decodeResource(this.resources, this.theme.backgroundResId);
                BitmapDrawable d = new BitmapDrawable(this.resources, imgBg);
                // mutate() keeps the tile mode change on this drawable's own state. Only the X
                // axis repeats.
                d.mutate();
                d.setTileModeX(Shader.TileMode.REPEAT);


                imageView.setBackground(d);
                imageView.setVisibility(View.VISIBLE);
            }
            else {
                imageView.setVisibility(View.INVISIBLE);
            }
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    // 1で最大輝度、0でシステム設定に従う
    public void setBrightness(int val){
        float brightness = 0;
        if(val == 1){
            brightness = 1;
        } else if (val == 0) {
            brightness = -1;
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    @Override
    public void log(String link) {
        // The link is kept so shouldOverrideUrlLoading can substitute it later.
        this.linkUrl = link;

        this.webView = (WebView) this.findViewById(R.id.link_web);
        this.webView.setVisibility(View.VISIBLE);

        // Set webview client.
        this.webView.setWebViewClient(new PageWebViewClient());
        // JavaScript is turned on so the script injected in onPageFinished can run and raise the
        // alert.
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.loadUrl(link);
        this.webView.setWebChromeClient(new JsAlertChromeClient());

    }

    /*
     * Hosts the app's fragment screens and turns navigation requests into screen changes or outside
     * intents. Every fragment built here gets this activity through setLogger, and it reports back
     * through logTagged with a sender tag, an action name and an optional payload. logTagged picks the
     * destination from the action first and then from the sender tag. It also reads per-screen flags
     * and saved values that decide whether a destination opens a URL, a mail app, a phone call or
     * another fragment. The static configuration objects, the callPending re-entry guard, the
     * activity-level progress dialog and a lazily built analytics tracker are shared by the whole
     * activity.
     */
    /**
     * Serves as the logger callback for every fragment created below, so each of their navigation
     * requests comes back into logTagged; the beacon listener part shown here is only onBeaconExpired,
     * which does nothing.
     */
    /**
     * Set in move_introduce to the negation of hasPermissions for CALL_PHONE just before
     * showCallConfirm runs.
     */
    private boolean callPermissionDenied;
    private boolean externalOpened;

    // 画面遷移の振り分け
    @Override
    public void logTagged(String fragmentTag, String action, final Object data) {
        // Drops the request while an earlier one is still pending, so a double tap cannot stack
        // two screens; the flag stays set until a screen change or an explicit reset clears it.
        if (callPending) {
            return;
        }

        callPending = true;

        // Resetting the cached timeline here means every timeline route below builds a new
        // TimelineEditFragment.
        if (timelineEditFragment != null) {
            timelineEditFragment = null;
        }

        // For a footer sender, looks at the last element returned by getFragments(), which assumes that list
        // is not empty since the index is size minus one. If that element's tag is not
        // fragment_top, the framework back stack is popped back to the fragment_top entry;
        // otherwise the pending flag is cleared at once.
        if (fragmentTag.equals("FooterFragment")) {
            int idx = fragmentManager.getFragments().size() - 1;
            Fragment back = (Fragment) fragmentManager.getFragments().get(idx);
            if (back != null) {
                String str = back.getTag();
                if (str != null && (str.equals("fragment_top") == false)) {
                    getSupportFragmentManager().popBackStack("fragment_top", 0);
                } else {
                    clearCallPending();
                }
            }
        }
        // Holds the title of whichever error dialog a branch below shows.
        String str;

        // This pair is a separate if-chain, so the chain that starts below is still tested after
        // move_registration or move_transfer has opened its screen.
        if (action.equals("move_registration")) {

            this.registrationFragment = new RegistrationFragment();
            this.registrationFragment.setLogger(this);
            replaceFragment(this.registrationFragment, "fragment_regist_user");

        } else if (action.equals("move_transfer")) {

            this.transferFragment = new TransferFragment();
            this.transferFragment.setLogger(this);
            replaceFragment(this.transferFragment, "fragment_transfer");
        }
        // Action names are tested before sender tags, so the sender-specific branches further down
        // are reached only when the action matches none of the names in this part of the chain.
        if (action.equals("move_attr")) {
            // 何もしない
        } else if (action.equals("move_home")) {
            // The pending flag is cleared here because this path opens no new fragment; the call
            // that follows works with the fragment_top name.
            clearCallPending();
            getSupportFragmentManager().popBackStack("fragment_top", 0);

        } else if (action.equals("move_member")) {

            // The member screen is cached, but its arguments and logger are set again on every
            // request.
            if (this.memberFragment == null) {
                this.memberFragment = new MemberFragment();
            }

            // MEMBER_ID is always 1 on this route and on the drawer and navigation routes.
            Bundle bundle = new Bundle();
            bundle.putInt("MEMBER_ID", 1);
            this.memberFragment.setArguments(bundle);
            this.memberFragment.setLogger(this);
            replaceFragment(this.memberFragment, "fragment_member");

        } else if (action.equals("move_first_guide")) {

            try {
                // Blocks the calling thread for 200 ms before the guide opens. An interrupt is
                // only printed, and the guide still opens.
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.isFirstGuideShown = true;

            Bundle bundle = new Bundle();
            // GUIDE_ID 0 marks the first-run guide; the guide opened from settings uses 1.
            bundle.putInt("GUIDE_ID", 0);
            this.guideFragment = new GuideFragment();
            this.guideFragment.setArguments(bundle);
            this.guideFragment.setLogger(this);
            replaceFragment(this.guideFragment, "fragment_first_guide");

        } else if (action.equals("move_stamp")) {

            // Priority for move_stamp: link, mail, news list, coupon, stamp screen, and then the
            // menu list only when s2me is true. For example, with s2w and
            // s2m both true, only the s2wAddress URL is opened.
            if (this.s2w) {
                String url = this.s2wAddress;
                openMoveUrl(url);

            } else if (this.s2m) {
                // ACTION_SEND with type message/rfc822 limits the chooser to mail-capable apps,
                // and EXTRA_EMAIL must be a String array. If no app can handle the intent,
                // startActivity throws.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setType("message/rfc822");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{this.s2mAddress});
                startActivity(intent);

            } else if (this.s2n) {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsFragment3();
                    this.couponListFragment.setLogger(this);
                }
                replaceFragment(this.couponListFragment, "fragment_news");

            } else if (this.s2c) {
                CouponFragment fragment = new CouponFragment();
                fragment.setLogger(this);
                replaceFragment(fragment, "fragment_coupon");

            } else if (!this.s2me) {
                if (this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setLogger(this);
                }
                replaceFragment(this.stampFragment, "fragment_stamp");

            } else {
                NewsFragment fragment2 = new NewsFragment();
                fragment2.setLogger(this);
                replaceFragment(fragment2, "fragment_menu");
            }
        } else if (action.equals("move_member_card_new")) {

            // Created once and reused, so later requests show the same MemberCardNewFragment
            // instance.
            if (this.memberCardFragment == null) {
                this.memberCardFragment = new MemberCardNewFragment();
                this.memberCardFragment.setLogger(this);
            }

            replaceFragment(this.memberCardFragment, "fragment_member_card_new");

        } else if (action.equals("move_member_barcode")) {
            // The member barcode screen is cached, and this route uses slide-up and slide-down
            // animation resources instead of the sideways ones used elsewhere.
            if (barcodeFragment == null) {
                this.barcodeFragment = new MemberScanFragment();
                this.barcodeFragment.setLogger(this);
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.fragment_slide_up_enter,
                    R.anim.fragment_slide_up_exit,
                    R.anim.fragment_slide_down_enter,
                    R.anim.fragment_slide_down_exit);

            // The tag here is spelled "framment_member_barcode", unlike the other fragment_ tags,
            // so any lookup by tag must use that exact string.
            fragmentTransaction.replace(R.id.container, this.barcodeFragment, "framment_member_barcode").addToBackStack("framment_member_barcode").commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();

        } else if (action.equals("move_qrcode")) {

            // The pending flag is reset before the dialog so the user can try the scan again after
            // closing it.
            if (this.beaconBusy) {
                callPending = false;
                str = resources.getString(R.string.dialog_error_title);
                String message = resources.getString(R.string.dialog_stamp_network_error);
                String entry = resources.getString(R.string.dialog_button_ok);
                showAlert(str, message, entry);
            } else {

                QRCodeCameraFragment fragment3 = new QRCodeCameraFragment();
                fragment3.setLogger(this);
                replaceFragment(fragment3, "fragment_qrcode");
            }

        } else if (action.equals("move_barcode")) {

            BarcodeCameraFragment fragment4 = new BarcodeCameraFragment();
            fragment4.setLogger(this);
            replaceFragment(fragment4, "fragment_barcode");

        } else if (action.equals("move_history")) {

            // Priority for move_history: mail, then the h2wAddress URL, then the menu list, then
            // the choice screen, and HistoryFragment when every flag is false.
            if (this.h2m) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setType("message/rfc822");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{this.h2mAddress});
                startActivity(intent);

            } else if (this.h2w) {
                String url = this.h2wAddress;
                openMoveUrl(url);

            } else if (this.h2me) {
                NewsFragment fragment5 = new NewsFragment();
                fragment5.setLogger(this);
                // The menu list opened from history uses the sender's own tag instead of a fixed
                // fragment_ tag.
                replaceFragment(fragment5, fragmentTag);

            } else if (this.h2s) {
                ChoiceFragment fragment6 = new ChoiceFragment();
                fragment6.setLogger(this);

                Bundle bundle2 = new Bundle();
                // CHOICE_ID 2 marks the choice screen reached from history; move_access uses 1.
                bundle2.putInt("CHOICE_ID", 2);
                fragment6.setArguments(bundle2);

                replaceFragment(fragment6, "fragment_choice");

            } else {
                // The history screen is cached, and its logger is set again on each request.
                if (this.historyFragment == null) {
                    this.historyFragment = new HistoryFragment();
                }

                this.historyFragment.setLogger(this);
                replaceFragment(this.historyFragment, "fragment_history");
            }
        } else if (action.equals("move_timeline")) {

            if (this.timelineEditFragment == null) {
                this.timelineEditFragment = new TimelineEditFragment();
                this.timelineEditFragment.setLogger(this);
            }
            // The payload is cast to Bundle and passed on as the timeline's arguments.
            this.timelineEditFragment.setArguments((Bundle) data);
            replaceFragment(this.timelineEditFragment, "fragment_timeline");

        } else if (action.equals("move_reserve")) {

            // A new ReserveFragment is built for each request, with the caller's Bundle as its
            // arguments.
            ReserveFragment fragment7 = new ReserveFragment();
            fragment7.setArguments((Bundle) data);
            fragment7.setLogger(this);
            replaceFragment(fragment7, "fragment_reserve");

        } else if (action.equals("move_timeline_detail")) {

            TimelineDetailFragment fragment8 = new TimelineDetailFragment();
            fragment8.setLogger(this);
            replaceFragment(fragment8, "fragment_timeline_detail");

        } else if (action.equals("move_news")) {

            // Priority for move_news: the n2wAddress URL, then the shared stamp screen, and
            // otherwise the shared news list.
            if (this.n2w) {
                String url = this.n2wAddress;
                openMoveUrl(url);

            } else if (this.n2s) {
                if (this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setLogger(this);
                }
                replaceFragment(this.stampFragment, "fragment_stamp");

            } else {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsFragment3();
                    this.couponListFragment.setLogger(this);
                }
                replaceFragment(this.couponListFragment, "fragment_news");
            }
        } else if (action.equals("move_news_detail")) {

            // A new detail screen is built each time so each one shows its own payload Bundle.
            this.newsDetailFragment = new NewsDetailFragment();
            this.newsDetailFragment.setArguments((Bundle) data);
            this.newsDetailFragment.setLogger(this);
            replaceFragment(this.newsDetailFragment, "fragment_news_detail");

        } else if (action.equals("move_web")) {

            // A null payload with w2s set sends the user to the stamp screen. Every
            // other path below expects the payload to be a Bundle, and the external and in-app
            // paths read its MOVE_URL.
            if (this.w2s && data == null) {
                if (this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setLogger(this);
                }
                replaceFragment(this.stampFragment, "fragment_stamp");

            } else if (openInBrowser) {
                // 外部ブラウザで開く
                String url = appendMemberId(((Bundle) data).getString("MOVE_URL"));
                if (!url.startsWith("http")) {
                    callPending = false;
                    str = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_address_enabled);
                    String entry = resources.getString(R.string.dialog_button_close);

                    new AlertDialog.Builder(this).setTitle(str).setMessage(message)
                            .setPositiveButton(entry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show().setCancelable(false);
                } else {
                    // Records that an external app was opened before the ACTION_VIEW intent is
                    // sent.
                    this.externalOpened = true;
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    startActivity(intent);
                }

            } else {
                // Any open beacon dialog fragment is closed first so it does not stay above the
                // web page.
                if (this.adDialogFragment != null) {
                    dismissLoading();
                }

                Bundle bundle2 = (Bundle) data;

                // With currentDrawerSlot 8 and no "Drawer" key, the current web screen reloads from the
                // new Bundle. A request carrying "Drawer", or any other currentDrawerSlot, pushes a new
                // WebFragment under the tag fragment_web.
                if (this.currentDrawerSlot == 8 && !bundle2.containsKey("Drawer")) {
                    this.webFragment.readArguments(bundle2);

                } else {
                    this.webFragment = new WebFragment();
                    this.webFragment.setArguments(bundle2);
                    this.webFragment.setLogger(this);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                            R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_right_exit);
                    ft.replace(R.id.container, this.webFragment, "fragment_web").addToBackStack("fragment_web")
                            .commit();
                }
            }

        } else if (action.equals("move_introduce")) {

            // Priority for move_introduce: the intro URL, then the phone confirmation for
            // i2cNumber, and otherwise the cached IntroduceFragment.
            if (this.i2w) {
                String url = this.i2wAddress;
                openMoveUrl(url);

            } else if (this.i2c) {
                // The permission result is stored before the confirmation is shown, so
                // showCallConfirm and anything it calls can read callPermissionDenied.
                this.callPermissionDenied = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
                showCallConfirm(this.i2cNumber);

            } else {
                if (this.introduceFragment == null) {
                    this.introduceFragment = new IntroduceFragment();
                    this.introduceFragment.setLogger(this);
                }
                replaceFragment(this.introduceFragment, "fragment_introduce");
            }
        } else if (action.equals("move_facebook")) {

            // The Facebook screen is created once and reused.
            if (this.facebookFragment == null) {
                this.facebookFragment = new FacebookFragment();
                this.facebookFragment.setLogger(this);
            }
            replaceFragment(this.facebookFragment, "fragment_facebook");

        } else if (action.equals("move_coupon")) {

            // With c2w set, c2wAddress opens through openMoveUrl instead of the coupon
            // list.
            if (this.c2w) {
                String url = this.c2wAddress;
                openMoveUrl(url);

            } else {
                CouponFragment fragment9 = new CouponFragment();
                fragment9.setLogger(this);
                replaceFragment(fragment9, "fragment_coupon");
            }
        } else if (action.equals("move_coupon_detail")) {

            // The coupon detail instance is cached on this route, but its arguments and logger are
            // replaced on every request.
            if (this.couponDetailFragment == null) {
                this.couponDetailFragment = new CouponDetailFragment();
            }
            this.couponDetailFragment.setArguments((Bundle) data);
            this.couponDetailFragment.setLogger(this);
            replaceFragment(this.couponDetailFragment, "fragment_coupon_detail");

        } else if (action.equals("move_scratch")) {
            // The work is posted to the main looper, so it runs after logTagged returns. The
            // payload is read later through the captured final data reference.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fragmentManager.popBackStack();
                    couponDetailFragment = new CouponDetailFragment();
                    // The payload is cast to Bundle when the posted task runs, not when logTagged
                    // is called.
                    couponDetailFragment.setArguments((Bundle) data);
                    couponDetailFragment.setLogger(RootActivityImpl.this);

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                            R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_right_exit);
                    ft.replace(R.id.container, couponDetailFragment, "fragment_coupon_detail").addToBackStack("fragment_coupon_detail").commit();
                }
            });

        } else if (action.equals("move_shop")) {

            // The caller's Bundle is changed in place: TYPE_SEARCH is set to "search_list", and
            // the caller sees that key because the same object becomes the list's arguments.
            Bundle bundle3 = (Bundle) data;

            ShopListFragment fragment10 = new ShopListFragment();
            bundle3.putString("TYPE_SEARCH", "search_list");
            fragment10.setArguments(bundle3);
            fragment10.setLogger(this);
            bundle3.getInt("CATEGORY_ID");

            replaceFragment(fragment10, "fragment_shop");

        } else if (action.equals("move_access")) {

            // With h2s set, a ChoiceFragment with CHOICE_ID 1 is shown instead of the access
            // screen.
            if (this.h2s) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                choiceFragment.setLogger(this);

                Bundle bundle4 = new Bundle();
                bundle4.putInt("CHOICE_ID", 1);
                choiceFragment.setArguments(bundle4);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                // This transaction is given no fragment tag, and the second call receives the
                // sender's fragmentTag instead of a fixed fragment_ name.
                ft.add(R.id.container, choiceFragment).addToBackStack(fragmentTag).commit();

            } else {
                // INFO_ID -1 is passed whenever access is opened without a specific shop; the shop
                // and branch routes pass the caller's Bundle instead.
                Bundle bundle4 = new Bundle();
                bundle4.putInt("INFO_ID", -1);

                AccessFragment fragment11 = new AccessFragment();
                fragment11.setArguments(bundle4);
                fragment11.setLogger(this);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                ft.replace(R.id.container, fragment11, "fragment_access").addToBackStack("fragment_access").commit();
            }

        } else if (action.equals("move_search_shop")) {
            // Both choices are shown under the same tag, fragment_main_search_shop.
            if (this.multiShop) {

                MainSearchShopFragment fragment12 = new MainSearchShopFragment();
                fragment12.setLogger(this);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);

                replaceFragment(fragment12, "fragment_main_search_shop");

            } else {
                CategoryFragment fragment13 = new CategoryFragment();
                fragment13.setLogger(this);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);

                replaceFragment(fragment13, "fragment_main_search_shop");

            }
        } else if (action.equals("move_access_shop")) {

            // The caller's Bundle goes to the access screen as is.
            Bundle bundle5 = (Bundle) data;

            bundle5.getInt("shop_id");
            AccessFragment fragment14 = new AccessFragment();
            fragment14.setArguments(bundle5);
            fragment14.setLogger(this);
            replaceFragment(fragment14, "fragment_access");

        } else if (action.equals("move_category")) {

            Bundle bundle6 = (Bundle) data;

            CategoryFragment fragment15 = new CategoryFragment();
            fragment15.setArguments(bundle6);
            fragment15.setLogger(this);
            replaceFragment(fragment15, "fragment_category");

        } else if (action.equals("move_access_branch")) {

            // The branch access screen uses its own tag, fragment_access_branch, so it sits apart
            // from the plain fragment_access entry.
            AccessFragment fragment16 = new AccessFragment();
            fragment16.setArguments((Bundle) data);
            fragment16.setLogger(this);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            ft.replace(R.id.container, fragment16, "fragment_access_branch").addToBackStack("fragment_access_branch").commit();

        } else if (action.equals("move_branch")) {

            // Same fragment type as move_access_branch, but under the tag fragment_branch.
            AccessFragment fragment18 = new AccessFragment();
            fragment18.setArguments((Bundle) data);
            fragment18.setLogger(this);

            FragmentTransaction fTransaction = fragmentManager.beginTransaction();
            fTransaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.replace(R.id.container, fragment18, "fragment_branch").addToBackStack("fragment_branch")
                    .commit();

        } else if (action.equals("move_menu_category")) {

            // With m2w set, the menu category opens m2wAddress as MOVE_URL in a new
            // WebFragment; otherwise the menu list opens under the sender's tag.
            if (this.m2w) {
                Bundle bundle7 = new Bundle();
                bundle7.putString("MOVE_URL", this.m2wAddress);

                WebFragment fragment19 = new WebFragment();
                fragment19.setArguments(bundle7);
                fragment19.setLogger(this);

                FragmentTransaction fTransaction = fragmentManager.beginTransaction();
                fTransaction.setCustomAnimations(
                        R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                fTransaction.replace(R.id.container, fragment19, "fragment_web").addToBackStack("fragment_web").commit();

            } else {
                NewsFragment fragment20 = new NewsFragment();
                fragment20.setLogger(this);

                FragmentTransaction fTransaction = fragmentManager.beginTransaction();
                fTransaction.setCustomAnimations(
                        R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                fTransaction.add(R.id.container, fragment20).addToBackStack(fragmentTag)
                        .commit();
            }
        } else if (action.equals("move_menu_detail")) {
            // Each menu detail request builds a new MenuDetailFragment with the caller's Bundle.
            MenuDetailFragment fragment21 = new MenuDetailFragment();
            fragment21.setArguments((Bundle) data);
            fragment21.setLogger(this);

            FragmentTransaction fTransaction = fragmentManager.beginTransaction();
            fTransaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.replace(R.id.container, fragment21, "fragment_menu_detail").addToBackStack("fragment_menu_detail").commit();

        } else if (action.equals("move_menu")) {
            // NewsFragment2 receives the payload Bundle as its arguments.
            NewsFragment2 fragment22 = new NewsFragment2();
            fragment22.setArguments((Bundle) data);
            fragment22.setLogger(this);

            FragmentTransaction fTransaction = fragmentManager.beginTransaction();
            fTransaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.replace(R.id.container, fragment22, "fragment_menu").addToBackStack("fragment_menu").commit();

        } else if (action.equals("move_setting")) {

            // Replaces the stored settingFragment with a new instance each time.
            this.settingFragment = new SettingFragment();
            this.settingFragment.setLogger(this);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            FragmentTransaction fTransaction = ft.replace(R.id.container, this.settingFragment, "fragment_setting");
            fTransaction.addToBackStack("fragment_setting").commit();

        } else if (action.equals("move_settingtrans")) {
            // jp.gartador.deucehair.fragment.settingtransfer.SettingTransferFragment is shown under the tag fragment_changetrans, the same tag used
            // by move_changetrans below.
            jp.gartador.deucehair.fragment.settingtransfer.SettingTransferFragment fragment17 = new jp.gartador.deucehair.fragment.settingtransfer.SettingTransferFragment();
            fragment17.setLogger(this);
            replaceFragment(fragment17, "fragment_changetrans");

        } else if (action.equals("move_changetrans")) {
            this.changeTransFragment = new jp.gartador.deucehair.fragment.transfer.SettingTransferFragment();
            this.changeTransFragment.setLogger(this);
            replaceFragment(this.changeTransFragment, "fragment_changetrans");

        } else if (action.equals("move_faq")) {

            // SETTING_ID 0 selects the FAQ table; the timeline how-to and settings how-to routes
            // pass 1.
            Bundle bundle = new Bundle();
            bundle.putInt("SETTING_ID", 0);

            SettingTableFragment fragment25 = new SettingTableFragment();
            fragment25.setArguments(bundle);
            fragment25.setLogger(this);

            FragmentTransaction fTransaction = fragmentManager.beginTransaction();
            fTransaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.replace(R.id.container, fragment25, "fragment_setting_table").addToBackStack("fragment_setting_table").commit();

        } else if (action.equals("move_timeline_howto")) {

            // The how-to content opens in SettingDetailFragment here, while the settings screen's
            // move_howto opens SettingTableFragment with the same id.
            Bundle bundle = new Bundle();
            bundle.putInt("SETTING_ID", 1);

            SettingDetailFragment fragment24 = new SettingDetailFragment();
            fragment24.setArguments(bundle);
            fragment24.setLogger(this);

            FragmentTransaction fTransaction = fragmentManager.beginTransaction();
            fTransaction.setCustomAnimations(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.replace(R.id.container, fragment24, "fragment_setting_detail").addToBackStack("fragment_setting_detail").commitAllowingStateLoss();

        } else if (fragmentTag.equals("Drawer")) {
            // ドロワーからの遷移
            if (action.equals("move_home")) {
                // Drawer routes build their own transactions on getSupportFragmentManager, and
                // most of them use the same fragment_ name for the tag and for the second call.
                clearCallPending();
                getSupportFragmentManager().popBackStack("fragment_top", 0);

            } else if (action.equals("move_member")) {
                // As in the action chain, the cached member screen gets MEMBER_ID 1 again on every
                // request.
                if (this.memberFragment == null) {
                    this.memberFragment = new MemberFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("MEMBER_ID", 1);
                this.memberFragment.setArguments(bundle);
                this.memberFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.memberFragment, "fragment_member")
                        .addToBackStack("fragment_member").commit();

            } else if (action.equals("move_member_card")) {
                if (this.memberCardViewFragment == null) {
                    this.memberCardViewFragment = new MemberCardFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("MEMBER_ID", 1);
                this.memberCardViewFragment.setArguments(bundle);
                this.memberCardViewFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.memberCardViewFragment, "fragment_member_card")
                        .addToBackStack("fragment_member_card").commit();

            } else if (action.equals("move_member_card_new")) {
                if (this.memberCardFragment == null) {
                    this.memberCardFragment = new MemberCardNewFragment();
                    this.memberCardFragment.setLogger(this);
                }
                replaceFragment(this.memberCardFragment, "fragment_member_card_new");

            } else if (action.equals("move_stamp")) {
                // Unlike the cached routes above, the drawer and top routes replace the stored
                // stampFragment with a new instance.
                this.stampFragment = new StampFragment();
                this.stampFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.stampFragment, "fragment_stamp")
                        .addToBackStack("fragment_stamp").commit();

            } else if (action.equals("move_history")) {
                if (this.historyFragment == null) {
                    this.historyFragment = new HistoryFragment();
                }
                this.historyFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.historyFragment, "fragment_history")
                        .addToBackStack("fragment_history").commit();

            } else if (action.equals("move_news")) {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsFragment3();
                    this.couponListFragment.setLogger(this);
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.couponListFragment, "fragment_news")
                        .addToBackStack("fragment_news").commit();

            } else if (action.equals("move_introduce")) {
                this.introduceFragment = new IntroduceFragment();
                this.introduceFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.introduceFragment, "fragment_introduce")
                        .addToBackStack("fragment_introduce").commit();

            } else if (action.equals("move_homepage")) {
                WebFragment webFragment = new WebFragment();
                webFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, webFragment, "fragment_web")
                        .addToBackStack("fragment_web").commit();

            } else if (action.equals("move_coupon")) {
                CouponFragment couponFragment = new CouponFragment();
                couponFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, couponFragment, "fragment_coupon")
                        .addToBackStack("fragment_coupon").commit();

            } else if (action.equals("move_access")) {
                Bundle bundle = new Bundle();
                bundle.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                accessFragment.setArguments(bundle);
                accessFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, accessFragment, "fragment_access")
                        .addToBackStack("fragment_access").commit();

            } else if (action.equals("move_menu_category")) {
                // The drawer menu list is given no tag, and the second call receives the sender
                // tag "Drawer".
                NewsFragment menuCategoryFragment = new NewsFragment();
                menuCategoryFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().add(R.id.container, menuCategoryFragment).addToBackStack(fragmentTag).commit();

            } else if (action.equals("move_setting")) {
                this.settingFragment = new SettingFragment();
                this.settingFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.settingFragment, "fragment_setting")
                        .addToBackStack("fragment_setting").commit();

            } else if (action.equals("move_timeline")) {
                this.timelineEditFragment = new TimelineEditFragment();
                this.timelineEditFragment.setArguments((Bundle) data);
                this.timelineEditFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.timelineEditFragment, "fragment_timeline")
                        .addToBackStack("fragment_timeline").commit();
            }

        } else if (fragmentTag.equals("FooterFragment")) {
            // Repeats the check made at the top of the method; here getTag is called on the last
            // element without a null check, before the requested screen opens.
            int size = fragmentManager.getFragments().size();
            Fragment last = (Fragment) fragmentManager.getFragments().get(size - 1);
            if (last != null) {
                if (!last.getTag().equals("fragment_top")) {
                    getSupportFragmentManager().popBackStack("fragment_top", 0);
                } else {
                    clearCallPending();
                }
            }

            // Footer senders can open only these four destinations; any other action just runs the
            // check above.
            if (action.equals("move_coupon")) {
                CouponFragment couponFragment = new CouponFragment();
                couponFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, couponFragment, "fragment_coupon")
                        .addToBackStack("fragment_coupon").commit();

            } else if (action.equals("move_access")) {
                Bundle bundle = new Bundle();
                bundle.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                accessFragment.setArguments(bundle);
                accessFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, accessFragment, "fragment_access")
                        .addToBackStack("fragment_access").commit();

            } else if (action.equals("move_menu_category")) {
                NewsFragment menuCategoryFragment = new NewsFragment();
                menuCategoryFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().add(R.id.container, menuCategoryFragment).addToBackStack(fragmentTag).commit();

            } else if (action.equals("move_setting")) {
                this.settingFragment = new SettingFragment();
                this.settingFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.settingFragment, "fragment_setting")
                        .addToBackStack("fragment_setting").commit();
            }

        } else if (fragmentTag.equals("TopFragment")) {
            // Top-screen senders can open the stamp, history, news, homepage and introduce
            // screens, reusing the cached instances where they exist.
            if (action.equals("move_stamp")) {
                this.stampFragment = new StampFragment();
                this.stampFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.stampFragment, "fragment_stamp")
                        .addToBackStack("fragment_stamp").commit();

            } else if (action.equals("move_history")) {
                if (this.historyFragment == null) {
                    this.historyFragment = new HistoryFragment();
                }
                this.historyFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.historyFragment, "fragment_history")
                        .addToBackStack("fragment_history").commit();

            } else if (action.equals("move_news")) {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsFragment3();
                    this.couponListFragment.setLogger(this);
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.couponListFragment, "fragment_news")
                        .addToBackStack("fragment_news").commit();

            } else if (action.equals("move_homepage")) {
                WebFragment webFragment = new WebFragment();
                webFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, webFragment, "fragment_web")
                        .addToBackStack("fragment_web").commit();

            } else if (action.equals("move_introduce")) {
                if (this.introduceFragment == null) {
                    this.introduceFragment = new IntroduceFragment();
                    this.introduceFragment.setLogger(this);
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.introduceFragment, "fragment_introduce")
                        .addToBackStack("fragment_introduce").commit();
            }

        } else if (fragmentTag.equals("CustomPagerAdapter")) {
            // The payload is the image id as a String. A non-String payload makes the cast throw,
            // and a non-numeric string makes Integer.valueOf throw NumberFormatException.
            if (action.equals("move_top_image")) {
                int number = Integer.valueOf((String) data);
                String text = "";
                String url = "";

                // Scans every top image, so if two share an id the later one's target and URL win.
                for (AppConfig2.TopImage image : appSettings.getTopImages()) {
                    if (number == image.getImageId()) {
                        text = image.getTarget();
                        url = image.getTargetUrl();
                    }
                }
                // Text starts as "", so it is null only when a matched image has a null target.
                // With no match, text and url stay "" and the chain ends in the last else, which
                // clears the pending flag.
                if (text == null) {
                    callPending = false;
                    return;
                }
                // The target label must equal one of these fixed strings exactly; any other label
                // falls through to the URL handling below.
                if (text.equals("クーポン一覧表")) {
                    CouponFragment fragment28 = new CouponFragment();
                    fragment28.setLogger(this);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment28, "fragment_coupon")
                            .addToBackStack("fragment_coupon").commit();

                } else if (text.equals("ニュース一覧表")) {
                    // Shares the cached news list with the other routes, creating it only if no
                    // route has done so yet.
                    if (this.couponListFragment == null) {
                        this.couponListFragment = new NewsFragment3();
                        this.couponListFragment.setLogger(this);
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, this.couponListFragment, "fragment_news")
                            .addToBackStack("fragment_news").commit();

                } else if (text.equals("メニュー一覧表")) {
                    NewsFragment fragment29 = new NewsFragment();
                    fragment29.setLogger(this);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment29, "fragment_menu")
                            .addToBackStack("fragment_menu").commit();

                } else if (text.equals("お友達に紹介の最初の画面")) {
                    if (this.introduceFragment == null) {
                        this.introduceFragment = new IntroduceFragment();
                        this.introduceFragment.setLogger(this);
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, this.introduceFragment, "fragment_introduce")
                            .addToBackStack("fragment_introduce").commit();

                } else if (text.equals("来店履歴の最初の画面")) {
                    if (this.historyFragment == null) {
                        this.historyFragment = new HistoryFragment();
                        this.historyFragment.setLogger(this);
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, this.historyFragment, "fragment_history")
                            .addToBackStack("fragment_history").commit();

                } else if (url != null && !url.equals("") && openInBrowser) {
                    // The pending flag is cleared first, since this branch either leaves the app
                    // or shows a dialog.
                    callPending = false;

                    if (url.startsWith("http")) {
                        this.externalOpened = true;
                        Uri uri2 = Uri.parse(appendMemberId(url));
                        Intent intent2 = new Intent("android.intent.action.VIEW", uri2);
                        startActivity(intent2);

                    } else {
                        str = resources.getString(R.string.dialog_error_title);
                        String message = resources.getString(R.string.dialog_address_enabled);
                        String entry = resources.getString(R.string.dialog_button_close);

                        new AlertDialog.Builder(this).setTitle(str).setMessage(message)
                                .setPositiveButton(entry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show().setCancelable(false);
                    }
                } else if (url != null && !url.equals("") && (url.startsWith("http") || url.startsWith("https"))) {
                    // In-app path: the raw URL, without the member query, goes to a new
                    // WebFragment as MOVE_URL.
                    Bundle bundle13 = new Bundle();
                    bundle13.putString("MOVE_URL", url);

                    WebFragment webFragment = new WebFragment();
                    webFragment.setArguments(bundle13);
                    webFragment.setLogger(this);

                    FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
                    fTransaction.replace(R.id.container, webFragment, "fragment_web").addToBackStack("fragment_web").commit();

                } else {
                    // An empty or non-web URL with an unmatched label does nothing but clear the
                    // pending flag.
                    callPending = false;
                }
            }

        } else if (fragmentTag.equals("StampFragment")) {
            // 何もしない

        } else if (fragmentTag.equals("HistoryFragment")) {
            // History senders can open reservation, timeline detail or timeline screens, each
            // built fresh with the payload where one is needed.
            if (action.equals("move_reserve")) {
                ReserveFragment reserveFragment = new ReserveFragment();
                reserveFragment.setArguments((Bundle) data);
                reserveFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, reserveFragment, "fragment_reserve")
                        .addToBackStack("fragment_reserve").commit();

            } else if (action.equals("move_timeline_detail")) {
                TimelineDetailFragment timelineDetailFragment = new TimelineDetailFragment();
                timelineDetailFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, timelineDetailFragment, "fragment_timeline_detail")
                        .addToBackStack("fragment_timeline_detail").commit();

            } else if (action.equals("move_timeline")) {
                this.timelineEditFragment = new TimelineEditFragment();
                this.timelineEditFragment.setArguments((Bundle) data);
                this.timelineEditFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.timelineEditFragment, "fragment_timeline")
                        .addToBackStack("fragment_timeline").commit();
            }

        } else if (fragmentTag.equals("TimelineDetailFragment")) {
            // move_timeline_howto opens SETTING_ID 1 in SettingDetailFragment, and
            // move_timeline_editor reopens the timeline with the caller's Bundle.
            if (action.equals("move_timeline_howto")) {
                Bundle bundle = new Bundle();
                bundle.putInt("SETTING_ID", 1);
                SettingDetailFragment settingDetailFragment = new SettingDetailFragment();
                settingDetailFragment.setArguments(bundle);
                settingDetailFragment.setLogger(this);
                FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
                fTransaction.replace(R.id.container, settingDetailFragment, "fragment_setting_detail")
                        .addToBackStack("fragment_setting_detail").commitAllowingStateLoss();

            } else if (action.equals("move_timeline_editor")) {
                this.timelineEditFragment = new TimelineEditFragment();
                this.timelineEditFragment.setArguments((Bundle) data);
                this.timelineEditFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.timelineEditFragment, "fragment_timeline")
                        .addToBackStack("fragment_timeline").commit();
            }

        } else if (fragmentTag.equals("NewsFragment")) {
            // Each sender below handles one action, opening a new detail screen with the payload
            // Bundle.
            if (action.equals("move_news_detail")) {
                this.newsDetailFragment = new NewsDetailFragment();
                this.newsDetailFragment.setArguments((Bundle) data);
                this.newsDetailFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.newsDetailFragment, "fragment_news_detail")
                        .addToBackStack("fragment_news_detail").commit();
            }

        } else if (fragmentTag.equals("MenuFragment")) {
            if (action.equals("move_menu_detail")) {
                MenuDetailFragment menuDetailFragment = new MenuDetailFragment();
                menuDetailFragment.setArguments((Bundle) data);
                menuDetailFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, menuDetailFragment, "fragment_menu_detail")
                        .addToBackStack("fragment_menu_detail").commit();
            }

        } else if (fragmentTag.equals("CouponFragment")) {
            if (action.equals("move_coupon_detail")) {
                this.couponDetailFragment = new CouponDetailFragment();
                this.couponDetailFragment.setArguments((Bundle) data);
                this.couponDetailFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.couponDetailFragment, "fragment_coupon_detail")
                        .addToBackStack("fragment_coupon_detail").commit();
            }

        } else if (fragmentTag.equals("AccessFragment")) {
            if (action.equals("move_branch")) {
                AccessFragment branchFragment = new AccessFragment();
                branchFragment.setArguments((Bundle) data);
                branchFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, branchFragment, "fragment_branch")
                        .addToBackStack("fragment_branch").commit();
            }

        } else if (fragmentTag.equals("SettingFragment")) {
            // The FAQ and how-to share one table screen and differ only in SETTING_ID: 0 for
            // move_faq, 1 for move_howto.
            if (action.equals("move_faq") || action.equals("move_howto")) {
                Bundle bundle = new Bundle();
                if (action.equals("move_faq")) {
                    bundle.putInt("SETTING_ID", 0);
                } else {
                    bundle.putInt("SETTING_ID", 1);
                }
                SettingTableFragment settingTableFragment = new SettingTableFragment();
                settingTableFragment.setArguments(bundle);
                settingTableFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, settingTableFragment, "fragment_setting_table")
                        .addToBackStack("fragment_setting_table").commit();

            } else if (action.equals("move_guide")) {
                // GUIDE_ID 1 marks the guide opened from settings, unlike the first-run guide's 0.
                Bundle bundle9 = new Bundle();
                bundle9.putInt("GUIDE_ID", 1);

                GuideFragment fragment26 = new GuideFragment();
                fragment26.setArguments(bundle9);
                fragment26.setLogger(this);

                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment26, "fragment_guide")
                        .addToBackStack("fragment_guide").commit();

            } else if (action.equals("move_rule") || action.equals("move_privacy")) {
                // 利用規約・プライバシーポリシーはWeb画面で表示する
                Bundle bundle10 = new Bundle();
                // ACCESS is set to 1 in the Bundle built for the web screen here.
                bundle10.putInt("ACCESS", 1);
                // Picks the string resource for the terms page or the privacy page from the
                // action.
                int addressId = action.equals("move_rule")
                        ? R.string.setting_rule_address : R.string.setting_privacy_address;
                bundle10.putString("MOVE_URL", getString(addressId));

                // Clears the guard before calling itself, because otherwise the check at the top
                // would drop the nested move_web request.
                callPending = false;
                // The nested call is handled by the move_web action branch, so openInBrowser,
                // w2s and currentDrawerSlot decide how the page opens.
                logTagged(fragmentTag, "move_web", bundle10);

            } else if (action.equals("move_license")) {
                // The license screen also receives GUIDE_ID 1.
                Bundle bundle12 = new Bundle();
                bundle12.putInt("GUIDE_ID", 1);

                LicenseFragment fragment27 = new LicenseFragment();
                fragment27.setArguments(bundle12);
                fragment27.setLogger(this);

                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment27, "fragment_license")
                        .addToBackStack("fragment_license").commit();

            } else if (action.equals("move_contact")) {

                // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps; the
                // address and subject come from string resources.
                Intent intent2 = new Intent("android.intent.action.SENDTO");
                intent2.setData(Uri.parse("mailto:"));
                intent2.putExtra("android.intent.extra.EMAIL", new String[]{resources.getString(R.string.maill_address)});
                intent2.putExtra("android.intent.extra.SUBJECT", resources.getString(R.string.subject_email));
                String title = resources.getString(R.string.title_email);
                // Each part begins with "\n\r" pairs, so the body reads as the title, two
                // blank-separated user and content lines, a rule line, and then one device or app
                // fact per line.
                String userName = "\n\r \n\r" + resources.getString(R.string.username_email);
                String content = "\n\r" + resources.getString(R.string.content_email);
                String phoneInfo = "\n\r" + resources.getString(R.string.info_phone);
                // Adds the OS release from Build.VERSION.RELEASE after the fixed "Android - "
                // text.
                String osInfo = "\n\r\n\r" + resources.getString(R.string.os_phone) + "Android - "
                        + Build.VERSION.RELEASE;
                String modelInfo = "\n\r" + resources.getString(R.string.info_version)
                        + Build.MANUFACTURER + " - " + Build.MODEL;
                // memberInfo is static and must be set before this runs, because getUserId is
                // called on it directly.
                String userNumber = "\n\r" + resources.getString(R.string.usernumber_phone) + memberInfo.getUserId();
                String appName = "\n\r" + resources.getString(R.string.name_app) + appSettings.getAppName();
                String appVersion = "\n\r" + resources.getString(R.string.version_app) + getAppDeviceId();

                // Joins every part in a fixed order; the underscore line separates the user's text
                // area from the device and app facts.
                intent2.putExtra("android.intent.extra.TEXT", title + userName + content
                        + "\n\r\n\r_____________________________"
                        + phoneInfo + osInfo + modelInfo + userNumber + appName + appVersion + "\n\r");
                // createChooser with a null title shows the system's default chooser heading.
                startActivity(Intent.createChooser(intent2, null));
            }

        } else if (fragmentTag.equals("SettingTableFragment")) {
            // Opens SettingDetailFragment with the row's Bundle as its arguments.
            if (action.equals("move_setting_detail")) {
                SettingDetailFragment settingDetailFragment = new SettingDetailFragment();
                settingDetailFragment.setArguments((Bundle) data);
                settingDetailFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, settingDetailFragment, "fragment_setting_detail")
                        .addToBackStack("fragment_setting_detail").commit();
            }

        } else if (fragmentTag.equals("MainSearchShopFragment")) {
            // Search senders choose between the category list and the shop list, passing their
            // Bundle through unchanged.
            if (action.equals("move_search_list")) {
                CategoryFragment categoryFragment = new CategoryFragment();
                categoryFragment.setArguments((Bundle) data);
                categoryFragment.setLogger(this);
                replaceFragment(categoryFragment, "fragment_category");

            } else if (action.equals("move_search_map")) {
                ShopListFragment shopListFragment = new ShopListFragment();
                shopListFragment.setArguments((Bundle) data);
                shopListFragment.setLogger(this);
                replaceFragment(shopListFragment, "fragment_shop");
            }

        } else if (fragmentTag.equals("NavigationFragment")) {
            // Rebuilds the member screen with MEMBER_ID 1 for navigation senders.
            if (action.equals("move_member")) {
                this.memberFragment = new MemberFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("MEMBER_ID", 1);
                this.memberFragment.setArguments(bundle);
                this.memberFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.memberFragment, "fragment_member")
                        .addToBackStack("fragment_member").commit();
            }
            // This is a separate if, not an else-if, so after move_member the member-card and
            // timeline checks are still tested, and neither matches that action.
            if (action.equals("move_member_card")) {
                if (this.memberCardViewFragment == null) {
                    this.memberCardViewFragment = new MemberCardFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("MEMBER_ID", 1);
                this.memberCardViewFragment.setArguments(bundle);
                this.memberCardViewFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.memberCardViewFragment, "fragment_member_card")
                        .addToBackStack("fragment_member_card").commit();

            } else if (action.equals("move_timeline")) {
                this.timelineEditFragment = new TimelineEditFragment();
                this.timelineEditFragment.setArguments((Bundle) data);
                this.timelineEditFragment.setLogger(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.timelineEditFragment, "fragment_timeline")
                        .addToBackStack("fragment_timeline").commit();
            }
        }
    }

    // OKボタンのみのアラートダイアログ
    public void showAlert(String title, String message, String buttonJa) {
        // The empty listener still closes the dialog when the button is tapped. Calling
        // setCancelable(false) on the shown dialog stops back presses and outside taps from
        // closing it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(buttonJa, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCancelable(false);
    }

    /**
     * A beacon expiry leaves the activity unchanged.
     */
    @Override
    public void onBeaconExpired(BeaconRecord beaconRecord) {
    }

    public void setProgressVisible(boolean isProgressVisible) {
        // Showing builds the dialog only when none exists, so repeated show calls keep one dialog
        // on screen.
        if (isProgressVisible) {
            if (this.progressDialog == null) {
                String message = getResources().getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage(message);
                this.progressDialog.setProgressStyle(0);
                this.progressDialog.show();
                this.progressDialog.setCancelable(false);
            }
            return;
        }
        // Hiding is skipped while isLoading is true. For example, show, then hide with isLoading
        // true, leaves the dialog up, and a later hide with it false dismisses the dialog and
        // clears the reference so the next show builds a new one.
        if (!isLoading && this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public float getScreenHeight() {
        return this.screenHeight;
    }

    public void trackScreen(String path) {
        // The opt-out flag is applied only here, on first use, so changing analyticsOptOut later
        // has no effect on a tracker that already exists.
        if (this.analyticsTracker == null) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
            instance.setAppOptOut(this.analyticsOptOut);

            // The tracker id comes from the AppConfig singleton.
            this.analyticsTracker = instance.newTracker(AppConfig.getInstance().getAnalytics());
        }

        // Sets the screen name before sending, so the AppView hit is recorded under this path and
        // later hits keep the name until the next call.
        this.analyticsTracker.setScreenName(path);
        this.analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /*
     * Central event hub for a screen made of fragments: fragments report events through logWarning
     * with a sender name, a tag and optional data, usually a Bundle. logWarning turns each event into
     * one of three things: a request key with a query-style parameter string passed to trackEvent, a
     * dialog, or an Intent. The parameter strings are built from the Bundle values together with the
     * static memberInfo and appSettings. Instance flags such as beaconBusy, isAnimationCancelled and
     * couponPending keep their values between calls and gate the stamp events. Two WebView helpers
     * show a spinner while a page loads and then surface the text of the page's first code element as
     * an in-app message through a script alert.
     */
    /**
     * Besides receiving fragment events through logWarning, the class implements the network response,
     * beacon and iBeacon dialog callback interfaces. The instance fields below keep their values
     * between logWarning calls, so one event can change how a later one is handled.
     */


    /*
    Fragmentからのイベント通知
    String fragmentName：通知元の識別子
    String tag：処理の種類の識別子
    Object data：付随データ（Bundle など）
    */
    @Override
    public void logWarning(String fragmentName, String tag, Object data) {
        // The order of checks matters. Tag-only checks come first, so tags such as page_back,
        // CALL_RESERVE or member_regist are handled whichever fragment sent them. After those,
        // fragmentName selects a group. beacon_notice is reached only when fragmentName matched
        // none of the groups. A tag with no branch is ignored without any error.
        if (tag.equals("maintenance")) {
            trackEvent("BASE_THEMA_REQUEST_START", null);

        }else if(tag.equals("page_back")){
            getSupportFragmentManager().popBackStack();

        }else if(tag.equals("member_transfer")){

            // data must be a Bundle for this tag; any other type throws ClassCastException here.
            // Example: TRANSFER of ABC123 gives name=TRANSFER_CODE&value=ABC123.
            Bundle bundle = (Bundle) data;
            String transfer = bundle.getString("TRANSFER");

            trackEvent("MOVE_USER_CHECK_REQUEST_START", "name=TRANSFER_CODE&value=" + transfer);

        }else if(tag.equals("member_introduce")){

            Bundle bundle = (Bundle) data;
            String invite = bundle.getString("INVITE");

            // Failed invite attempts are counted under INVITE_FAILE, in preferences named prefKey
            // + "_" + palletAppId. A missing key reads as 0.
            SharedPreferences preference = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), Context.MODE_PRIVATE);
            int point = preference.getInt("INVITE_FAILE", 0);

            // At five or more failures no request is sent. The dialog cannot be cancelled, so its
            // close button is the only way out, and pressing it re-enables the invite buttons
            // through registrationTopFragment.
            if (point >= 5) {
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.dialog_invite_enabled);
                String button = resources.getString(R.string.dialog_button_close);

                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        registrationTopFragment.enableButtons();
                                    }
                                })
                        .show()
                        .setCancelable(false);

                return;
            }

            trackEvent("INVITE_USER_CHECK_REQUEST_START", "name=USER_NUMBER&value=" + invite);
            
        }else if(tag.equals("change_transcode")){
            trackEvent("CHANGE_TRANSFER_REQUEST_START", null);

        }else if(tag.equals("member_regist")){

            Bundle bundle = (Bundle) data;

            // A single space marks a code that was not given, so the later checks compare against
            // " " rather than against null or empty.
            String transfer = " "; 	//移行コード
            if (bundle.containsKey("TRANSFER")){
                transfer = bundle.getString("TRANSFER");
            }

            String invite = " ";	//紹介コード
            if (bundle.containsKey("INVITE")){
                invite = bundle.getString("INVITE");
            }

            boolean move_attr= false; //属性設定移行メニュー判定
            if (bundle.containsKey("ATTR_SET")){
                move_attr = bundle.getBoolean("ATTR_SET");
            }

            boolean move_attr_regist= false; //属性入力移行メニュー判定
            if (bundle.containsKey("ATTR_REGIST")){
                move_attr_regist = bundle.getBoolean("ATTR_REGIST");
            }

            //	移行コードがあれば移行リクエスト
            if (!transfer.equals(" ")) {
                trackEvent("MOVE_USER_CHECK_REQUEST_START", "name=TRANSFER_CODE&value=" + transfer);
                return ;
            }
            // A dash also counts as no invite. The invite step is also skipped while ATTR_REGIST
            // is true, so the attribute-entry request is sent instead.
            if ((!invite.equals("-") && !invite.equals(" ")) &&
                    (move_attr_regist == false)){
                SharedPreferences preference = getSharedPreferences(AppConfig.getInstance().getPrefKey()+ "_"+ AppConfig.getInstance().getPalletAppId(),Context.MODE_PRIVATE);
                int point = preference.getInt("INVITE_FAILE", 0);
                // The same five-failure lock as member_introduce, with the same dialog and the
                // same re-enabling of the buttons.
                if (point >= 5) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_invite_enabled);
                    String button = resources.getString(R.string.dialog_button_close);

                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            registrationTopFragment.enableButtons();
                                        }
                                    })
                            .show()
                            .setCancelable(false);
                    return ;
                }
                trackEvent("INVITE_USER_CHECK_REQUEST_START", "name=USER_NUMBER&value=" + invite);
                return ;
            }


            //	属性設定値があれば画面移行
            if (move_attr){
                logTagged(fragmentName, "move_attr", null);
                return;

            //	属性登録画面が有効になってれば画面移行
            }else if (move_attr_regist){
                trackEvent("ATTR_REGIST_REQUEST", null);
                return;
            }

            // A tag not listed in this chain starts nothing. Only a null or empty installTag falls
            // back to USER_REGIST_REQUEST_START.
            if ((installTag != null) && (!installTag.equals(""))){
                if (installTag.equals("USER_REGIST")){
                    trackEvent("USER_REGIST_REQUEST", null);
                }else if (installTag.equals("USERNUMBER_REGIST")){
                    trackEvent("CHECK_INFO_REQUEST", null);
                }else if (installTag.equals("STAMP_FIRST")){
                    trackEvent("CODE_REGIST_REQUEST", null);
                }else if (installTag.equals("STAMP_THIRD")){
                    trackEvent("STAMP_INSTALL_REQUEST", null);
                }else if (installTag.equals("STAMP_FOURTH")){
                    trackEvent("STAMP_INTRODUCE_REQUEST", null);
                }else if (installTag.equals("TIMELINE_ADD")){
                    trackEvent("STAMP_INVITE_USER_REQUEST", null);
                }else if (installTag.equals("FIRST_BOOT_REGIST")){
                    trackEvent("REGIST_FIRST_NEWS_INFO_REQUEST_END", null);
                }else if (installTag.equals("ATTR_ADD")){
                    trackEvent("ATTR_ADD_REQUEST", null);
                }else if (installTag.equals("CHECK_DEVICE")){
                    trackEvent("FIRSTBOOT_REGIST_REQUEST", null);
                }
            }else{
                trackEvent("USER_REGIST_REQUEST_START", null);
            }

        }else if (tag.equals("ATTR_ALERT")){
            // Nothing is sent for this tag. The button listener is empty, so closing the dialog is
            // its only effect.
            String title = resources.getString(R.string.dialog_error_title);
            String message = resources.getString(R.string.dialog_attribute_notenter);
            String button = resources.getString(R.string.dialog_button_close);

            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .show()
                    .setCancelable(false);
            return ;

        }else if(tag.equals("update_card_number")){
            trackEvent("MEMBER_CARD_NUMBER_REQUEST_START", null);
        	
        }else if(tag.equals("CALL_RESERVE")){
            // Checked before the fragment names, so it runs for any sender.
            openPendingLink();

        }else if(fragmentName.equals("NavigationFragment")) {
            if (tag.equals("navigation_left")) {
                // data carries the tapped position as an Integer. Positions with no case do
                // nothing.
                int position = (Integer) data;
                switch (position) {
                    case 0:
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);

                        } else {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                        break;

                    case 1:
                    case 2:
                        getSupportFragmentManager().popBackStack();
                        break;
                }

            } else if (tag.equals("navigation_right")) {
                int position = (Integer) data;
                switch (position) {
                    case 0:
                        // Every case catches any exception and only prints it, so a failure leaves
                        // the screen as it was.
                        try {
                            String event = "move_member_card";
                            // hasMemberCard decides between the existing-card event and the
                            // new-card event.
                            if (hasMemberCard == false) {
                                event = "move_member_card_new";
                            }
                            logTagged(fragmentName, event, null);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 1:
                        try {
                            historyFragment.moveToTimeline();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        try {
                            getSupportFragmentManager().popBackStack("fragment_top", 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 3:
                        try {
                            trackEvent("TIMELINE_ADD_IMAGE_REQUEST_START", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        }else if(fragmentName.equals("StampFragment")){
            //	Rankup スタンプのON/OFF判定
            if (tag.equals("complete_stamp") && isAnimationCancelled == false){
                // isAnimationCancelled is set before the request, so a repeated complete_stamp
                // fails the check above and is ignored.
                isAnimationCancelled = true;
                couponPending = true;
                trackEvent("STAMP_COMPLETE_COUPON_REQUEST", null);

                /*マイルストーンor獲得時OFFの時は通常モードへ移行*/
                if (!appSettings.isRankupStampOn() && couponPending) {
                    couponPending = false;
                    openNormalMode();
                }
                return ;

            } else if (tag.equals("unread_stamp_update")){
                trackEvent("UNREAD_STAMP_REQUEST_START", null);

            }else if(tag.equals("nec_stamp_add")){
                Bundle bundle = (Bundle)data;
                // RESULT false means the add itself failed, so the add error is shown. RESULT true
                // must still pass the busy check below before a request starts.
                boolean result = bundle.getBoolean("RESULT");
                if (result == false){
                    String mes_ng_title =  resources.getString(R.string.dialog_error_title);
                    String mes_ng_body =  resources.getString(R.string.dialog_stamp_add_error);
                    String close =  resources.getString(R.string.dialog_button_ok);
                    showAlert(mes_ng_title, mes_ng_body, close);

                } else {
                    // Either flag blocks the add: an earlier add still marked busy, or a
                    // complete_stamp that has already been handled.
                    if (beaconBusy == true || isAnimationCancelled == true ){
                        String mes_ng_title =  resources.getString(R.string.dialog_error_title);
                        String mes_ng_body =  resources.getString(R.string.dialog_stamp_network_error);
                        String close =  resources.getString(R.string.dialog_button_ok);
                        showAlert(mes_ng_title, mes_ng_body, close);

                        return ;
                    }
                    beaconBusy = true;
                    // Unlike the other requests, the second argument here is the fixed word
                    // StampPlus rather than a parameter string.
                    trackEvent("STAMP_NEC_ADD_REQUEST_START", "StampPlus");
                }
            }

        }else if(fragmentName.equals("QRCodeCameraFragment")){
            //	QrCodeスタンプ
            if(tag.equals("qrcode_stamp")){

                // This call on fragmentManager runs before the busy check, so it happens even when
                // the add is then refused.
                fragmentManager.popBackStack();

                Bundle bundle = (Bundle) data;

                if (beaconBusy == true || isAnimationCancelled == true ){
                    String mes_ng_title =  resources.getString(R.string.dialog_error_title);
                    String mes_ng_body =  resources.getString(R.string.dialog_stamp_network_error);
                    String close =  resources.getString(R.string.dialog_button_ok);
                    showAlert(mes_ng_title, mes_ng_body, close);
                    return ;
                }
                beaconBusy = true;

                String apps_id = AppConfig.getInstance().getPalletAppId();
                String users_id = memberInfo.getUserId();
                String qr_codes_id = bundle.getString("QRCODE_ID", "");
                // Example: app id 5, user 42 and QR id 9 give apps_id=5&users_id=42&qr_codes_id=9.
                // A missing QRCODE_ID leaves qr_codes_id empty.
                String params = "apps_id=" + apps_id + "&users_id=" + users_id + "&qr_codes_id=" + qr_codes_id;

                trackEvent("QRCODE_STAMP_ADD_REQUEST_START", params);
            }

        }else if(fragmentName.equals("ReserveFragment")){
            //	基本が予約の追加
            if(tag.equals("reserve_add")){

                Bundle bundle = (Bundle)data;
                // -1 marks a new reservation. Any other id makes this an update and adds &id= to
                // the parameters.
                int reserve_id = bundle.getInt("RESERVE_ID", -1);
                String reserve_content = bundle.getString("RESERVE_CONTENT", "");
                String reserve_date = bundle.getString("RESERVE_DATE", "");
                String reserve_start = bundle.getString("RESERVE_START", "");
                String reserve_end = bundle.getString("RESERVE_END", "");

                String params = "users_id=" + memberInfo.getUserId();
                //  変更のときは予約のIDが渡ってくる、追加の場合は無い
                if (reserve_id != -1) { params = params + "&id=" + String.valueOf(reserve_id); }
                // RESERVE_DATE is read as three slash-separated parts, taken in order as year,
                // month and date.
                String date[] = reserve_date.split("/");
                params = params + "&year=" + date[0] + "&month=" + date[1] + "&date=" + date[2];
                // start is always sent, empty when absent. end is sent only when present. content
                // falls back to a single space. Example: id 7 with no start, end or content gives
                // users_id=U&id=7&year=…&month=…&date=…&start=&content= .
                if (reserve_start.isEmpty() || reserve_start.equals("")) {
                    params = params + "&start=";
                } else {
                    params = params + "&start=" + reserve_start;
                }
                if ((!reserve_end.isEmpty()) && (!reserve_end.equals(""))) {
                    params = params + "&end=" + reserve_end;
                }
                if ((!reserve_content.isEmpty()) && (!reserve_content.equals(""))) {
                    params = params + "&content=" + reserve_content;
                } else {
                    params = params + "&content= ";
                }

                trackEvent("RESERVE_ADD_REQUEST_START", params);
            }

        }else if(fragmentName.equals("TimelineDetailFragment")){
            //	画像拡大
            if(tag.equals("timeline_detail_magnify")){
                ImageDialogFragment imageDialog = new ImageDialogFragment();
                // data is passed to the dialog as it is, with no cast. The "close" tag names the
                // shown dialog in fragmentManager.
                imageDialog.setImage(data);
                imageDialog.show(fragmentManager, "close");
            }
            else if(tag.equals("update_unread_timeline")) {
                Bundle bundle = (Bundle)data;
                // The unread list is sent empty; only the add count from memberInfo is filled in.
                String params = "id=" + memberInfo.getUserId()
                        + "&UNREAD_TIMELINE_LIST=&UNREAD_TIMELINE_ADDNUM=" + String.valueOf(memberInfo.getUnreadTimelineAddNum());
                trackEvent("UPDATE_UNREAD_TIMELINE_START", params);
            }

        }else if(fragmentName.equals("TimelineEditFragment")){		//	画像編集
            //	アルバムから画像選択
            if(tag.equals("timeline_edit_get")){
                //	画像共通処理
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Each picker has its own request code: 1000 here, 1001 for the settings image and
                // 1002 for WebFragment. The result callback uses these codes to tell the pickers
                // apart.
                int CODE = 1000;
                startActivityForResult(intent, CODE);

            }else if(tag.equals("timeline_edit_remove")){
                trackEvent("TIMELINE_REMOVE_REQUEST_START", null);

            }
        }else if(fragmentName.equals("NewsDetailFragment")){	//	お知らせ詳細
            if(tag.equals("open_news")) {
                Bundle bundle = (Bundle) data;
                // getInt returns 0 when NEWS_ID is missing, so such a Bundle sends news_id=0.
                String news_detail = String.valueOf(bundle.getInt("NEWS_ID"));
                String params = "news_id=" + news_detail;

                trackEvent("OPEN_NEWS_REQUEST_START", params);

            } else if(tag.equals("news_unread_update")){
                Bundle bundle = (Bundle) data;
                int newsId = bundle.getInt("NEWS_ID");

                String params = "id=" + memberInfo.getUserId();
                // memberInfo builds the read-state part for this news id, and it is appended after
                // the id= part with an ampersand.
                params = params + "&" + memberInfo.buildNewsReadParams(newsId);
                trackEvent("UPDATE_UNREAD_NEWS_START", params);

            }

        }else if(fragmentName.equals("WebFragment")){
            if(tag.equals("open_file")) {

                // The chooser lists every app that can return an openable image, under the title
                // given to it.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // フィルタリング
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                //複数アプリがある場合選択するダイアログが出る
                Intent choiceIntent = Intent.createChooser(intent, "ファイル選択");

                int CODE = 1002;
                startActivityForResult(choiceIntent, CODE);

            }

        }else if(fragmentName.equals("CouponDetailFragment")){		//	クーポン画面
            if (tag.equals("scratch_clear")){
                Bundle bundle = (Bundle)data;
                // get followed by String.valueOf accepts COUPON_ID stored as any type, and a
                // missing key gives the text null. Example: COUPON_ID 12 gives
                // id=12&scratched_flag=1.
                String coupon_id = String.valueOf((Object) bundle.get("COUPON_ID"));
                String params = "id=" + coupon_id + "&scratched_flag=" + 1;

                trackEvent("COUPON_SCRATCH_CLEAR_REQUEST_START", params);
                return ;
            }
            if(tag.equals("COUPON_USE")){

                Bundle bundle = (Bundle) data;
                // Here the id is read with getInt, so it must be stored as an int; otherwise the
                // default 0 is sent.
                String coupon_detail = String.valueOf(bundle.getInt("COUPON_ID"));
                String params = "id=" + coupon_detail;

                trackEvent("COUPON_USE_REQUEST_START", params);

            } else if (tag.equals("OPEN_URL")) {
                // The reservation URL and phone number come from the static appSettings, not from
                // data.
                Uri uri = Uri.parse(appSettings.getReserveUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            } else if (tag.equals("CALLING")) {
                String call = "tel:" + appSettings.getReserveTel();
                Intent intent_1 = new Intent(Intent.ACTION_CALL, Uri.parse(call));
                startActivity(intent_1);

            } else if(tag.equals("update_unread_coupon")){
                Bundle bundle = (Bundle)data;
                int couponId = bundle.getInt("COUPON_ID");

                String params = "id=" + memberInfo.getUserId();
                params = params + "&" + memberInfo.buildCouponReadParams(couponId);
                trackEvent("UPDATE_UNREAD_COUPON_START", params);

            } else if(tag.equals("coupon_stamp_end")){
                try {
                    // Waits 5000 ms on the thread that delivered this event before the navigation
                    // is posted.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Posting to the main looper runs both calls on the UI thread in order: first the
                // fragmentManager call, then move_coupon, sent as if it came from Drawer.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fragmentManager.popBackStack("fragment_top", 0);
                        logTagged("Drawer", "move_coupon", null);
                    }
                });
            }

        }else if(fragmentName.equals("AccessFragment")){
            //	お気に入り登録・削除
            if(tag.equals("FAVORITE_CHANGE")){
                Bundle bundle = (Bundle) data;
                int shopId = bundle.getInt("FAVORITE_ID");
                boolean regist = bundle.getBoolean("FAVORITE_REGIST");
                // Delete is the default; only FAVORITE_REGIST true switches the request to
                // register. Example: shop 3 with regist false gives FAVORITE_CHANGE_DELETE_START
                // with users_id=U&shops_id=3.
                String request = "FAVORITE_CHANGE_DELETE_START";
                if (regist == true) {
                    request = "FAVORITE_CHANGE_REGIST_START";
                }

                String params = "users_id=" + memberInfo.getUserId() + "&shops_id=" + String.valueOf(shopId);
                trackEvent(request, params);
                return ;

            }else if(tag.equals("CALLING")) {
                // Here the number arrives directly as data, a String, whereas CouponDetailFragment
                // reads it from appSettings.
                String call = "tel:" + (String) data;
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(call));
                startActivity(intent);

            }else if (tag.equals("open_map")){
                try {
                    Bundle bundle = (Bundle)data;
                    String location = bundle.getString("LOCATION");
                    String shopName = bundle.getString("SHOP_NAME");
                    // Example: LOCATION 1.5,2.5 and SHOP_NAME S give
                    // geo:1.5,2.5?q=1.5%2C2.5(S)&z=16. Uri.encode escapes the comma but leaves the
                    // parentheses, and z sets the map zoom.
                    String param = "geo:" + location + "?" + "q=" + Uri.encode(location + "(" + shopName + ")") + "&z=" + 16;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }else if(tag.equals("open_url")){

            }else if (tag.equals("open_mail")){
                Bundle bundle = (Bundle) data;

                String mail = bundle.getString("SHOP_MAIL", null);
                // An absent or empty address returns without opening anything.
                if ((mail == null) || mail.length() == 0){
                    return ;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // message/rfc822 limits the send targets to apps that handle mail.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mail});
                startActivity(intent);
            }

        }else if(fragmentName.equals("ShopFragment")){ // Shopページ
            //	お気に入り登録・削除
            if(tag.equals("FAVORITE_CHANGE")){
                // The same favorite rule as AccessFragment, except that this branch does not
                // return early.
                Bundle bundle = (Bundle) data;
                int shopId = bundle.getInt("FAVORITE_ID");
                boolean regist = bundle.getBoolean("FAVORITE_REGIST");
                String request = "FAVORITE_CHANGE_DELETE_START";
                if (regist == true){
                    request = "FAVORITE_CHANGE_REGIST_START";
                }
                String params = "users_id=" + memberInfo.getUserId() + "&shops_id=" + String.valueOf(shopId);
                trackEvent(request, params);
            }

        }else if(fragmentName.equals("MemberCardNewFragment")){		//	メンバーカード
            // Every event from this fragment starts the name request, whatever its tag.
            trackEvent("SETTING_NAME_REQUEST_START", null);

        }else if(fragmentName.equals("SettingFragment")){			//	設定画面
            if(tag.equals("setting_img_get")){	//	アルバムから画像選択
                //	画像共通処理
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                int CODE = 1001;
                startActivityForResult(intent, CODE);

            }else if(tag.equals("setting_img_regist")){
                trackEvent("SETTING_IMAGE_REQUEST_START", null);

            }else if(tag.equals("update_name")){
                trackEvent("SETTING_NAME_REQUEST_START", null);

            }else if(tag.equals("update_gender")){
                trackEvent("SETTING_GENDER_REQUEST_START", null);

            }else if(tag.equals("update_age")){
                trackEvent("SETTING_AGE_REQUEST_START", null);

            }else if(tag.equals("update_attr1")){
                trackEvent("SETTING_ATTR1_REQUEST_START", null);

            }else if(tag.equals("update_attr2")){
                trackEvent("SETTING_ATTR2_REQUEST_START", null);

            }else if(tag.equals("setting_regist_birth")){
                trackEvent("SETTING_BIRTH_REQUEST_START", null);

            }else if(tag.equals("PUBLISH_UPDATE")){
                trackEvent("SETTING_PUBLISH_REQUEST_START", null);

            }else if(tag.equals("FAVORITE_CHANGE")){ //	お気に入り登録・削除
                // The same favorite register or delete rule as AccessFragment and ShopFragment.
                Bundle bundle = (Bundle) data;
                int shopId = bundle.getInt("FAVORITE_ID");
                boolean regist = bundle.getBoolean("FAVORITE_REGIST");
                String request = "FAVORITE_CHANGE_DELETE_START";
                if (regist == true){
                    request = "FAVORITE_CHANGE_REGIST_START";
                }
                String params = "users_id=" + memberInfo.getUserId() + "&shops_id=" + String.valueOf(shopId);
                trackEvent(request, params);
            }

        }else if(fragmentName.equals("DatePickerDialog")){
            // A birth date chosen in the picker starts the same request as the settings screen's
            // setting_regist_birth tag.
            if(tag.equals("setting_regist_birth")){
                trackEvent("SETTING_BIRTH_REQUEST_START", null);
            }
        }else if(tag.equals("beacon_notice")){
            // Reached only for a fragmentName that matched none of the branches above. Example:
            // BEACON_ID 4 gives users_id=U&ibeacons_id=4.
            Bundle bundle = (Bundle) data;
            int beaconId = bundle.getInt("BEACON_ID");
            String params = "users_id=" + memberInfo.getUserId() + "&ibeacons_id=" + String.valueOf(beaconId);
            trackEvent("BEACON_NOTICE_REQUEST", params);
        }
    }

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
    /**
     * The four interfaces let beacon, logging, dialog and network components call back into this
     * activity; onBeaconDistanceChanged is the empty implementation for beacon distance changes.
     */
    private HistoryFragment calendarFragment;
    public boolean debugEnabled;
    public boolean hideCouponMenu;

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
    public void onBeaconDistanceChanged(BeaconRecord beacon) {}

    /**
     * Both branches first pass the flag to the footer, then build a transaction from beginTransaction() and apply
     * show() or hide() to footerBar; the shared trans.commit() at the end acts on whichever was built.
     */
    public void setMainVisible(boolean value) {
        FragmentTransaction trans = null;
        if (value) {
            footerBar.setFooterVisible(value);
            trans = getSupportFragmentManager()
                    .beginTransaction()
                    .show(footerBar);
        } else {
            footerBar.setFooterVisible(value);
            trans = getSupportFragmentManager()
                    .beginTransaction()
                    .hide(footerBar);
        }

        trans.commit();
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
                    introduceFragment.sharing = false;
                    return false;
                }
                if (fragmentManager.getFragments() != null) {
                    int count = fragmentManager.getFragments().size();
                    // The last fragment of getFragments()'s list is the screen shown; an empty
                    // list makes get throw, and the catch below falls through to default dispatch.
                    Fragment current = (Fragment) fragmentManager.getFragments().get(count - 1);
                    if (current != null) {
                        // トップ画面または未登録会員の場合はアプリを終了する
                        if (current.getTag().equals(topFragment.getTag())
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
        String serverUrl = AppConfig.getInstance().getBaseUrl();
        String subServerUrl = appSettings.getCommunityUrl();
        boolean listed = false;
        if (AppendUrlLoader.getInstance(this).isLoaded()) {
            JSONObject object = AppendUrlLoader.getInstance(this).getJson();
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
            if (s2n) {
                View item8 = listView.getChildAt(8);
                listView.getAdapter().getView(8, item8, listView);
            }
            View item9 = listView.getChildAt(9);
            listView.getAdapter().getView(9, item9, listView);
            // && binds first: row 10 refreshes for stamps, for coupons whose menu is not hidden,
            // or in guest mode.
            if (s2me || s2c && !hideCouponMenu || n2w) {
                View item10 = listView.getChildAt(10);
                listView.getAdapter().getView(10, item10, listView);
            }
            MemberCardFragment cardFragment = memberCardViewFragment;
            if (cardFragment != null) {
                cardFragment.refresh();
            }
            FooterFragment footer = footerBar;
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
            if (!dialogAdData.showDialog(this)) {
                return;
            }
            // Only the first ad whose flag is set is opened, with "-1" and its number as a string;
            // the flag then holds until dismissLoading's timer clears it.
            for (StoreInfo store : dialogAdData.getAds()) {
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
        adDialogFragment.dismiss();
        adDialogFragment = null;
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
        Fragment topFragment = getSupportFragmentManager().findFragmentByTag("fragment_top");
        if (topFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(topFragment)
                    .commit();
        }
    }

    /**
     * 端末識別用IDを返すメソッド
     * @return deviceId
     */
    public String getAppDeviceId() {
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
                    if (timelineEditFragment != null) {
                        timelineEditFragment.setPendingImage(b, intent.getData());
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
                    if (settingFragment != null) {
                        settingFragment.setProfileImage(b, intent.getData());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    try {
                        if (webFragment != null) {
                            // With accessEnabled the news fragment receives the raw URI (or null)
                            // and no path is resolved.
                            if (webFragment.accessEnabled) {
                                Uri results = intent != null ? intent.getData() : null;
                                webFragment.onUploadResult(results);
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
                                                        webFragment.onFilePathResult( null, null);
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
                                                    webFragment.onFilePathResult( null, null);
                                                }
                                            });
                                    alertDialog.show().setCancelable(false);
                                    return;
                                }
                            }
                            webFragment.onFilePathResult( path, intent.getData());
                        }
                    } catch (Exception e) {
                        // 取得に失敗した場合は null の結果を返す
                        if (webFragment != null) {
                            if (webFragment.accessEnabled) {
                                webFragment.onUploadResult((Uri) null);
                            } else {
                                webFragment.onFilePathResult(null, null);
                            }
                        }
                    }
                    // Errors inside the OK branch are swallowed, and the news fragment then gets
                    // a null result.
                    return;
                }
                // For a cancelled pick the news fragment still gets a null result on whichever
                // channel it expects.
                if (webFragment == null) {
                    break;
                }
                if (webFragment.accessEnabled) {
                    webFragment.onUploadResult((Uri)null);
                } else {
                    webFragment.onFilePathResult(null, null);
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
                    isForeground = true;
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
        AppConfig.initialize(this);
        Log.d("RootActivity", "Root Load");
        setContentView(R.layout.activity_root);
        imageSaver = new TimelineImageSaver(this);
        installTag = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(),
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
        appCode = AppConfig.getInstance().getPalletAppId();
        try {
            Resources res = getResources();
            String keyHashes = res.getString(R.string.key_hashes);
            // The debug resource "1" turns on debugEnabled and starts a BeaconManager that reports
            // back to this activity.
            if (res.getString(R.string.debug).equals("1")) {
                debugEnabled = true;
                beaconManager = new BeaconManager(this);
                beaconManager.setListener(this);
                beaconManager.startScanning();
            }
            initLayout();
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
            // runs only if getFragments() then gives a non-empty list.
            if (bundle != null) {
                fragmentManager = getSupportFragmentManager();
                if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                    restoreFragments();
                }
            }
            setupFragments();
            setupLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setUpDrawer();
        startConnection();
        setFullScreen(true);
    }

    /**
     * After a re-creation the system restores the header, footer and top fragments by tag; their
     * fields and loggers are pointed at this activity again.
     */
    private void restoreFragments() {
        Fragment restored = fragmentManager.findFragmentByTag("fragment_navigation");
        if (restored instanceof NavigationFragment) {
            headerBar = (NavigationFragment) restored;
            headerBar.setLogger(this);
        }
        restored = fragmentManager.findFragmentByTag("fragment_footer");
        if (restored instanceof FooterFragment) {
            footerBar = (FooterFragment) restored;
            footerBar.setLogger(this);
        }
        restored = fragmentManager.findFragmentByTag("fragment_top");
        if (restored instanceof TopFragment) {
            topFragment = (TopFragment) restored;
            topFragment.setLogger(this);
        }
    }

    /**
     * The AppConfig flags decide which fragment (or URL, mail, call) each screen move opens.
     */
    private void setupFragments() {
        loadSettings();
    }

    /**
     * The maintenance overlay and the auth WebView stay hidden until a reply or log(link) shows
     * them.
     */
    private void setupLayout() {
        findViewById(R.id.cution_frame).setVisibility(View.INVISIBLE);
        findViewById(R.id.link_web).setVisibility(View.INVISIBLE);
    }

    /**
     * Registers the push receivers, migrates the stored OAuth tokens and fetches the push token
     * that USER_REQUEST sends and continueStartup checks; the server chain itself starts in
     * onResume.
     */
    private void startConnection() {
        registerReceivers();
        upgradeTokenEncryption();
        fetchPushToken();
    }

    /**
     * Back was pressed: the streetPass beacon branch notifies only after this.
     */
    private void handleBackKey() {
        isBackPressed = true;
    }

    /*
     * Hosts the app's main Android activity. It builds the slide-out menu rows and their badges, runs
     * an embedded WebView whose page text is pulled out through a JavaScript alert, and reacts to
     * lifecycle, permission and notification events. The static flags isForeground and isStarted are set in
     * onStart and cleared in onPause. openInBrowser survives process death through SharedPreferences,
     * written in onSaveInstanceState and read back in onRestoreInstanceState. The adapter takes shared
     * data from the static memberInfo and stampCard and uses the activity's has* flags to choose
     * which menu slot each row shows.
     */

    /**
     * Builds each drawer row: it maps the list position to a menu slot, sets up the button for
     * that slot, then overlays a count or NEW badge.
     */
    public class ButtonAdapter extends ArrayAdapter<ButtonHolder> {
        private LayoutInflater inflater;

        public ButtonAdapter(Context context, int resourceId, List<ButtonHolder> list) {
            super(context, resourceId, list);
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ButtonHolder buttonHolder = (ButtonHolder) getItem(position);
            boolean isNewView;
            if (view == null) {
                // Inflated with a null parent, so the layout's own root parameters decide the row
                // size.
                view = this.inflater.inflate(jp.gartador.deucehair.R.layout.drawer_layout, null);
                isNewView = true;
            } else {
                isNewView = false;
            }
            Button button = (Button) view.findViewById(jp.gartador.deucehair.R.id.drawer_button);
            // Button setup runs only when a row is first inflated; a recycled view keeps the
            // button content it was given at that time.
            if (isNewView) {
                int shiftedPosition;
                boolean enabled;
                // Some menu layouts skip a slot, so the button index is shifted by one
                if (s2c && !n2s && position >= 9) {
                    // Example: with s2c and no stamp page, row 9 sets up slot 10, and row 10
                    // would map to slot 11, which is past the last slot, so it is left blank.
                    shiftedPosition = position + 1;
                    if (shiftedPosition >= 11) {
                        enabled = false;
                    } else {
                        enabled = setupMenuButton(shiftedPosition, button);
                    }
                } else if (s2n && !n2w && !n2s && position >= 4) {
                    shiftedPosition = position + 1;
                    if (shiftedPosition >= 11) {
                        enabled = false;
                    } else {
                        enabled = setupMenuButton(shiftedPosition, button);
                    }
                } else if (!s2me || position < 5) {
                    enabled = setupMenuButton(position, button);
                } else {
                    shiftedPosition = position + 1;
                    if (shiftedPosition >= 11) {
                        enabled = false;
                    } else {
                        enabled = setupMenuButton(shiftedPosition, button);
                    }
                }
                // A row with no usable slot keeps its view but loses its background and label.
                if (!enabled) {
                    button.setBackground(null);
                    button.setText("");
                }
            }
            // When memberInfo.getUserId() returns an empty string, no badge work is done and the hiding of
            // overflow rows further down is skipped as well.
            if (memberInfo.getUserId().equals("")) {
                return view;
            }
            TextView textView = (TextView) view.findViewById(jp.gartador.deucehair.R.id.textView1);
            // Hidden first (invisible but still taking space), so a recycled row never keeps an
            // old badge.
            textView.setVisibility(View.INVISIBLE);
            int count;
            // Row 2's badge source depends on the flags: the size of getUnreadNews() under s2n,
            // otherwise the size of getUnreadCoupons() under s2c, otherwise a possible NEW marker.
            if (position == 2) {
                if (s2n) {
                    if (memberInfo.getUnreadNews() != null) {
                        count = memberInfo.getUnreadNews().size();
                    } else {
                        count = 0;
                    }
                } else if (s2c) {
                    if (memberInfo.getUnreadCoupons() != null) {
                        count = memberInfo.getUnreadCoupons().size();
                    } else {
                        count = 0;
                    }
                } else if (stampCard.getAuthorCount() > 0) {
                    int lastSeenCount = memberInfo.getSeenStampCount();
                    int newCount = stampCard.getAuthorCount();
                    // NEW (count 1) appears only when none of these flags is set and getAuthorCount() has grown
                    // past getSeenStampCount(); for example, 5 and 3 give 1, and 3 with 3 gives 0.
                    if (!s2w && !s2m && !s2n && !s2c && !s2me && newCount > lastSeenCount) {
                        count = 1;
                    } else {
                        count = 0;
                    }
                } else {
                    count = 0;
                }
            } else if (position == 3) {
                // Row 3 shows no count under h2m or h2w, or when getUnreadTimelines() has no list.
                if (h2m || h2w || memberInfo.getUnreadTimelines() == null) {
                    count = 0;
                } else {
                    count = memberInfo.getUnreadTimelines().size();
                }
            } else if (position == 4) {
                // With a stamp page, row 4 uses the same NEW rule as row 2; without one, it counts
                // the entries of getUnreadNews().
                if (n2s) {
                    if (stampCard.getAuthorCount() > 0) {
                        int lastSeenCount2 = memberInfo.getSeenStampCount();
                        count = stampCard.getAuthorCount() > lastSeenCount2 ? 1 : 0;
                    } else {
                        count = 0;
                    }
                } else if (memberInfo.getUnreadNews() != null) {
                    count = memberInfo.getUnreadNews().size();
                } else {
                    count = 0;
                }
            } else if (position == 8) {
                // Row 8 can only show NEW, and only when w2s is set.
                if (w2s && stampCard.getAuthorCount() > 0) {
                    int lastSeenCount3 = memberInfo.getSeenStampCount();
                    count = stampCard.getAuthorCount() > lastSeenCount3 ? 1 : 0;
                } else {
                    count = 0;
                }
            } else if (position == 9) {
                // Row 9 counts getUnreadCoupons() only when neither coupon flag is set.
                if (!c2w && !s2c && memberInfo.getUnreadCoupons() != null) {
                    count = memberInfo.getUnreadCoupons().size();
                } else {
                    count = 0;
                }
            } else {
                count = 0;
            }
            // 20 dp converted to pixels through the display metrics (unit 1 is dip), used as the
            // badge's right margin.
            int margin = (int) TypedValue.applyDimension(1, 20.0f, resources.getDisplayMetrics());
            if (count == 0) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                String str;
                FrameLayout.LayoutParams layoutParams;
                // Example: count 1 wraps its content and reads "NEW", count 12 wraps and reads
                // "12", and counts 2 to 9 get a fixed 21 dp square showing the digit.
                if (1 >= count || count >= 10) {
                    layoutParams = new FrameLayout.LayoutParams(-2, -2);
                    // Gravity 21 combines right and center-vertical, so the badge sits at the
                    // row's right edge.
                    layoutParams.gravity = 21;
                    layoutParams.rightMargin = margin;
                    textView.setLayoutParams(layoutParams);
                    str = count == 1 ? "NEW" : String.valueOf(count);
                } else {
                    int badgeSize = (int) TypedValue.applyDimension(1, 21.0f, resources.getDisplayMetrics());
                    layoutParams = new FrameLayout.LayoutParams(badgeSize, badgeSize);
                    layoutParams.gravity = 21;
                    layoutParams.rightMargin = margin;
                    textView.setLayoutParams(layoutParams);
                    str = String.valueOf(count);
                }
                textView.setText(str);
            }
            if (count != 0) {
                textView.setVisibility(View.VISIBLE);
            }
            // Removes (GONE) rows whose shifted slot would exceed 10, for example position 10
            // under s2c or position 10 under s2me.
            if ((s2c && position >= 9 || s2me && position >= 5) && position + 1 > 10) {
                view.setVisibility(View.GONE);
            }
            return view;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(jp.gartador.deucehair.R.menu.root, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Teardown order: the bitmap cache is cleared, the network client is dropped, the WebView
        // is dismantled, the beacon manager is released, then receivers are unregistered before
        // the superclass call.
        jp.gartador.deucehair.common.bitmapcache.MemoryBitmapCache.clear();
        this.networkClient = null;
        if (this.webView != null) {
            this.webView.stopLoading();
            // Both clients are detached before destroy, so neither callback refers back to this
            // activity afterwards.
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }
        jp.gartador.deucehair.beacon.BeaconManager beaconManager = this.beaconManager;
        if (beaconManager != null) {
            beaconManager.release();
        }
        FragmentManager fragmentManager = this.fragmentManager;
        if (!(fragmentManager == null || fragmentManager.getFragments() == null)) {
            this.fragmentManager.getFragments().size();
        }
        unregisterReceivers();
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getType();
        getWindow().setFlags(524288, 524288);
        // Only intents whose MIME type is the literal "notification" are handled here; all others
        // pass through untouched.
        if (type != null && type.equals("notification")) {
            Resources resources = getResources();
            String title = resources.getString(jp.gartador.deucehair.R.string.dialog_notification_title);
            String closeLabel = resources.getString(jp.gartador.deucehair.R.string.dialog_button_close);
            String stringExtra = intent.getStringExtra("message");
            // A null or empty message extra produces no dialog at all.
            if (stringExtra != null && stringExtra.length() != 0 && !stringExtra.equals("")) {
                new AlertDialog.Builder(this).setTitle(title).setMessage(stringExtra).setPositiveButton(closeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RootActivityImpl.this.acquireWakeLock();
                        RootActivityImpl.this.trackEvent("BASE_THEMA_REQUEST_START", null);
                    }
                }).show().setCancelable(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The settings item is consumed with no action.
        if (menuItem.getItemId() == jp.gartador.deucehair.R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and set again in onStart, so these statics read true only while the
        // activity is started and not paused.
        isForeground = false;
        isStarted = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code maps to one permission; any code other than 1000 to 1002 is checked
        // against external storage.
        switch (requestCode) {
            case cameraRequestCode:
                // The error dialog appears only when the check result is nonzero and no rationale
                // should be shown, which after a denial means the user chose not to be asked
                // again; any other outcome returns quietly.
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                    break;
                }
                return;
            case callRequestCode:
                if (ContextCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE")) {
                    break;
                }
                return;
            case phoneStateRequestCode:
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                    break;
                }
                return;
            default:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    break;
                }
                return;
        }
        showPermissionErrorDialog();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Every restart clears the dialog and detail flags and resets installStep to 0, so
        // per-visit state starts fresh.
        this.isDialogShowing = false;
        this.isAwaitingPermission = true;
        this.isDetailOpen = false;
        this.beaconNotified = false;
        this.installStep = 0;
        if (this.externalOpened) {
            this.externalOpened = false;
            // Posted to the main looper so the check runs after the restart callbacks have
            // finished.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int size = RootActivityImpl.this.fragmentManager.getFragments().size();
                    // Takes the last entry of fragmentManager.getFragments().
                    Fragment fragment = (Fragment) RootActivityImpl.this.fragmentManager.getFragments().get(size - 1);
                    if (fragment != null) {
                        String tag = fragment.getTag();
                        // Only when that entry is tagged something other than fragment_top is
                        // fragmentManager.a called with "fragment_top" and 0.
                        if (tag != null && !tag.equals("fragment_top")) {
                            RootActivityImpl.this.fragmentManager.popBackStack("fragment_top", 0);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The preference file name is the configured prefix joined to the app id with an
        // underscore; onSaveInstanceState must build the same name.
        SharedPreferences sharedPreferences = getSharedPreferences(jp.gartador.deucehair.data.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.deucehair.data.AppConfig.getInstance().getPalletAppId(), 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Read and then removed, so a saved value is used for only one restore.
        openInBrowser = sharedPreferences.getBoolean("isBrowser", false);
        edit.remove("isBrowser");
        edit.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true; // back in front after a pause without a stop (e.g. the permission dialog)
        // All three must pass hasPermissions for the fast path; write access to storage is also
        // checked on its own.
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH"};
        boolean hasAll = hasPermissions(this, permissions);
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && hasAll) {
            // With everything granted, the theme request event is skipped only when
            // isThemeRequested is set.
            if (this.isThemeRequested) {
                return;
            }
        } else {
            // When ServerClock reports the permission dialog has not been shown yet, the
            // explanation dialog is shown instead and nothing else happens on this resume.
            if (!jp.gartador.deucehair.prefs.ServerClock.getInstance(this.appContext).isShowDialogPermission()) {
                showPermissionExplanationDialog();
                return;
            }
            if (!jp.gartador.deucehair.prefs.ServerClock.getInstance(this.appContext).isShowDialogPermission()) {
                if (!this.confirmDialog.isShowing()) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || !hasAll) {
                            String[] ungrantedPermissions = filterUngrantedPermissions(this, permissions);
                            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") || !this.isStoragePermissionRequested) {
                                this.isStoragePermissionRequested = true;
                                androidx.core.app.ActivityCompat.requestPermissions(this, ungrantedPermissions, this.storageRequestCode);
                            }
                        } else if (this.isCallPermissionRequested) {
                            requestCallPermission();
                        } else if (!this.isThemeRequested) {
                            trackEvent("BASE_THEMA_REQUEST_START", null);
                        }
                    } else if (!this.isThemeRequested) {
                        trackEvent("BASE_THEMA_REQUEST_START", null);
                    }
                    this.isAwaitingPermission = false;
                    this.isThemeRequested = false;
                    this.currentDrawerSlot = 0;
                }
                return;
            }
            if (this.isThemeRequested) {
                return;
            }
        }
        // Reached when permissions are complete, or when the explanation dialog was already shown
        // and no theme request is pending.
        trackEvent("BASE_THEMA_REQUEST_START", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nothing is written while the resources field is still null.
        if (this.resources == null) {
            return;
        }
        SharedPreferences.Editor edit = getSharedPreferences(jp.gartador.deucehair.data.AppConfig.getInstance().getPrefKey() + "_" + jp.gartador.deucehair.data.AppConfig.getInstance().getPalletAppId(), 0).edit();
        // Stored in preferences rather than only in the bundle, so onRestoreInstanceState reads it
        // from the same named file.
        edit.putBoolean("isBrowser", openInBrowser);
        edit.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A pending intent from an earlier visit is discarded on every start.
        this.pendingIntent = null;
        isForeground = true;
        isStarted = true;
        acquireWakeLock();
        // Reset on every start, so the storage request flag never carries over from a previous
        // visit.
        this.isStoragePermissionRequested = false;
    }
}
