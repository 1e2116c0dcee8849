/*
 * Builds the app's root activity: it holds the data shared across the app in static fields, turns
 * drawer-menu slots into styled buttons, and routes button taps to navigation and logging.
 * setupMenuButton reads the static menuStyleConfig and appConfig2 to pick an icon, a pressed icon
 * and a label for a slot, sizes them from screenWidth, baseTextSize and scaleFactor, and attaches
 * a click handler that uses callState to ignore repeated taps on the current item. The two WebView
 * clients work as a pair: LoadingWebViewClient shows a progress dialog while a page loads, then
 * injects script that raises a JavaScript alert, which AlertWebChromeClient relays to
 * alertFragment. resources, the size fields, drawerLayout and fragmentManager must be set before
 * any button is built or tapped.
 */
package jp.gartador.deucehair;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.bitmapcache.BitmapFileStore;
import jp.gartador.deucehair.common.dialog.TimelineImageSaver;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.CouponData;
import jp.gartador.deucehair.data.ExtraData;
import jp.gartador.deucehair.data.MaintenanceData;
import jp.gartador.deucehair.data.MenuStyleConfig;
import jp.gartador.deucehair.data.QuantityResult;
import jp.gartador.deucehair.data.ReserveData;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.data.ShopCategoryData;
import jp.gartador.deucehair.data.ShopData;
import jp.gartador.deucehair.data.ShopInfo;
import jp.gartador.deucehair.data.ShopMenu;
import jp.gartador.deucehair.data.ShopNews;
import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.data.ThemeButtonData;
import jp.gartador.deucehair.data.TimelineData;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.AlertFragment;
import jp.gartador.deucehair.fragment.CategoryFragment;
import jp.gartador.deucehair.fragment.FooterFragment;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.MemberCardNewFragment;
import jp.gartador.deucehair.fragment.NavigationFragment;
import jp.gartador.deucehair.fragment.registration.RegistrationFragment;
import jp.gartador.deucehair.fragment.WebFragment;
import jp.gartador.deucehair.fragment.drawer.DrawerFragment;
import jp.gartador.deucehair.network.loader.NetworkClient;

/**
 * The static fields below belong to the class, not the instance, so every instance and any other
 * class reading them share the same objects. Those created with new are non-null from class load,
 * while appConfig, memberInfo and appState start as null until assigned.
 */
public class RootActivityImpl extends androidx.e.a.e implements BeaconManager.BeaconListener, LoggingFragment.Logger, IbeaconDialogFragment.DialogCallback, NetworkClient.ResponseListener {
    public static boolean isActive;
    public static UserSession appConfig;
    public static UserSession memberInfo;
    public static TimelineData appState;
    /**
     * Holds 30000 milliseconds, that is 30 seconds.
     */
    public static int timeoutMillis = 30000;
    public static boolean isDebug;
    /**
     * Supplies the icon ids, pressed-icon ids, labels, text colour and background colour that
     * setupMenuButton reads for each slot. It is static, so the this-qualified reads in
     * setupMenuButton reach the same shared object.
     */
    public static MenuStyleConfig menuStyleConfig = new MenuStyleConfig();
    public static StampCard stampCard = new StampCard();
    /**
     * In menu item 8 its getButtonType maps appConfig2.getButton2Id() to a type name, which is
     * then compared with "Payment".
     */
    public static ThemeButtonData dataManager = new ThemeButtonData();
    public static AppConfig2 appConfig2 = new AppConfig2();
    public static MaintenanceData maintenanceData = new MaintenanceData();
    public static QuantityResult quantityResult = new QuantityResult();
    public static ReserveData reserveData = new ReserveData();
    /**
     * Its top image link is the fallback URL for menu item 8 when payment and both reserve modes
     * are off.
     */
    public static ShopInfo favoriteData = new ShopInfo();
    public static ShopCategoryData shopCategoryData = new ShopCategoryData();
    public static ShopCategory shopCategory = new ShopCategory();
    public static ShopData shopData = new ShopData();
    public static ShopMenu shopMenu = new ShopMenu();
    public static ShopNews shopNews = new ShopNews();
    public static CouponData couponData = new CouponData();
    public static ExtraData extraData = new ExtraData();
    public String appCode;
    public int lastMenuIndex;
    public DrawerFragment drawerFragment;
    public WebFragment webFragment;
    public AlertFragment alertFragment;
    public FooterFragment footerFragment;
    public CategoryFragment categoryFragment;
    public MemberCardNewFragment memberCardFragment;
    public RegistrationFragment registrationFragment;
    public NavigationFragment navigationFragment;
    public NetworkClient networkClient;
    private Resources resources;
    /**
     * Every drawer item except 0, and item 8 when isActive is true, calls a("fragment_top", 0) on
     * it before logging.
     */
    private androidx.e.a.i fragmentManager;
    public BitmapFileStore bitmapFileStore;
    public TimelineImageSaver imageSaver;
    /**
     * Package-private, and used first in every button tap, so it must be assigned before any menu
     * button is pressed or the handler throws a NullPointerException.
     */
    DrawerLayout drawerLayout;
    /**
     * As a blank final, it must be assigned exactly once in every constructor.
     */
    public final String[] permissionList;
    /**
     * Sets the icon edge to 9 percent of this width, truncated: 1080 gives 97.2, which becomes a
     * 97-pixel square.
     */
    public float screenWidth;
    /**
     * Multiplied by 20 and scaleFactor for the menu text size: base 1.0 and scale 0.75 give 15,
     * which setTextSize treats as scaled pixels.
     */
    private float baseTextSize;
    public float scaleFactor;
    public boolean hasRemoteConfig;
    public boolean hasFragmentRoute;
    /**
     * Chooses between the two member-card log actions when menu item 1 is tapped.
     */
    public boolean hasMemberCard;
    public boolean hasStamp;
    /**
     * When true, menu item 8 logs move_web at once with no URL and skips the callState update.
     */
    public boolean hasNewItems;
    public boolean guestMode;
    public boolean hasNewsLink;
    public boolean hasChoice;
    public boolean couponUsed;
    public boolean hasCouponUrl;
    public boolean hasMenuUrl;
    public boolean hasShopLink;
    public boolean isLaunched;
    /**
     * 画面遷移 の現在状態保持用フィールド
     * 画面遷移に応じて下記の値が更新される
     * 同じ画面への遷移を無効化するための情報
     */
    public int callState;

