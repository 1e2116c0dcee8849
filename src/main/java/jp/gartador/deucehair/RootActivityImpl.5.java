/*
 * Runs the app's server conversations as a chain of steps keyed by strings. dispatchRequest
 * matches the key of a finished step and sends the next request through networkClient, with itself
 * as listener. The last argument of each send names the key whose branch handles that reply, so
 * startup, first registration, account transfer, invites, stamps, coupons, timeline posts and
 * settings each form a path of branches. Branches share the static user, settings, stamp, news and
 * coupon holders, the isLoading2 flag and progress indicator, and preferences stored under the
 * app's prefix key joined to its app id. Two nested WebView clients show a spinner while a page
 * loads, then pass the text of the page's first code element back through a JavaScript alert.
 */
package jp.gartador.deucehair;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.e.a.e;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.common.bitmapcache.BitmapFileStore;
import jp.gartador.deucehair.common.dialog.TimelineImageSaver;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.RankUpData;
import jp.gartador.deucehair.data.ShopNews;
import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.data.SyncData;
import jp.gartador.deucehair.data.TimelineData;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.CouponDetailFragment;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.NavigationFragment;
import jp.gartador.deucehair.fragment.NewsDetailFragment;
import jp.gartador.deucehair.fragment.SettingFragment;
import jp.gartador.deucehair.fragment.TimelineEditFragment;
import jp.gartador.deucehair.fragment.registration.RegistrationFragment;
import jp.gartador.deucehair.fragment.registration.RegistrationTopFragment;
import jp.gartador.deucehair.fragment.scan.QRCodeStampResult;
import jp.gartador.deucehair.fragment.transfer.SettingTransferFragment;
import jp.gartador.deucehair.fragment.transfer2.TransferFragment;
import jp.gartador.deucehair.network.loader.NetworkClient;
import jp.gartador.deucehair.prefs.ServerClock;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the beacon, logging, dialog and network response listener interfaces, and passes
 * itself as the listener on every sendRequest call in dispatchRequest.
 */
