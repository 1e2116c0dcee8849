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
package jp.gartador.deucehair;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.e.a.e;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.beacon.b.BeaconRecord;
import jp.gartador.deucehair.common.api.ApiClient;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.store.DataStore;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.QuantityResult;
import jp.gartador.deucehair.data.ReserveData;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.data.ShopInfo;
import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.data.TimelineData;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.AccessFragment;
import jp.gartador.deucehair.fragment.CategoryFragment;
import jp.gartador.deucehair.fragment.ChoiceFragment;
import jp.gartador.deucehair.fragment.ContentFragment;
import jp.gartador.deucehair.fragment.CouponDetailFragment;
import jp.gartador.deucehair.fragment.CouponFragment;
import jp.gartador.deucehair.fragment.GuideFragment;
import jp.gartador.deucehair.fragment.HistoryFragment;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.IntroduceFragment;
import jp.gartador.deucehair.fragment.MainSearchShopFragment;
import jp.gartador.deucehair.fragment.MemberBarcodeFragment;
import jp.gartador.deucehair.fragment.MemberCardFragment;
import jp.gartador.deucehair.fragment.MemberCardNewFragment;
import jp.gartador.deucehair.fragment.MemberFragment;
import jp.gartador.deucehair.fragment.MenuFragment;
import jp.gartador.deucehair.fragment.NewsDetailFragment;
import jp.gartador.deucehair.fragment.NewsFragment;
import jp.gartador.deucehair.fragment.NewsFragment2;
import jp.gartador.deucehair.fragment.NewsListFragment;
import jp.gartador.deucehair.fragment.ReserveFragment;
import jp.gartador.deucehair.fragment.SettingDetailFragment;
import jp.gartador.deucehair.fragment.SettingFragment;
import jp.gartador.deucehair.fragment.SettingTableFragment;
import jp.gartador.deucehair.fragment.ShopListFragment;
import jp.gartador.deucehair.fragment.StampFragment;
import jp.gartador.deucehair.fragment.TimelineDetailFragment;
import jp.gartador.deucehair.fragment.TimelineFragment;
import jp.gartador.deucehair.fragment.WebFragment;
import jp.gartador.deucehair.fragment.changetrans.ChangeTransFragment;
import jp.gartador.deucehair.fragment.license.LicenseFragment;
import jp.gartador.deucehair.fragment.registration.RegistrationFragment;
import jp.gartador.deucehair.fragment.scan.BarcodeCameraFragment;
import jp.gartador.deucehair.fragment.scan.QRCodeCameraFragment;
import jp.gartador.deucehair.fragment.settingtrans.SettingTransFragment;
import jp.gartador.deucehair.fragment.transfer2.TransferFragment;
import jp.gartador.deucehair.network.loader.NetworkClient;
import jp.gartador.deucehair.network.oauth.FacebookFragment;

/**
 * Serves as the logger callback for every fragment created below, so each of their navigation
 * requests comes back into logTagged; the beacon listener part shown here is only onBeaconExpired,
 * which does nothing.
 */