    /**
     * Intercepts JavaScript alert() calls from the page. Returning true tells the WebView the
     * alert is handled, so its own dialog never appears and the text goes to alertFragment
     * instead.
     */
    private class AlertWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            // The web view is hidden for every alert, including empty ones, because this runs
            // before the message check.
            RootActivityImpl.this.authWebView.setVisibility(View.INVISIBLE);
            // ページ内の文字列をメッセージとして表示する
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.alertFragment.showMessage(message);
            }
            return true;
        }
    }

    /**
     * Shows a spinner from page start to page finish and keeps all navigation inside the same
     * WebView. The alert it injects after loading reaches AlertWebChromeClient only when both
     * clients are installed on the same WebView.
     */
    private class LoadingWebViewClient extends WebViewClient {
        /**
         * Created once, on the first page start, then reused for every later page.
         */
        private ProgressDialog progressDialog;

        public LoadingWebViewClient() {}

        @Override
        public void onPageFinished(WebView webView, String str) {
            // Hidden rather than dismissed, so the same dialog can be shown again on the next
            // onPageStarted.
            this.progressDialog.hide();
            // 文字列表示があれば表示する
            webView.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            // The dialog is built lazily because the WebView's context is only at hand here.
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(webView.getContext());
                this.progressDialog.setMessage(RootActivityImpl.this.resources.getString(R.string.dialog_load_message));
                // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner.
                this.progressDialog.setProgressStyle(0);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            // Only an exact match of the whole string is replaced, so the same authorize address
            // with a query string appended loads unchanged.
            if (RootActivityImpl.this.linkUrl != null && str.equals("https://twitter.com/oauth/authorize")) {
                str = RootActivityImpl.this.linkUrl;
            }
            // Every URL, including the substituted one, is loaded into this same WebView.
            // Returning true stops the system from handing the link to another app.
            webView.loadUrl(str);
            return true;
        }
    }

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

        if(this.menuStyleConfig == null) return false;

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
                iconDrawable = this.menuStyleConfig.menuItemIcon0;
                // An icon id of 0 or less marks the slot as unused, so the pressed drawable and
                // label are read only for a positive id.
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon0);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed0);
                    label = this.menuStyleConfig.menuItemLabel0;
                }
                break;
            case 1:
                iconDrawable = this.menuStyleConfig.menuItemIcon1;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon1);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed1);
                    label = this.menuStyleConfig.menuItemLabel1;
                }
                break;
            case 2:
                iconDrawable = this.menuStyleConfig.menuItemIcon2;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon2);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed2);
                    label = this.menuStyleConfig.menuItemLabel2;
                }
                break;
            case 3:
                iconDrawable = this.menuStyleConfig.menuItemIcon3;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon3);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed3);
                    label = this.menuStyleConfig.menuItemLabel3;
                }
                break;
            case 4:
                iconDrawable = this.menuStyleConfig.menuItemIcon4;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon4);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed4);
                    label = this.menuStyleConfig.menuItemLabel4;
                }
                break;
            case 5:
                iconDrawable = this.menuStyleConfig.menuItemIcon5;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon5);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed5);
                    label = this.menuStyleConfig.menuItemLabel5;
                }
                break;
            case 6:
                iconDrawable = this.menuStyleConfig.menuItemIcon6;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon6);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed6);
                    label = this.menuStyleConfig.menuItemLabel6;
                }
                break;
            case 7:
                iconDrawable = this.menuStyleConfig.menuItemIcon7;
                if(iconDrawable > 0){
                    // With a favourite shop category, slot 7 shows the search icon, pressed icon
                    // and label. iconDrawable still holds menuItemIcon7, and that id is what the
                    // bounds decode below reads. The click handler tests the same condition to
                    // choose its log action.
                    if(appConfig2.isFavoriteShopCategory())
                    {
                        button_nor = resources.getDrawable(this.menuStyleConfig.searchIcon);
                        button_pre = resources.getDrawable(this.menuStyleConfig.searchPressed);
                        label = this.menuStyleConfig.searchLabel;
                    }
                    else
                    {
                        button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon7);
                        button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed7);
                        label = this.menuStyleConfig.menuItemLabel7;
                    }
                }
                break;
            case 8:
                iconDrawable = this.menuStyleConfig.menuItemIcon8;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon8);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed8);
                    label = this.menuStyleConfig.menuItemLabel8;
                }
                break;
            case 9:
                iconDrawable = this.menuStyleConfig.menuItemIcon9;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon9);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed9);
                    label = this.menuStyleConfig.menuItemLabel9;
                }
                break;
            case 10:
                iconDrawable = this.menuStyleConfig.menuItemIcon10;
                if(iconDrawable > 0){
                    button_nor = resources.getDrawable(this.menuStyleConfig.menuItemIcon10);
                    button_pre = resources.getDrawable(this.menuStyleConfig.menuItemPressed10);
                    label = this.menuStyleConfig.menuItemLabel10;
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
                    this.menuStyleConfig.textColor,
                }
            );
            //テキストのカラーを設定
            ownerButton.setTextColor(colorStates);

            //ボタン状態別の背景色
            StateListDrawable drawable = new StateListDrawable();
            // Selected and pressed both use backgroundColor. No default entry is added, so in any
            // other state the drawable draws nothing and the button background is transparent.
            drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(this.menuStyleConfig.backgroundColor));
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(this.menuStyleConfig.backgroundColor));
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
            // follows the same order: return if callState already equals the slot, store the slot,
            // call fragmentManager.a("fragment_top", 0) (slot 0 skips this), then log a "Drawer"
            // action.
            ownerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //ドロワーメニュー閉じる
                    drawerLayout.f(Gravity.LEFT);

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
                            if(callState == 0) {
                                return;
                            }
                            callState = 0;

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
                            if(callState == 1) {
                                return;
                            }
                            callState = 1;

                            fragmentManager.a("fragment_top", 0);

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
                            if(callState == 2) {
                                return;
                            }
                            callState = 2;

                            fragmentManager.a("fragment_top", 0);

                            logTagged("Drawer","move_stamp",null);

                            break;

                        case 3:
                            //---------------------------------------------------------------
                            /**
                             * 履歴Pressed
                             */
                            //---------------------------------------------------------------
                            if(callState == 3) {
                                return;
                            }
                            callState = 3;

                            fragmentManager.a("fragment_top", 0);

                            logTagged("Drawer","move_history",null);

                            break;

                        case 4:
                            //---------------------------------------------------------------
                            /**
                             * ニュースPressed
                             */
                            //---------------------------------------------------------------
                            if(callState == 4) {
                                return;
                            }
                            callState = 4;

                            fragmentManager.a("fragment_top", 0);

                            logTagged("Drawer","move_news",null);

                            break;

                        case 5:
                            //---------------------------------------------------------------
                            /**
                             * メニューPressed
                             */
                            //---------------------------------------------------------------
                            if(callState == 5) {
                                return;
                            }
                            callState = 5;

                            fragmentManager.a("fragment_top", 0);

                            logTagged("Drawer","move_menu_category",null);

                            break;

                        case 6:
                            //---------------------------------------------------------------
                            /**
                             * 紹介
                             */
                            //---------------------------------------------------------------
                            if(callState == 6) {
                                return;
                            }
                            callState = 6;

                            fragmentManager.a("fragment_top", 0);

                            logTagged("Drawer","move_introduce",null);

                            break;

                        case 7:
                            //---------------------------------------------------------------
                            /**
                             * 店舗を探すまたはアクセス
                             */
                            //---------------------------------------------------------------
                            if(callState == 7) {
                                return;
                            }
                            callState = 7;

                            fragmentManager.a("fragment_top", 0);

                            // Uses the same test that chose the search or default icon when the
                            // button was built.
                            if(appConfig2.isFavoriteShopCategory())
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
                            if(hasNewItems) {
                                // This break comes before the callState check, so callState keeps
                                // its old value and every repeated tap is logged again.
                                logTagged("Drawer","move_web",null);
                                break;
                            }
                            //その他
                            else {
                                // The type name from dataManager applies only while payment is
                                // off, because isPaymentOn forces "Payment".
                                String confirmName = RootActivityImpl.dataManager.getButtonType(appConfig2.getButton2Id());

                                if (appConfig2.isPaymentOn()) {
                                    confirmName = "Payment";
                                }
                                //決済選択肢がなく、ネット決済の場合
                                if (confirmName.equals("Payment") || appConfig2.isPaymentOn()) {
                                    // Payment takes priority over both reservation modes.
                                    menuUrl = appConfig2.getPaymentUrl();
                                }
                                //ビズパレットを使用したネット予約
                                else if (appConfig2.isBizPaletteStoreOn()) {
                                    //予約 電話番号
                                    if (appConfig2.getReserveTel() != null && !appConfig2.getReserveTel().equals("")) {
                                        // A reservation phone number wins over a reservation URL.
                                        // Returning here skips the callState update, so each tap
                                        // calls openPendingLink again.
                                        openPendingLink();
                                        return;
                                    }
                                    //予約 URL
                                    else if (appConfig2.getReserveUrl() != null && !appConfig2.getReserveUrl().equals("")) {
                                        Bundle params = new Bundle();
                                        // With neither a phone number nor a URL set, menuUrl stays
                                        // the empty string and is still passed on below as
                                        // MOVE_URL.
                                        menuUrl = appConfig2.getReserveUrl();
                                        params.putString("MOVE_URL", menuUrl);
                                        params.putString("ACCESS", "1");
                                    }
                                }
                                //独自ネット予約
                                else if (appConfig2.isReserve()) {
                                    //予約 電話番号
                                    if (appConfig2.getReserveTel() != null && !appConfig2.getReserveTel().equals("")) {
                                        openPendingLink();
                                        return;
                                    }
                                    //予約 URL
                                    else if (appConfig2.getReserveUrl() != null && !appConfig2.getReserveUrl().equals("")) {
                                        menuUrl = appConfig2.getReserveUrl();
                                    }
                                } else {
                                    // When payment and both reservation modes are off, the
                                    // destination falls back to the shop's top image link.
                                    menuUrl = favoriteData.getTopImageLink();
                                }
                            }

                            // The duplicate check comes after the URL has been resolved, so a
                            // repeated tap still evaluates the configuration before it is ignored.
                            if(callState == 8) {
                                return;
                            }
                            callState = 8;

                            // The fragment call depends on the static isActive flag, not on the
                            // slot, unlike the other slots.
                            if(isActive == false) {
                                fragmentManager.a("fragment_top", 0);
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
                            if(callState == 9) {
                                return;
                            }
                            callState = 9;

                            // Coupons use the same duplicate check, fragment call and log pattern
                            // as slots 1 to 7.
                            fragmentManager.a("fragment_top", 0);

                            logTagged("Drawer","move_coupon",null);

                            break;

                        case 10:
                            //---------------------------------------------------------------
                            /**
                             * 設定
                             */
                            //---------------------------------------------------------------
                            if(callState == 10) {
                                return;
                            }
                            callState = 10;

                            // Settings is the last configured slot; indices above 10 never get a
                            // button, so they never reach this handler.
                            fragmentManager.a("fragment_top", 0);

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
                if (ActivityCompat.checkSelfPermission(context, permission) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