public class RootActivityImpl extends e
        implements BeaconManager.BeaconListener,
        LoggingFragment.Logger,
        IbeaconDialogFragment.DialogCallback,
        NetworkClient.ResponseListener
{
    /**
     * Static, so the user record is shared by every instance and every branch. Most request
     * parameters are built from its user id, and at APP_INFO_REQUEST an empty id is treated as no
     * registered user.
     */
    public static UserSession memberInfo;
    /**
     * Static timeline holder; REGIST_TIMELINE_ADD_REQUEST reads its items to decide whether the
     * first-install timeline entry still has to be posted.
     */
    public static TimelineData appState;
    public static int timeoutMillis = 30000;
    public static boolean isDebug = false;
    /**
     * Static settings whose flags choose between branches: favorite shops, beacons, introduction
     * guide, introduce coupons, rank-up stamps, user attributes and beacon stamp quantities.
     */
    public static AppConfig2 appSettings = new AppConfig2();
    /**
     * Static stamp holder. getAuthorCount decides whether the install stamp is added and supplies
     * UNREAD_STAMP_ADDNUM; getCellCount supplies the quantity when a completed card is exchanged
     * for a coupon.
     */
    public static StampCard cacheManager = new StampCard();
    /**
     * Static news holder, handed to memberInfo.applyCouponList near the end of first registration.
     */
    public static ShopNews bootInfo = new ShopNews();
    /**
     * Static holder whose rank-up result and stamp rank feed showStampAnimation after a
     * completed-card coupon is issued.
     */
    public static RankUpData couponData = new RankUpData();
    /**
     * Registration form. It supplies the attribute parameters appended to user updates and a queue
     * of favorite shop ids that the favorite loops poll one per request.
     */
    public RegistrationFragment favoriteShop;
    public SettingFragment drawerFragment;
    public NavigationFragment navigationFragment;
    public NetworkClient networkClient;
    private Resources resources;
    private androidx.e.a.i fragmentManager;
    private RegistrationTopFragment inviteController;
    private TransferFragment listFragment;
    private SettingTransferFragment changeTransFragment;
    private TimelineEditFragment cameraFragment;
    private NewsDetailFragment newsDetailFragment;
    private CouponDetailFragment couponDetailFragment;
    public TimelineImageSaver dataStore;
    public BitmapFileStore commonClient;
    DrawerLayout drawerLayout;
    /**
     * Only its first two entries are read here: when the app id equals either one, the member card
     * number is sent as card_number instead of membership_number.
     */
    public final String[] permissionList;
    /**
     * Read in REGIST_DEVICE_REQUEST, so it must be non-null there; when it already equals
     * INSTALL_END, that branch stops after hiding the progress indicator.
     */
    private String installTag;
    int counter;
    public final int cameraRequestCode;
    public final int callRequestCode;
    public final int contactsRequestCode;
    /**
     * Raised when a chain that blocks the screen starts, and cleared at the chain's end or from
     * its error dialogs. It always changes together with a setProgressVisible call.
     */
    public boolean isLoading2;
    public float screenWidth;
    public float scaleFactor;
    /**
     * While true, each registration step shows a long toast carrying a fixed code.
     */
    public boolean isPaused;
    public boolean hasFragmentRoute;
    public boolean hasMemberCard;
    public boolean hasMailAddress;
    public boolean hasChoice;
    public boolean hasNewsLink;
    public boolean hasStamp;
    public boolean couponUsed;
    public boolean hasCouponUrl;
    public boolean isSearchEnabled;
    public boolean hasIntroUrl;
    public boolean firstLaunch;
    public int callState;
    /**
     * Retry counter for the first-news registration step; raised on each failure up to 5 and reset
     * to 0 on success.
     */
    private int installStep;
    private boolean isAnimationCancelled;
    /**
     * One-shot flag. A completed-card coupon plays the rank-up animation only when this is set and
     * rank-up stamps are on, and the branch clears it before the animation, so it plays once per
     * setting.
     */
    private boolean couponPending;
    /**
     * Cleared when a QR code stamp attempt fails, just before the error alert.
     */
    private boolean beaconBusy;
    public boolean isFinishing;

    // Handles a finished step of the request chain and starts the next one.
    public void dispatchRequest(final String requestKey, final String params, final Object data) {
        // Every exception a branch throws, parse and number-format errors included, is caught at
        // the end and only printed. A failing step therefore ends its chain without sending the
        // next request, and leaves the progress indicator and isLoading2 as they were.
        try {
            // Every branch compares with equals on key, so a null requestKey throws at the first
            // test and is printed by the final catch.
            final String key = requestKey;
            // Startup chain: base theme, then app info, then (for a known user) user fetch, badge
            // reset, transfer code, stamps, timeline, reservations, coupons, optional favorites,
            // news and version. It ends with the menu and optional beacon data before
            // continueStartup.
            if (key.equals("BASE_THEMA_REQUEST_START")) {
                this.isLoading2 = true;
                this.setProgressVisible(true);
                this.networkClient.sendRequest("BASE_REQUEST", this, null, "BASE_THEMA_REQUEST");
            }
            else if (key.equals("BASE_THEMA_REQUEST")) {
                this.networkClient.sendRequest("APPS_REQUEST", this, null, "APP_INFO_REQUEST");
            }
            else if (key.equals("APP_INFO_REQUEST")) {
                // An empty user id means no registration yet, so the user-specific steps are
                // skipped and the chain jumps to the menu. isLoading2 is dropped here because the
                // menu and beacon steps run without it.
                if (RootActivityImpl.memberInfo.getUserId().equals("")) {
                    this.isLoading2 = false;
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
                syncData6.parseResponse(params);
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
                this.isLoading2 = false;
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
                this.isLoading2 = true;
                this.setProgressVisible(true);
                // Account transfer: params carry the check query built by the caller. The reply is
                // parsed with parse(params, true), not parseResponse.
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
                    final String string11 = ((SpannableStringBuilder) this.listFragment.getHolderBox().getEditBox().getText()).toString();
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
                            RootActivityImpl.this.isLoading2 = false;
                            RootActivityImpl.this.setProgressVisible(false);
                            RootActivityImpl.this.listFragment.enableButton();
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
                this.isLoading2 = true;
                this.setProgressVisible(true);
                // Attribute registration appends the form's parameters to the user update. Without
                // favorites, the reply refreshes the user into startup, writes INSTALL_END, then
                // moves to the first guide or to home and starts beacon checks.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + this.favoriteShop.buildRegistParams(), "ATTR_REGIST_INFO_REQUEST");
            }
            else if (key.equals("ATTR_REGIST_INFO_REQUEST")) {
                final String s5 = "id=" + RootActivityImpl.memberInfo.getUserId();
                if (!RootActivityImpl.appSettings.isFavoriteShop()) {
                    this.networkClient.sendRequest("USER_REQUEST", this, s5, "APP_INFO_REQUEST");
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
                    this.networkClient.sendRequest("FAVORITE_REQUEST", this, s5, "USER_FAVORITE_REGIST_REQUEST");
                }
            }
            else if (key.equals("USER_FAVORITE_REGIST_REQUEST")) {
                // Favorite shops are registered one per request; each reply returns to this
                // branch, which polls the next id until none remain. The user is then refreshed
                // and the app moves on, unless the form requires login, in which case the chain
                // stops here.
                if (!this.favoriteShop.hasFavoriteIds()) {
                    if (this.favoriteShop.isLoginRequired()) {
                        return;
                    }
                    final String s6 = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                    this.networkClient.sendRequest("USER_REQUEST", this, s6, "APP_INFO_REQUEST");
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
                    final String pollFavoriteId = this.favoriteShop.pollFavoriteId();
                    // A null or empty polled id is skipped by handing this same key to trackEvent
                    // instead of sending a registration.
                    if (pollFavoriteId == null || pollFavoriteId.length() == 0) {
                        this.trackEvent("USER_FAVORITE_REGIST_REQUEST", null);
                    }
                    else {
                        this.networkClient.sendRequest("FAVORITE_REGIST_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&shops_id=" + this.favoriteShop.pollFavoriteId(), "USER_FAVORITE_REGIST_REQUEST");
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
                syncData8.parseResponse(params);
                // No match counts a failure in INVITE_FAILE, which reads as 1 when absent, so the
                // first miss stores 2. It then shows a non-cancelable dialog whose button
                // re-enables the invite screen's buttons.
                if (syncData8.getValuesById().size() == 0) {
                    final SharedPreferences sharedPreferences3 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0);
                    final int int1 = sharedPreferences3.getInt("INVITE_FAILE", 1);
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
                            RootActivityImpl.this.inviteController.enableButtons();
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
                syncData9.parseResponse(params);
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
                            RootActivityImpl.this.inviteController.enableButtons();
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
                this.isLoading2 = true;
                this.setProgressVisible(true);
                if (this.isPaused) {
                    Toast.makeText(this, "10001", 1).show();
                }
                this.networkClient.sendRequest("USER_REGIST", this, null, "USER_REGIST_REQUEST");
            }
            else if (key.equals("USER_REGIST_REQUEST")) {
                this.saveInstallTag("USER_REGIST");
                if (this.isPaused) {
                    Toast.makeText(this, "10002", 1).show();
                }
                RootActivityImpl.memberInfo.refreshTransferCode();
                // Same collision loop as RETRY_TRANSFER_INFO_REQUEST, except that the final update
                // here also switches push messages on.
                this.networkClient.sendRequest("USER_CHECK_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId() + "&name=TRANSFER_CODE&value=" + RootActivityImpl.memberInfo.getTransferCode(), "CHECK_INFO_REQUEST");
            }
            else if (key.equals("CHECK_INFO_REQUEST")) {
                final SyncData syncData10 = new SyncData();
                syncData10.parseResponse(params);
                if (this.isPaused) {
                    Toast.makeText(this, "10003", 1).show();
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
                if (this.isPaused) {
                    Toast.makeText(this, "10004", 1).show();
                }
                final String s7 = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                // Loads the stamp card before the install stamp decision, which reads the author
                // count that this load provides.
                this.networkClient.sendRequest("STAMP_REQUEST", this, s7, "STAMP_INSTALL_ADD_REQUEST_START");
            }
            else if (key.equals("STAMP_INSTALL_ADD_REQUEST_START")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10005", 1).show();
                }
                // The install stamp is added only when the stamp holder reports an author count of
                // 0; otherwise the step is skipped through trackEvent.
                if (RootActivityImpl.cacheManager.getAuthorCount() == 0) {
                    this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=install", "STAMP_INSTALL_REQUEST");
                }
                else {
                    this.trackEvent("STAMP_INSTALL_REQUEST", null);
                }
            }
            else if (key.equals("STAMP_INSTALL_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10006", 1).show();
                }
                final String string12 = this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).getString("INVITE_TAG", "");
                // With stamps already present, the introduce stamps are skipped. Otherwise they
                // are given only when introduce coupons are off and INVITE_TAG has exactly seven
                // characters. For example, tag 1234567 gives this user an introduce stamp and then
                // the inviter one; an empty or six-character tag goes straight on.
                if (RootActivityImpl.cacheManager.getAuthorCount() != 0) {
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
                if (this.isPaused) {
                    Toast.makeText(this, "10007", 1).show();
                }
                this.saveInstallTag("STAMP_FOURTH");
                // The second introduce stamp goes to the inviting user, whose id is the stored
                // INVITE_TAG.
                this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, "users_id=" + this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).getString("INVITE_TAG", "") + "&author=introduce", "STAMP_INVITE_USER_REQUEST");
            }
            else if (key.equals("STAMP_INVITE_USER_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10008", 1).show();
                }
                final String s9 = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                // All stamp paths meet here to reload the card before the coupon decisions.
                this.networkClient.sendRequest("STAMP_REQUEST", this, s9, "REGIST_STAMP_INFO_REQUSET");
            }
            else if (key.equals("REGIST_STAMP_INFO_REQUSET")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10009", 1).show();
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
                if (this.isPaused) {
                    Toast.makeText(this, "10007", 1).show();
                }
                this.saveInstallTag("COUPON_THIRD");
                // The second introduce coupon goes to the inviter id held in INVITE_TAG.
                this.networkClient.sendRequest("COUPON_ADD_REQUEST", this, "users_id=" + this.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0).getString("INVITE_TAG", "") + "&author=introduce", "COUPON_INVITE_USER_REQUEST");
            }
            else if (key.equals("COUPON_INVITE_USER_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10008", 1).show();
                }
                final String s10 = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                this.networkClient.sendRequest("COUPON_REQUEST", this, s10, "REGIST_COUPON_INFO_REQUSET");
                final long timeMillis2 = new Date().getTime();
                ServerClock.getInstance(this).setTimeApp(timeMillis2);
            }
            else if (key.equals("REGIST_COUPON_INFO_REQUSET")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10009", 1).show();
                }
                this.trackEvent("REGIST_TIMELINE_ADD_REQUEST", null);
            }
            else if (key.equals("REGIST_TIMELINE_ADD_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10010", 1).show();
                }
                // A timeline that already has items skips the install entry. Otherwise INVITE_TAG
                // is removed and a dated entry with the install_mes text is posted. Calendar
                // months count from 0, hence the +1: on 5 March the query carries month=3 and
                // date=5.
                if (RootActivityImpl.appState.getItems() != null && RootActivityImpl.appState.getItems().size() != 0) {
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
                if (this.isPaused) {
                    Toast.makeText(this, "10011", 1).show();
                }
                this.networkClient.sendRequest("TIMELINE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_TIMELINE_INFO_REQUEST");
            }
            else if (key.equals("REGIST_TIMELINE_INFO_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10012", 1).show();
                }
                this.getResources();
                this.networkClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + AppConfig.getInstance().getPalletAppId(), "REGIST_NEWS_INFO_REQUEST");
            }
            else if (key.equals("REGIST_NEWS_INFO_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10013", 1).show();
                }
                // Sends UNREAD_NEWS_LIST as a single space and the current unread-news add count,
                // with the form's attribute parameters appended.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&UNREAD_NEWS_LIST= &UNREAD_NEWS_ADDNUM=" + String.valueOf(RootActivityImpl.memberInfo.getUnreadNewsAddNum()) + this.favoriteShop.buildRegistParams(), "UPDATE_UNREAD_INFO_REGIST");
            }
            else if (key.equals("UPDATE_UNREAD_INFO_REGIST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10014", 1).show();
                }
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UPDATE_UNREAD_INFO_REGIST_END");
            }
            else if (key.equals("UPDATE_UNREAD_INFO_REGIST_END")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10015", 1).show();
                }
                this.refreshDrawer();
                // Favorite registration runs only when favorite shops are enabled; otherwise the
                // chain jumps to REGIST_FAVORITE_REQUEST_END.
                this.trackEvent(RootActivityImpl.appSettings.isFavoriteShop() ? "REGIST_FAVORITE_REQUEST" : "REGIST_FAVORITE_REQUEST_END", null);
            }
            else if (key.equals("REGIST_FAVORITE_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10016", 1).show();
                }
                // Same one-id-per-request loop as USER_FAVORITE_REGIST_REQUEST, returning here
                // after each registration. A form that requires login stops the chain.
                if (this.favoriteShop.hasFavoriteIds()) {
                    this.networkClient.sendRequest("FAVORITE_REGIST_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&shops_id=" + this.favoriteShop.pollFavoriteId(), "REGIST_FAVORITE_REQUEST");
                } else {
                    if (this.favoriteShop.isLoginRequired()) {
                        return;
                    }
                    this.networkClient.sendRequest("FAVORITE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_FAVORITE_REQUEST_END");
                }
            }
            else if (key.equals("REGIST_FAVORITE_REQUEST_END")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10017", 1).show();
                }
                this.saveInstallTag("FIRST_NEWS");
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "REGIST_FIRST_NEWS_REQUEST");
            }
            else if (key.equals("REGIST_FIRST_NEWS_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10018", 1).show();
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
                if (this.isPaused) {
                    Toast.makeText(this, "10019", 1).show();
                }
                SyncData syncData11;
                (syncData11 = new SyncData()).parseResponse(params);
                if (!syncData11.getResult().equals("ok")) {
                    // Failures retry the previous step through trackEvent. Counting from 0, the
                    // first five failures raise installStep to 1 through 5 and retry. The sixth
                    // finds 5, shows the registration error and ends the chain with progress
                    // hidden.
                    if (this.installStep >= 5) {
                        this.showAlert(this.resources.getString(R.string.dialog_error_title), this.resources.getString(R.string.dialog_regist_error), this.resources.getString(R.string.dialog_button_close));
                        this.isLoading2 = false;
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
                if (this.isPaused) {
                    Toast.makeText(this, "10020", 1).show();
                }
                // Applies bootInfo to memberInfo's coupon list and refreshes the drawer before
                // recording first boot on the server.
                RootActivityImpl.memberInfo.applyCouponList(RootActivityImpl.bootInfo);
                this.saveInstallTag("FIRST_BOOT_REGIST");
                this.refreshDrawer();
                this.networkClient.sendRequest("FIRSTBOOT_REGIST", this, null, "FIRSTBOOT_REGIST_REQUEST");
            }
            else if (key.equals("FIRSTBOOT_REGIST_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10021", 1).show();
                }
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&APP_VERSION=" + RootActivityImpl.memberInfo.getCachePath(), "FIRST_STAMP_QUANTITY");
            }
            else if (key.equals("FIRST_STAMP_QUANTITY")) {
                // The stamp quantity reply leads into device-token registration through
                // VERSION_REGIST_REQUEST.
                this.networkClient.sendRequest("STAMP_QUANTITY", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "VERSION_REGIST_REQUEST");
            }
            else if (key.equals("VERSION_REGIST_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10022", 1).show();
                }
                this.saveInstallTag("CHECK_DEVICE");
                this.trackEvent("CHECK_DEVICE_REQUEST_START", null);
            }
            else if (key.equals("CHECK_DEVICE_REQUEST_START")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10023", 1).show();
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
                syncData12.parseResponse(params);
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
                        final String s11 = iterator8.next();
                        // A single holder is blanked when it is another user, or when it is this
                        // user but getExtraParam differs from getPushDeviceId. In the second case
                        // the restarted check finds no holder, and the empty-list branch stores
                        // the token again.
                        if (!RootActivityImpl.memberInfo.getUserId().equals(s11) || !RootActivityImpl.memberInfo.getExtraParam().equals(RootActivityImpl.memberInfo.getPushDeviceId())) {
                            flag7 = true;
                            this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + s11 + "&push_device_id=&push_device_id_fcm=&device_type=android", "CHECK_DEVICE_REQUEST_START");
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
                        final String s12 = iterator9.next();
                        if (!s12.equals(RootActivityImpl.memberInfo.getUserId())) {
                            flag8 = true;
                            this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + s12 + "&push_device_id=&push_device_id_fcm=&device_type=android", "CHECK_DEVICE_REQUEST_START");
                            break;
                        }
                    }
                    if (!flag8) {
                        this.trackEvent("REGIST_DEVICE_REQUEST", null);
                    }
                }
            }
            else if (key.equals("REGIST_DEVICE_REQUEST")) {
                if (this.isPaused) {
                    Toast.makeText(this, "10025", 1).show();
                }
                // Progress ends here for both registration and device-check paths. The end
                // navigation runs only when INSTALL_END is first written, and only if
                // fragmentManager.f() is non-null and e() is not 0.
                this.isLoading2 = false;
                this.setProgressVisible(false);
                if (this.installTag.equals("INSTALL_END")) {
                    return;
                }
                this.saveInstallTag("INSTALL_END");
                if (this.fragmentManager.f() == null || this.fragmentManager.e() == 0) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The drawer refresh and navigation are posted together to the main
                        // looper; beacon checks start only on the home route.
                        RootActivityImpl.this.refreshDrawer();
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
                final String cellCount = RootActivityImpl.cacheManager.getCellCount();
                this.networkClient.sendRequest("STAMP_COUPON_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&quantity=" + cellCount, "STAMP_COUPON_REQUEST");
            }
            else if (key.equals("STAMP_COUPON_REQUEST")) {
                this.networkClient.sendRequest("COUPON_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "UNREAD_STAMP_REQUEST_START");
                if (RootActivityImpl.appSettings.isRankupStampOn() && this.couponPending) {
                    this.couponPending = false;
                    // The animation starts while the coupon reload is still in flight, so it does
                    // not wait for that reply.
                    this.showStampAnimation(RootActivityImpl.couponData.isRankedUp(), RootActivityImpl.couponData.getStampRank());
                }
            }
            else if (key.equals("UNREAD_STAMP_REQUEST_START")) {
                this.isLoading2 = true;
                this.setProgressVisible(true);
                // Writes the author count as UNREAD_STAMP_ADDNUM and re-reads the user; the end
                // step hides progress, refreshes the drawer and clears isAnimationCancelled.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&UNREAD_STAMP_ADDNUM=" + RootActivityImpl.cacheManager.getAuthorCount(), "UNREAD_STAMP_REQUEST");
            }
            else if (key.equals("UNREAD_STAMP_REQUEST")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UNREAD_STAMP_REQUEST_END");
            }
            else if (key.equals("UNREAD_STAMP_REQUEST_END")) {
                this.isLoading2 = false;
                this.setProgressVisible(false);
                this.refreshDrawer();
                this.isAnimationCancelled = false;
            }
            else if (key.equals("RESERVE_ADD_REQUEST_START")) {
                this.setProgressVisible(true);
                // Reservation from caller params. After the list reloads, openReceive runs, and
                // hiding progress plus fragmentManager.c() are posted to the main looper.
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
                        RootActivityImpl.this.fragmentManager.c();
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
                // params, re-read the user, then call updateBadge with a value fixed per kind.
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, params, "UPDATE_UNREAD_NEWS");
            }
            else if (key.equals("UPDATE_UNREAD_NEWS")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UPDATE_UNREAD_NEWS_END");
            }
            else if (key.equals("UPDATE_UNREAD_NEWS_END")) {
                this.updateBadge(4);
            }
            else if (key.equals("UPDATE_UNREAD_TIMELINE_START")) {
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, params, "UPDATE_UNREAD_TIMELINE");
            }
            else if (key.equals("UPDATE_UNREAD_TIMELINE")) {
                this.networkClient.sendRequest("USER_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId(), "UPDATE_UNREAD_TIMELINE_END");
            }
            else if (key.equals("UPDATE_UNREAD_TIMELINE_END")) {
                this.updateBadge(3);
            }
            else if (key.equals("TIMELINE_ADD_IMAGE_REQUEST_START")) {
                // Timeline post: an empty save query shows an error and ends loading. Otherwise
                // pending images are uploaded one per request, with a null URI sent as an empty
                // string, before the post itself.
                final String buildSaveQuery = this.cameraFragment.buildSaveQuery();
                if (buildSaveQuery.isEmpty() || buildSaveQuery.length() == 0) {
                    this.isLoading2 = false;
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
                    this.isLoading2 = true;
                    this.setProgressVisible(true);
                    if (!this.cameraFragment.hasPendingImage()) {
                        this.trackEvent("TIMELINE_ADD_REQUEST_START", null);
                    }
                    else {
                        final Uri pendingImageUri = this.cameraFragment.getPendingImageUri();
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
                syncData13.parseResponse(params);
                // The returned lastId is parsed as an integer. An empty or non-numeric id throws
                // NumberFormatException, which the final catch prints, so the upload chain stops
                // there.
                this.cameraFragment.setPendingImageId(Integer.valueOf(syncData13.getLastId()).intValue());
                // Loops through IMAGE_REGIST while hasPendingImage stays true; once it is false,
                // the post continues at TIMELINE_ADD_REQUEST_START.
                if (!this.cameraFragment.hasPendingImage()) {
                    this.trackEvent("TIMELINE_ADD_REQUEST_START", null);
                }
                else {
                    final Uri pendingImageUri2 = this.cameraFragment.getPendingImageUri();
                    String string19 = "";
                    if (pendingImageUri2 != null) {
                        string19 = pendingImageUri2.toString();
                    }
                    this.networkClient.sendRequest("IMAGE_REGIST", this, string19, "IMAGE_ADD_REQUEST");
                }
            }
            else if (key.equals("TIMELINE_ADD_REQUEST_START")) {
                // When tryStartUpload returns true, this branch sends nothing.
                if (this.cameraFragment.tryStartUpload()) {
                    return;
                }
                // The save query is built again and re-checked before posting; an empty result
                // shows the same timeline error.
                final String buildSaveQuery2 = this.cameraFragment.buildSaveQuery();
                if (buildSaveQuery2.isEmpty() || buildSaveQuery2.length() == 0) {
                    this.isLoading2 = false;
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
                // Removal sets isFinishing and shows progress with isLoading2 false. It then sends
                // the clear query through the same timeline add request, so it shares the reload
                // and close steps below.
                this.isLoading2 = false;
                this.isFinishing = true;
                this.setProgressVisible(true);
                if (this.cameraFragment.tryStartUpload()) {
                    return;
                }
                this.networkClient.sendRequest("TIMELINE_ADD_REQUEST", this, this.cameraFragment.buildClearQuery(), "TIMELINE_ADD_INFO_REQUEST");
            }
            else if (key.equals("TIMELINE_ADD_INFO_REQUEST")) {
                // After either an add or a clear, the timeline is reloaded; that reply hides
                // progress and posts fragmentManager.c() to the main looper.
                this.networkClient.sendRequest("TIMELINE_REQUEST", this, "users_id=" + RootActivityImpl.memberInfo.getUserId(), "TIMELINE_ADD_REQUEST");
            }
            else if (key.equals("TIMELINE_ADD_REQUEST")) {
                this.isLoading2 = false;
                this.setProgressVisible(false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RootActivityImpl.this.fragmentManager.c();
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
                this.updateBadge(9);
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
                syncData14.parseResponse(params);
                // Accepts ok or OK as success. The fragment is told the outcome, and only success
                // reloads the coupon list, whose reply hides progress.
                if (!syncData14.getResult().equals("ok") && !syncData14.getResult().equals("OK")) {
                    this.couponDetailFragment.handleUseResult(false);
                }
                else {
                    this.couponDetailFragment.handleUseResult(true);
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
                final Uri imageUri = this.drawerFragment.getImageUri();
                String string23 = "";
                if (imageUri != null) {
                    string23 = imageUri.toString();
                }
                this.setProgressVisible(true);
                this.networkClient.sendRequest("IMAGE_REGIST", this, string23, "SETTING_REQUEST");
            }
            else if (key.equals("SETTING_REQUEST")) {
                final SyncData syncData15 = new SyncData();
                syncData15.parseResponse(params);
                if (!syncData15.getLastId().equals("")) {
                    this.drawerFragment.setImageIndex(Integer.valueOf(syncData15.getLastId()).intValue());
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
                final String s13 = RootActivityImpl.memberInfo.isPushMessageOn() ? "1" : "0";
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&push_message_on_flag=" + s13, "SETTING_PUBLISH_REQUEST");
            }
            else if (key.equals("MEMBER_CARD_NUMBER_REQUEST_START")) {
                final String palletAppId11 = AppConfig.getInstance().getPalletAppId();
                String s14 = "id=" + RootActivityImpl.memberInfo.getUserId() + "&membership_number=" + RootActivityImpl.memberInfo.getMembershipNumber();
                if (palletAppId11.equals(this.permissionList[0]) || palletAppId11.equals(this.permissionList[1])) {
                    s14 = "id=" + RootActivityImpl.memberInfo.getUserId() + "&card_number=" + RootActivityImpl.memberInfo.getMembershipNumber();
                }
                this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, s14, "MEMBER_CARD_NUMBER_REQUEST");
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
                String s16 = "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=" + params + "&quantity=" + RootActivityImpl.appSettings.getNecStamps();
                if (RootActivityImpl.appSettings.isBeaconStampFlag()) {
                    s16 = "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=" + params + "&quantity=" + String.valueOf(RootActivityImpl.appSettings.getIbeaconStamps());
                }
                this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, s16, "STAMP_BEACON_REQUEST");
            }
            else if (key.equals("BEACON_NOTICE_REQUEST")) {
                // Sends the caller's params; the reply key BEACON_NOTICE_REQUEST_START has no
                // branch here.
                this.networkClient.sendRequest("BEACON_NOTICE_REQUEST", this, params, "BEACON_NOTICE_REQUEST_START");
            }
            else if (key.equals("STAMP_BEACON_ADD_REQUEST_START")) {
                final String s17 = "users_id=" + RootActivityImpl.memberInfo.getUserId() + "&author=" + params + "&quantity=" + String.valueOf(RootActivityImpl.appSettings.getIbeaconStamps());
                this.networkClient.sendRequest("STAMP_ADD_REQUEST", this, s17, "STAMP_BEACON_REQUEST");
            }
            else if (key.equals("STAMP_BEACON_REQUEST")) {
                // After any beacon or QR stamp, the card and then the stamp quantity are reloaded
                // before showAlertWithSound runs.
                final String p9 = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                this.networkClient.sendRequest("STAMP_REQUEST", this, p9, "STAMP_QUANTITY_BEACON");
            }
            else if (key.equals("STAMP_QUANTITY_BEACON")) {
                final String p10 = "users_id=" + RootActivityImpl.memberInfo.getUserId();
                this.networkClient.sendRequest("STAMP_QUANTITY", this, p10, "STAMP_BEACON_REQUEST_END");
            }
            else if (key.equals("STAMP_BEACON_REQUEST_END")) {
                this.showAlertWithSound();
            }
            else if (key.equals("CHANGE_TRANSFER_REQUEST_START")) {
                this.isLoading2 = true;
                this.setProgressVisible(true);
                // A transfer code change needs exactly six typed characters. For example, 12345
                // shows the change-code error, while 123456 is sent as TRANSFER_CODE with
                // device_type android. The user is then re-read, and hiding progress plus
                // fragmentManager.c() are posted to the main looper.
                final String textOrEmpty = BitmapUtils.getTextOrEmpty(this.changeTransFragment.getCodeBox().getEditBox());
                if (textOrEmpty.length() != 6) {
                    this.isLoading2 = false;
                    this.setProgressVisible(false);
                    this.showAlert(this.resources.getString(R.string.dialog_error_title), this.resources.getString(R.string.dialog_change_code_error), this.resources.getString(R.string.dialog_button_close));
                }
                else if (!textOrEmpty.equals("")) {
                    this.networkClient.sendRequest("USER_UPDATE_REQUEST", this, "id=" + RootActivityImpl.memberInfo.getUserId() + "&TRANSFER_CODE=" + textOrEmpty + "&device_type=android", "CHANGE_TRANSFER_REQUEST");
                }
                else {
                    this.isLoading2 = false;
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
                        RootActivityImpl.this.isLoading2 = false;
                        RootActivityImpl.this.setProgressVisible(false);
                        RootActivityImpl.this.fragmentManager.c();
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
     * Takes over JavaScript alerts: it hides the activity's web view, ignores empty messages and
     * shows any other text through alertFragment. Returning true tells the WebView the client
     * handled the alert, so no default dialog appears.
     */
    private class JsAlertChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(final WebView webView, final String s, final String s2, final JsResult jsResult) {
            // setVisibility(4) is View.INVISIBLE, so the view keeps its layout space while hidden.
            RootActivityImpl.this.webView.setVisibility(4);
            if (s2 == null || s2.length() == 0) {
                return true;
            }
            RootActivityImpl.this.alertFragment.showMessage(s2);
            return true;
        }
    }

    /**
     * Keeps a button reference set through setButton; nothing shown here reads it back.
     */
    public class ButtonHolder
    {
        private Button button;

        public void setButton(final Button button) {
            this.button = button;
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
}