public class RootActivityImpl extends e implements BeaconManager.Listener,
        LoggingFragment.Logger, IbeaconDialogFragment.DialogCallback,
        NetworkClient.ResponseListener {

    /**
     * Static and shared by all instances: when true, move_web requests and top-image URLs start an
     * ACTION_VIEW intent instead of an in-app WebFragment.
     */
    public static boolean useExternalBrowser;
    /**
     * Static session whose getUserId value is written into the contact mail body built for
     * move_contact.
     */
    public static UserSession memberInfo;
    public static UserSession appConfig;
    public static TimelineData appState;
    public static int timeoutMillis = 30000;
    public static boolean isDebug;
    /**
     * Static settings object read by logTagged for the top-image list (getTopImages) and for the
     * app name in the contact mail.
     */
    public static AppConfig2 appSettings = new AppConfig2();
    public static StampCard cacheManager = new StampCard();
    public static QuantityResult menuIconConfig = new QuantityResult();
    public static ReserveData networkHelper = new ReserveData();
    public static ShopInfo favoriteData = new ShopInfo(); // お気に入り
    public static ShopCategory accessState = new ShopCategory();
    /**
     * Replaced by a new RegistrationFragment on every move_registration, so no earlier instance is
     * reused.
     */
    public RegistrationFragment favoriteShop;
    public MemberCardNewFragment memberCardFragment;
    /**
     * Besides the introduce screen, this fragment receives the text of JavaScript alerts through
     * JsAlertChromeClient, which calls it without a null check.
     */
    public IntroduceFragment alertFragment;
    /**
     * Rebuilt on every move_setting request rather than cached.
     */
    public SettingFragment drawerFragment;
    public ContentFragment contentFragment;
    /**
     * The current in-app web screen; while callState is 8 a later move_web without a "Drawer" key
     * updates it through readArguments instead of pushing a new one.
     */
    public WebFragment newsFragment;
    private Resources resources;
    private androidx.e.a.i fragmentManager;
    /**
     * When non-null, it is closed through closeActiveDialog before move_web opens an in-app page.
     */
    private IbeaconDialogFragment activeFragment;
    /**
     * Created on the first trackScreen call and kept for later calls.
     */
    private Tracker analyticsTracker;
    private TransferFragment listFragment;
    private ChangeTransFragment changeTransFragment;
    private MemberFragment memberFragment;
    private MemberBarcodeFragment barcodeFragment;
    private MemberCardFragment memberCardViewFragment;
    private GuideFragment barcodeFragment2;
    private StampFragment stampFragment;
    private HistoryFragment cardFragment;
    /**
     * Set to null at the start of every logTagged call, so the null check in move_timeline always
     * builds a fresh TimelineFragment.
     */
    private TimelineFragment cameraFragment;
    private FacebookFragment facebookFragment;
    /**
     * One NewsListFragment instance cached and shared by the stamp, news, drawer, top and
     * top-image routes; whichever route comes first creates it.
     */
    private NewsListFragment couponListFragment;
    private NewsDetailFragment newsDetailFragment;
    private CouponDetailFragment couponDetailFragment;
    public DataStore dataStore;
    public ApiClient apiClient;
    DrawerLayout drawerLayout;
    public final String[] appPermissions;
    /**
     * Set in move_introduce to the negation of hasPermissions for CALL_PHONE just before
     * showCallConfirm runs.
     */
    private boolean callPermissionDenied;
    int counter;
    public final int contactsRequestCode;
    public boolean isLoading2;
    /**
     * Activity-level loading dialog driven by setProgressVisible; it is separate from the dialog
     * that PageWebViewClient keeps for page loads.
     */
    private ProgressDialog progressDialog;
    public float scaleFactor;
    private float density;
    public float screenWidth;
    /**
     * Re-entry guard for logTagged: while true every call returns at once. Only clearCallPending
     * and the direct resets after error dialogs, empty top-image targets and the rule/privacy
     * redirect clear it.
     */
    private boolean callPending;
    public boolean isPaused;
    public final boolean isDebug2;
    /**
     * The flag and value pairs below choose how a destination opens: history can go to
     * historyMailAddress or the lastBarcode URL, stamp to lastStampCode or stampMailAddress, news
     * to lastAlertTitle, coupon to couponUrl, and the menu web screen to lastUserCode.
     */
    public boolean historyUsesMail;
    private String historyMailAddress;
    public boolean stampUsesLink;
    private String lastStampCode;
    public boolean historyUsesLink;
    private String lastBarcode;
    public boolean historyShowsMenu;
    /**
     * Tested before introduceUsesCall, so when both are true the intro URL wins over the phone
     * call.
     */
    public boolean hasIntroUrl; // アプリの紹介
    private String introUrl;
    public boolean optionEnabled;
    public boolean stampUsesMail;
    private String stampMailAddress;
    public boolean useChoice;
    public boolean webShowsStamp;
    public boolean stampShowsNews;
    public boolean stampShowsCoupon;
    public boolean stampShowsMenu;
    public boolean newsUsesLink;
    private String lastAlertTitle;
    public boolean newsShowsStamp;
    public boolean introduceUsesCall;
    private String callNumber;
    public boolean couponUsesLink;
    private String couponUrl;
    public boolean menuUsesWeb;
    private String lastUserCode;
    /**
     * Passed to setAppOptOut only when trackScreen first creates the tracker.
     */
    public boolean analyticsOptOut;
    /**
     * The value 8 makes move_web reuse the current newsFragment unless the payload has a "Drawer"
     * key.
     */
    public int callState;
    /**
     * Set to true when move_first_guide opens the first guide screen.
     */
    public boolean isFirstGuideShown;
    /**
     * While true, move_qrcode shows the stamp network error dialog instead of opening the QR
     * camera.
     */
    private boolean beaconBusy;
    private boolean externalOpened;
    /**
     * Chooses MainSearchShopFragment over CategoryFragment for move_search_shop; both are shown
     * under the tag fragment_main_search_shop.
     */
    public boolean useMainSearch;

    /**
     * Holds one Button reference set through setButton; nothing shown here reads it back.
     */
    public class ButtonHolder {
        private Button button;

        public void setButton(Button button) {
            this.button = button;
        }
    }

    // javascript:alert()
    private class JsAlertChromeClient extends WebChromeClient {
        /**
         * Hides the activity's webView and passes any non-empty alert text to alertFragment as
         * share text. Returning true tells WebView the alert is handled, so no native dialog
         * appears.
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {

            RootActivityImpl.this.webView.setVisibility(View.INVISIBLE);

            // A null or empty message leaves the share text unchanged.
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.alertFragment.setShareText(message);
            }

            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        /**
         * Created lazily on the first page start and reused for every later page in this client.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            // Assumes onPageStarted has already run for this client, because the dialog is only
            // created there.
            this.progressDialog.hide();
            // The injected script calls alert() with the first text node of the first code element
            // on the page. The installed WebChromeClient, such as JsAlertChromeClient, receives
            // that text; a page with no code element triggers no alert.
            webView.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            // One dialog per client instance: later page starts reuse it, and style 0 is the
            // spinner style of ProgressDialog.
            if (this.progressDialog == null) {
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(webView.getContext());
                this.progressDialog.setMessage(message);
                this.progressDialog.setProgressStyle(0);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            // Only an exact match on the fixed authorize address is redirected to linkUrl, and
            // only when linkUrl is non-null; that address with an added query string does not
            // match and loads as is. Returning true cancels WebView's own load, since loadUrl has
            // already been called.
            webView.loadUrl(RootActivityImpl.this.linkUrl != null && str.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.linkUrl : str);

            return true;
        }
    }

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
        // TimelineFragment.
        if (cameraFragment != null) {
            cameraFragment = null;
        }

        // For a footer sender, looks at the last element returned by f(), which assumes that list
        // is not empty since the index is size minus one. If that element's tag is not
        // fragment_top, the framework back stack is popped back to the fragment_top entry;
        // otherwise the pending flag is cleared at once.
        if (fragmentTag.equals("FooterFragment")) {
            int idx = fragmentManager.f().size() - 1;
            androidx.e.a.d back = (androidx.e.a.d) fragmentManager.f().get(idx);
            if (back != null) {
                String str = back.getTag();
                if (str != null && (str.equals("fragment_top") == false)) {
                    getFragmentManager().popBackStack("fragment_top", 0);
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

            this.favoriteShop = new RegistrationFragment();
            this.favoriteShop.setLogger(this);
            replaceFragment(this.favoriteShop, "fragment_regist_user");

        } else if (action.equals("move_transfer")) {

            this.listFragment = new TransferFragment();
            this.listFragment.setLogger(this);
            replaceFragment(this.listFragment, "fragment_transfer");
        }
        // Action names are tested before sender tags, so the sender-specific branches further down
        // are reached only when the action matches none of the names in this part of the chain.
        if (action.equals("move_attr")) {
            // 何もしない
        } else if (action.equals("move_home")) {
            // The pending flag is cleared here because this path opens no new fragment; the call
            // that follows works with the fragment_top name.
            clearCallPending();
            getSupportFragmentManager().a("fragment_top", 0);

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
            this.barcodeFragment2 = new GuideFragment();
            this.barcodeFragment2.setArguments(bundle);
            this.barcodeFragment2.setLogger(this);
            replaceFragment(this.barcodeFragment2, "fragment_first_guide");

        } else if (action.equals("move_stamp")) {

            // Priority for move_stamp: link, mail, news list, coupon, stamp screen, and then the
            // menu list only when stampShowsMenu is true. For example, with stampUsesLink and
            // stampUsesMail both true, only the lastStampCode URL is opened.
            if (this.stampUsesLink) {
                String url = this.lastStampCode;
                openMoveUrl(url);

            } else if (this.stampUsesMail) {
                // ACTION_SEND with type message/rfc822 limits the chooser to mail-capable apps,
                // and EXTRA_EMAIL must be a String array. If no app can handle the intent,
                // startActivity throws.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setType("message/rfc822");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{this.stampMailAddress});
                startActivity(intent);

            } else if (this.stampShowsNews) {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsListFragment();
                    this.couponListFragment.setLogger(this);
                }
                replaceFragment(this.couponListFragment, "fragment_news");

            } else if (this.stampShowsCoupon) {
                CouponFragment fragment = new CouponFragment();
                fragment.setLogger(this);
                replaceFragment(fragment, "fragment_coupon");

            } else if (!this.stampShowsMenu) {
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
                this.barcodeFragment = new MemberBarcodeFragment();
                this.barcodeFragment.setLogger(this);
            }

            androidx.e.a.o fragmentTransaction = fragmentManager.a();
            fragmentTransaction.a(
                    R.anim.fragment_slide_up_enter,
                    R.anim.fragment_slide_up_exit,
                    R.anim.fragment_slide_down_enter,
                    R.anim.fragment_slide_down_exit);

            // The tag here is spelled "framment_member_barcode", unlike the other fragment_ tags,
            // so any lookup by tag must use that exact string.
            fragmentTransaction.b(R.id.container, this.barcodeFragment, "framment_member_barcode").a("framment_member_barcode").d();
            fragmentManager.b();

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

            // Priority for move_history: mail, then the lastBarcode URL, then the menu list, then
            // the choice screen, and HistoryFragment when every flag is false.
            if (this.historyUsesMail) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setType("message/rfc822");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{this.historyMailAddress});
                startActivity(intent);

            } else if (this.historyUsesLink) {
                String url = this.lastBarcode;
                openMoveUrl(url);

            } else if (this.historyShowsMenu) {
                NewsFragment fragment5 = new NewsFragment();
                fragment5.setLogger(this);
                // The menu list opened from history uses the sender's own tag instead of a fixed
                // fragment_ tag.
                replaceFragment(fragment5, fragmentTag);

            } else if (this.useChoice) {
                ChoiceFragment fragment6 = new ChoiceFragment();
                fragment6.setLogger(this);

                Bundle bundle2 = new Bundle();
                // CHOICE_ID 2 marks the choice screen reached from history; move_access uses 1.
                bundle2.putInt("CHOICE_ID", 2);
                fragment6.setArguments(bundle2);

                replaceFragment(fragment6, "fragment_choice");

            } else {
                // The history screen is cached, and its logger is set again on each request.
                if (this.cardFragment == null) {
                    this.cardFragment = new HistoryFragment();
                }

                this.cardFragment.setLogger(this);
                replaceFragment(this.cardFragment, "fragment_history");
            }
        } else if (action.equals("move_timeline")) {

            if (this.cameraFragment == null) {
                this.cameraFragment = new TimelineFragment();
                this.cameraFragment.setLogger(this);
            }
            // The payload is cast to Bundle and passed on as the timeline's arguments.
            this.cameraFragment.setArguments((Bundle) data);
            replaceFragment(this.cameraFragment, "fragment_timeline");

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

            // Priority for move_news: the lastAlertTitle URL, then the shared stamp screen, and
            // otherwise the shared news list.
            if (this.newsUsesLink) {
                String url = this.lastAlertTitle;
                openMoveUrl(url);

            } else if (this.newsShowsStamp) {
                if (this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setLogger(this);
                }
                replaceFragment(this.stampFragment, "fragment_stamp");

            } else {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsListFragment();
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

            // A null payload with webShowsStamp set sends the user to the stamp screen. Every
            // other path below expects the payload to be a Bundle, and the external and in-app
            // paths read its MOVE_URL.
            if (this.webShowsStamp && data == null) {
                if (this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setLogger(this);
                }
                replaceFragment(this.stampFragment, "fragment_stamp");

            } else if (useExternalBrowser) {
                // 外部ブラウザで開く
                String url = appendMemberQuery(((Bundle) data).getString("MOVE_URL"));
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
                if (this.activeFragment != null) {
                    closeActiveDialog();
                }

                Bundle bundle2 = (Bundle) data;

                // With callState 8 and no "Drawer" key, the current web screen reloads from the
                // new Bundle. A request carrying "Drawer", or any other callState, pushes a new
                // WebFragment under the tag fragment_web.
                if (this.callState == 8 && !bundle2.containsKey("Drawer")) {
                    this.newsFragment.readArguments(bundle2);

                } else {
                    this.newsFragment = new WebFragment();
                    this.newsFragment.setArguments(bundle2);
                    this.newsFragment.setLogger(this);
                    androidx.e.a.o ft = fragmentManager.a();
                    ft.a(R.anim.fragment_slide_left_enter,
                            R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_right_exit);
                    ft.b(R.id.container, this.newsFragment, "fragment_web").a("fragment_web")
                            .c();
                }
            }

        } else if (action.equals("move_introduce")) {

            // Priority for move_introduce: the intro URL, then the phone confirmation for
            // callNumber, and otherwise the cached IntroduceFragment.
            if (this.hasIntroUrl) {
                String url = this.introUrl;
                openMoveUrl(url);

            } else if (this.introduceUsesCall) {
                // The permission result is stored before the confirmation is shown, so
                // showCallConfirm and anything it calls can read callPermissionDenied.
                this.callPermissionDenied = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
                String str3 = this.callNumber;
                showCallConfirm(str3);

            } else {
                if (this.alertFragment == null) {
                    this.alertFragment = new IntroduceFragment();
                    this.alertFragment.setLogger(this);
                }
                replaceFragment(this.alertFragment, "fragment_introduce");
            }
        } else if (action.equals("move_facebook")) {

            // The Facebook screen is created once and reused.
            if (this.facebookFragment == null) {
                this.facebookFragment = new FacebookFragment();
                this.facebookFragment.setLogger(this);
            }
            replaceFragment(this.facebookFragment, "fragment_facebook");

        } else if (action.equals("move_coupon")) {

            // With couponUsesLink set, couponUrl opens through openMoveUrl instead of the coupon
            // list.
            if (this.couponUsesLink) {
                String url = this.couponUrl;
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
                    fragmentManager.c();
                    couponDetailFragment = new CouponDetailFragment();
                    // The payload is cast to Bundle when the posted task runs, not when logTagged
                    // is called.
                    couponDetailFragment.setArguments((Bundle) data);
                    couponDetailFragment.setLogger(RootActivityImpl.this);

                    androidx.e.a.o ft = fragmentManager.a();
                    ft.a(R.anim.fragment_slide_left_enter,
                            R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_right_exit);
                    ft.b(R.id.container, couponDetailFragment, "fragment_coupon_detail").a("fragment_coupon_detail").c();
                }
            });

        } else if (action.equals("move_shop")) {

            // The caller's Bundle is changed in place: TYPE_SEARCH is set to "search_list", and
            // the caller sees that key because the same object becomes the list's arguments.
            Bundle bundle3 = (Bundle) data;
            String str4 = "search_list";

            ShopListFragment fragment10 = new ShopListFragment();
            bundle3.putString("TYPE_SEARCH", str4);
            fragment10.setArguments(bundle3);
            fragment10.setLogger(this);
            bundle3.getInt("CATEGORY_ID");

            replaceFragment(fragment10, "fragment_shop");

        } else if (action.equals("move_access")) {

            // With useChoice set, a ChoiceFragment with CHOICE_ID 1 is shown instead of the access
            // screen.
            if (this.useChoice) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                choiceFragment.setLogger(this);

                Bundle bundle4 = new Bundle();
                bundle4.putInt("CHOICE_ID", 1);
                choiceFragment.setArguments(bundle4);

                androidx.e.a.o ft = fragmentManager.a();
                ft.a(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                // This transaction is given no fragment tag, and the second call receives the
                // sender's fragmentTag instead of a fixed fragment_ name.
                ft.a(R.id.container, choiceFragment).a(fragmentTag).c();

            } else {
                // INFO_ID -1 is passed whenever access is opened without a specific shop; the shop
                // and branch routes pass the caller's Bundle instead.
                Bundle bundle4 = new Bundle();
                bundle4.putInt("INFO_ID", -1);

                AccessFragment fragment11 = new AccessFragment();
                fragment11.setArguments(bundle4);
                fragment11.setLogger(this);

                androidx.e.a.o ft = fragmentManager.a();
                ft.a(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                ft.b(R.id.container, fragment11, "fragment_access").a("fragment_access").c();
            }

        } else if (action.equals("move_search_shop")) {
            // Both choices are shown under the same tag, fragment_main_search_shop.
            if (this.useMainSearch) {

                MainSearchShopFragment fragment12 = new MainSearchShopFragment();
                fragment12.setLogger(this);

                androidx.e.a.o ft = fragmentManager.a();
                ft.a(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);

                replaceFragment(fragment12, "fragment_main_search_shop");

            } else {
                CategoryFragment fragment13 = new CategoryFragment();
                fragment13.setLogger(this);

                androidx.e.a.o ft = fragmentManager.a();
                ft.a(R.anim.fragment_slide_left_enter,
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

            androidx.e.a.o ft = fragmentManager.a();
            ft.a(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            ft.b(R.id.container, fragment16, "fragment_access_branch").a("fragment_access_branch").c();

        } else if (action.equals("move_branch")) {

            // Same fragment type as move_access_branch, but under the tag fragment_branch.
            AccessFragment fragment18 = new AccessFragment();
            fragment18.setArguments((Bundle) data);
            fragment18.setLogger(this);

            androidx.e.a.o fTransaction = fragmentManager.a();
            fTransaction.a(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.b(R.id.container, fragment18, "fragment_branch").a("fragment_branch")
                    .c();

        } else if (action.equals("move_menu_category")) {

            // With menuUsesWeb set, the menu category opens lastUserCode as MOVE_URL in a new
            // WebFragment; otherwise the menu list opens under the sender's tag.
            if (this.menuUsesWeb) {
                Bundle bundle7 = new Bundle();
                bundle7.putString("MOVE_URL", this.lastUserCode);

                WebFragment fragment19 = new WebFragment();
                fragment19.setArguments(bundle7);
                fragment19.setLogger(this);

                androidx.e.a.o fTransaction = fragmentManager.a();
                fTransaction.a(
                        R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                fTransaction.b(R.id.container, fragment19, "fragment_web").a("fragment_web").c();

            } else {
                NewsFragment fragment20 = new NewsFragment();
                fragment20.setLogger(this);

                androidx.e.a.o fTransaction = fragmentManager.a();
                fTransaction.a(
                        R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                fTransaction.a(R.id.container, fragment20).a(fragmentTag)
                        .c();
            }
        } else if (action.equals("move_menu_detail")) {
            // Each menu detail request builds a new NewsFragment2 with the caller's Bundle.
            NewsFragment2 fragment21 = new NewsFragment2();
            fragment21.setArguments((Bundle) data);
            fragment21.setLogger(this);

            androidx.e.a.o fTransaction = fragmentManager.a();
            fTransaction.a(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.b(R.id.container, fragment21, "fragment_menu_detail").a("fragment_menu_detail").c();

        } else if (action.equals("move_menu")) {
            // MenuFragment receives the payload Bundle as its arguments.
            MenuFragment fragment22 = new MenuFragment();
            fragment22.setArguments((Bundle) data);
            fragment22.setLogger(this);

            androidx.e.a.o fTransaction = fragmentManager.a();
            fTransaction.a(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.b(R.id.container, fragment22, "fragment_menu").a("fragment_menu").c();

        } else if (action.equals("move_setting")) {

            // Replaces the stored drawerFragment with a new instance each time.
            this.drawerFragment = new SettingFragment();
            this.drawerFragment.setLogger(this);

            androidx.e.a.o ft = fragmentManager.a();
            ft.a(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            androidx.e.a.o fTransaction = ft.b(R.id.container, this.drawerFragment, "fragment_setting");
            fTransaction.a("fragment_setting").c();

        } else if (action.equals("move_settingtrans")) {
            // SettingTransFragment is shown under the tag fragment_changetrans, the same tag used
            // by move_changetrans below.
            SettingTransFragment fragment17 = new SettingTransFragment();
            fragment17.setLogger(this);
            replaceFragment(fragment17, "fragment_changetrans");

        } else if (action.equals("move_changetrans")) {
            this.changeTransFragment = new ChangeTransFragment();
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

            androidx.e.a.o fTransaction = fragmentManager.a();
            fTransaction.a(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.b(R.id.container, fragment25, "fragment_setting_table").a("fragment_setting_table").c();

        } else if (action.equals("move_timeline_howto")) {

            // The how-to content opens in SettingDetailFragment here, while the settings screen's
            // move_howto opens SettingTableFragment with the same id.
            Bundle bundle = new Bundle();
            bundle.putInt("SETTING_ID", 1);

            SettingDetailFragment fragment24 = new SettingDetailFragment();
            fragment24.setArguments(bundle);
            fragment24.setLogger(this);

            androidx.e.a.o fTransaction = fragmentManager.a();
            fTransaction.a(
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fTransaction.b(R.id.container, fragment24, "fragment_setting_detail").a("fragment_setting_detail").d();

        } else if (fragmentTag.equals("Drawer")) {
            // ドロワーからの遷移
            if (action.equals("move_home")) {
                // Drawer routes build their own transactions on getSupportFragmentManager, and
                // most of them use the same fragment_ name for the tag and for the second call.
                clearCallPending();
                getSupportFragmentManager().a("fragment_top", 0);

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
                getSupportFragmentManager().a().b(R.id.container, this.memberFragment, "fragment_member")
                        .a("fragment_member").c();

            } else if (action.equals("move_member_card")) {
                if (this.memberCardViewFragment == null) {
                    this.memberCardViewFragment = new MemberCardFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("MEMBER_ID", 1);
                this.memberCardViewFragment.setArguments(bundle);
                this.memberCardViewFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.memberCardViewFragment, "fragment_member_card")
                        .a("fragment_member_card").c();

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
                getSupportFragmentManager().a().b(R.id.container, this.stampFragment, "fragment_stamp")
                        .a("fragment_stamp").c();

            } else if (action.equals("move_history")) {
                if (this.cardFragment == null) {
                    this.cardFragment = new HistoryFragment();
                }
                this.cardFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.cardFragment, "fragment_history")
                        .a("fragment_history").c();

            } else if (action.equals("move_news")) {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsListFragment();
                    this.couponListFragment.setLogger(this);
                }
                getSupportFragmentManager().a().b(R.id.container, this.couponListFragment, "fragment_news")
                        .a("fragment_news").c();

            } else if (action.equals("move_introduce")) {
                this.alertFragment = new IntroduceFragment();
                this.alertFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.alertFragment, "fragment_introduce")
                        .a("fragment_introduce").c();

            } else if (action.equals("move_homepage")) {
                WebFragment webFragment = new WebFragment();
                webFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, webFragment, "fragment_web")
                        .a("fragment_web").c();

            } else if (action.equals("move_coupon")) {
                CouponFragment couponFragment = new CouponFragment();
                couponFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, couponFragment, "fragment_coupon")
                        .a("fragment_coupon").c();

            } else if (action.equals("move_access")) {
                Bundle bundle = new Bundle();
                bundle.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                accessFragment.setArguments(bundle);
                accessFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, accessFragment, "fragment_access")
                        .a("fragment_access").c();

            } else if (action.equals("move_menu_category")) {
                // The drawer menu list is given no tag, and the second call receives the sender
                // tag "Drawer".
                NewsFragment menuCategoryFragment = new NewsFragment();
                menuCategoryFragment.setLogger(this);
                getSupportFragmentManager().a().a(R.id.container, menuCategoryFragment).a(fragmentTag).c();

            } else if (action.equals("move_setting")) {
                this.drawerFragment = new SettingFragment();
                this.drawerFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.drawerFragment, "fragment_setting")
                        .a("fragment_setting").c();

            } else if (action.equals("move_timeline")) {
                this.cameraFragment = new TimelineFragment();
                this.cameraFragment.setArguments((Bundle) data);
                this.cameraFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.cameraFragment, "fragment_timeline")
                        .a("fragment_timeline").c();
            }

        } else if (fragmentTag.equals("FooterFragment")) {
            // Repeats the check made at the top of the method; here getTag is called on the last
            // element without a null check, before the requested screen opens.
            int size = fragmentManager.f().size();
            androidx.e.a.d last = (androidx.e.a.d) fragmentManager.f().get(size - 1);
            if (last != null) {
                if (!last.getTag().equals("fragment_top")) {
                    getSupportFragmentManager().a("fragment_top", 0);
                } else {
                    clearCallPending();
                }
            }

            // Footer senders can open only these four destinations; any other action just runs the
            // check above.
            if (action.equals("move_coupon")) {
                CouponFragment couponFragment = new CouponFragment();
                couponFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, couponFragment, "fragment_coupon")
                        .a("fragment_coupon").c();

            } else if (action.equals("move_access")) {
                Bundle bundle = new Bundle();
                bundle.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                accessFragment.setArguments(bundle);
                accessFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, accessFragment, "fragment_access")
                        .a("fragment_access").c();

            } else if (action.equals("move_menu_category")) {
                NewsFragment menuCategoryFragment = new NewsFragment();
                menuCategoryFragment.setLogger(this);
                getSupportFragmentManager().a().a(R.id.container, menuCategoryFragment).a(fragmentTag).c();

            } else if (action.equals("move_setting")) {
                this.drawerFragment = new SettingFragment();
                this.drawerFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.drawerFragment, "fragment_setting")
                        .a("fragment_setting").c();
            }

        } else if (fragmentTag.equals("TopFragment")) {
            // Top-screen senders can open the stamp, history, news, homepage and introduce
            // screens, reusing the cached instances where they exist.
            if (action.equals("move_stamp")) {
                this.stampFragment = new StampFragment();
                this.stampFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.stampFragment, "fragment_stamp")
                        .a("fragment_stamp").c();

            } else if (action.equals("move_history")) {
                if (this.cardFragment == null) {
                    this.cardFragment = new HistoryFragment();
                }
                this.cardFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.cardFragment, "fragment_history")
                        .a("fragment_history").c();

            } else if (action.equals("move_news")) {
                if (this.couponListFragment == null) {
                    this.couponListFragment = new NewsListFragment();
                    this.couponListFragment.setLogger(this);
                }
                getSupportFragmentManager().a().b(R.id.container, this.couponListFragment, "fragment_news")
                        .a("fragment_news").c();

            } else if (action.equals("move_homepage")) {
                WebFragment webFragment = new WebFragment();
                webFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, webFragment, "fragment_web")
                        .a("fragment_web").c();

            } else if (action.equals("move_introduce")) {
                if (this.alertFragment == null) {
                    this.alertFragment = new IntroduceFragment();
                    this.alertFragment.setLogger(this);
                }
                getSupportFragmentManager().a().b(R.id.container, this.alertFragment, "fragment_introduce")
                        .a("fragment_introduce").c();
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
                    getSupportFragmentManager().a().b(R.id.container, fragment28, "fragment_coupon")
                            .a("fragment_coupon").c();

                } else if (text.equals("ニュース一覧表")) {
                    // Shares the cached news list with the other routes, creating it only if no
                    // route has done so yet.
                    if (this.couponListFragment == null) {
                        this.couponListFragment = new NewsListFragment();
                        this.couponListFragment.setLogger(this);
                    }
                    getSupportFragmentManager().a().b(R.id.container, this.couponListFragment, "fragment_news")
                            .a("fragment_news").c();

                } else if (text.equals("メニュー一覧表")) {
                    NewsFragment fragment29 = new NewsFragment();
                    fragment29.setLogger(this);
                    getSupportFragmentManager().a().b(R.id.container, fragment29, "fragment_menu")
                            .a("fragment_menu").c();

                } else if (text.equals("お友達に紹介の最初の画面")) {
                    if (this.alertFragment == null) {
                        this.alertFragment = new IntroduceFragment();
                        this.alertFragment.setLogger(this);
                    }
                    getSupportFragmentManager().a().b(R.id.container, this.alertFragment, "fragment_introduce")
                            .a("fragment_introduce").c();

                } else if (text.equals("来店履歴の最初の画面")) {
                    if (this.cardFragment == null) {
                        this.cardFragment = new HistoryFragment();
                        this.cardFragment.setLogger(this);
                    }
                    getSupportFragmentManager().a().b(R.id.container, this.cardFragment, "fragment_history")
                            .a("fragment_history").c();

                } else if (url != null && !url.equals("") && useExternalBrowser) {
                    // The pending flag is cleared first, since this branch either leaves the app
                    // or shows a dialog.
                    callPending = false;

                    if (url.startsWith("http")) {
                        this.externalOpened = true;
                        Uri uri2 = Uri.parse(appendMemberQuery(url));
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

                    androidx.e.a.o fTransaction = getSupportFragmentManager().a();
                    fTransaction.b(R.id.container, webFragment, "fragment_web").a("fragment_web").c();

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
                getSupportFragmentManager().a().b(R.id.container, reserveFragment, "fragment_reserve")
                        .a("fragment_reserve").c();

            } else if (action.equals("move_timeline_detail")) {
                TimelineDetailFragment timelineDetailFragment = new TimelineDetailFragment();
                timelineDetailFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, timelineDetailFragment, "fragment_timeline_detail")
                        .a("fragment_timeline_detail").c();

            } else if (action.equals("move_timeline")) {
                this.cameraFragment = new TimelineFragment();
                this.cameraFragment.setArguments((Bundle) data);
                this.cameraFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.cameraFragment, "fragment_timeline")
                        .a("fragment_timeline").c();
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
                androidx.e.a.o fTransaction = getSupportFragmentManager().a();
                fTransaction.b(R.id.container, settingDetailFragment, "fragment_setting_detail")
                        .a("fragment_setting_detail").d();

            } else if (action.equals("move_timeline_editor")) {
                this.cameraFragment = new TimelineFragment();
                this.cameraFragment.setArguments((Bundle) data);
                this.cameraFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.cameraFragment, "fragment_timeline")
                        .a("fragment_timeline").c();
            }

        } else if (fragmentTag.equals("NewsFragment")) {
            // Each sender below handles one action, opening a new detail screen with the payload
            // Bundle.
            if (action.equals("move_news_detail")) {
                this.newsDetailFragment = new NewsDetailFragment();
                this.newsDetailFragment.setArguments((Bundle) data);
                this.newsDetailFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.newsDetailFragment, "fragment_news_detail")
                        .a("fragment_news_detail").c();
            }

        } else if (fragmentTag.equals("MenuFragment")) {
            if (action.equals("move_menu_detail")) {
                NewsFragment2 menuDetailFragment = new NewsFragment2();
                menuDetailFragment.setArguments((Bundle) data);
                menuDetailFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, menuDetailFragment, "fragment_menu_detail")
                        .a("fragment_menu_detail").c();
            }

        } else if (fragmentTag.equals("CouponFragment")) {
            if (action.equals("move_coupon_detail")) {
                this.couponDetailFragment = new CouponDetailFragment();
                this.couponDetailFragment.setArguments((Bundle) data);
                this.couponDetailFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.couponDetailFragment, "fragment_coupon_detail")
                        .a("fragment_coupon_detail").c();
            }

        } else if (fragmentTag.equals("AccessFragment")) {
            if (action.equals("move_branch")) {
                AccessFragment branchFragment = new AccessFragment();
                branchFragment.setArguments((Bundle) data);
                branchFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, branchFragment, "fragment_branch")
                        .a("fragment_branch").c();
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
                getSupportFragmentManager().a().b(R.id.container, settingTableFragment, "fragment_setting_table")
                        .a("fragment_setting_table").c();

            } else if (action.equals("move_guide")) {
                // GUIDE_ID 1 marks the guide opened from settings, unlike the first-run guide's 0.
                Bundle bundle9 = new Bundle();
                bundle9.putInt("GUIDE_ID", 1);

                GuideFragment fragment26 = new GuideFragment();
                fragment26.setArguments(bundle9);
                fragment26.setLogger(this);

                getSupportFragmentManager().a().b(R.id.container, fragment26, "fragment_guide")
                        .a("fragment_guide").c();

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
                // The nested call is handled by the move_web action branch, so useExternalBrowser,
                // webShowsStamp and callState decide how the page opens.
                logTagged(fragmentTag, "move_web", bundle10);

            } else if (action.equals("move_license")) {
                // The license screen also receives GUIDE_ID 1.
                Bundle bundle12 = new Bundle();
                bundle12.putInt("GUIDE_ID", 1);

                LicenseFragment fragment27 = new LicenseFragment();
                fragment27.setArguments(bundle12);
                fragment27.setLogger(this);

                getSupportFragmentManager().a().b(R.id.container, fragment27, "fragment_license")
                        .a("fragment_license").c();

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
                String appVersion = "\n\r" + resources.getString(R.string.version_app) + getDeviceId();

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
                getSupportFragmentManager().a().b(R.id.container, settingDetailFragment, "fragment_setting_detail")
                        .a("fragment_setting_detail").c();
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
                getSupportFragmentManager().a().b(R.id.container, this.memberFragment, "fragment_member")
                        .a("fragment_member").c();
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
                getSupportFragmentManager().a().b(R.id.container, this.memberCardViewFragment, "fragment_member_card")
                        .a("fragment_member_card").c();

            } else if (action.equals("move_timeline")) {
                this.cameraFragment = new TimelineFragment();
                this.cameraFragment.setArguments((Bundle) data);
                this.cameraFragment.setLogger(this);
                getSupportFragmentManager().a().b(R.id.container, this.cameraFragment, "fragment_timeline")
                        .a("fragment_timeline").c();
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
        // Hiding is skipped while isLoading2 is true. For example, show, then hide with isLoading2
        // true, leaves the dialog up, and a later hide with it false dismisses the dialog and
        // clears the reference so the next show builds a new one.
        if (!isLoading2 && this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Returns the stored density field as is.
     */
    public float getDensity() {
        return this.density;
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
}
