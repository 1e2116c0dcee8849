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
package jp.gartador.deucehair;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.e.a.e;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.common.core.AppHelper;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.common.base.ImageDialogFragment;
import jp.gartador.deucehair.common.manager.DataManager;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.CardFragment;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.fragment.MainFragment;
import jp.gartador.deucehair.fragment.regist.InviteController;
import jp.gartador.deucehair.network.loader.NetworkClient;

/**
 * Besides receiving fragment events through logWarning, the class implements the network response,
 * beacon and iBeacon dialog callback interfaces. The instance fields below keep their values
 * between logWarning calls, so one event can change how a later one is handled.
 */
public class RootActivityImpl extends e
	    implements NetworkClient.ResponseListener, IbeaconDialogFragment.DialogCallback,BeaconManager.BeaconListener,
LoggingFragment.Logger{

    /**
     * Static, so every instance shares it. Many branches of logWarning read the user id from it
     * for their parameter strings, so it must be set before those events arrive.
     */
    public static UserSession memberInfo;
    private androidx.e.a.i fragmentManager;
    /**
     * Chooses which request the member_regist flow starts when no earlier step has returned. A
     * null or empty value falls back to USER_REGIST_REQUEST_START.
     */
    private String installTag;

    public static boolean isDebug;
    /**
     * Static settings object created when the class loads. logWarning reads the rank-up stamp
     * switch and the reservation URL and phone number from it.
     */
    public static AppConfig2 appSettings = new AppConfig2();
    /**
     * Milliseconds, so 30000 is thirty seconds. Being static, it is one value shared by every
     * instance.
     */
    public static int timeoutMillis = 30000;

    int counter;
    public boolean firstLaunch;
    /**
     * Picks the drawer event: true sends move_member_card, false sends move_member_card_new.
     */
    public boolean hasMemberCard;
    public boolean hasMailAddress;
    public boolean hasChoice;
    public boolean hasNewsLink;
    public boolean hasStamp;
    public final String[] permissionList;

    public MainFragment mainFragment;
    private Resources resources;
    private InviteController inviteController;
    private CardFragment cardFragment;
    public DataManager dataManager;
    public AppHelper appHelper;
    DrawerLayout drawerLayout;
    /**
     * Set true the first time a complete_stamp event is handled. While it is true, later
     * complete_stamp events are ignored, and NEC and QR stamp adds are refused with the network
     * error dialog.
     */
    private boolean isAnimationCancelled;
    /**
     * Set together with the complete-stamp coupon request. It is cleared at once only when rank-up
     * stamps are off.
     */
    private boolean couponPending;
    /**
     * Set just before a stamp add request starts. While it is true, further NEC or QR stamp adds
     * are refused until something clears it.
     */
    private boolean beaconBusy;

    /**
     * Shows a spinner while a page loads, then injects a script whose alert JsAlertChromeClient
     * catches. Every link the page opens is kept inside the same WebView.
     */
    private class PageWebViewClient extends WebViewClient{
        /**
         * Created on the first page start and reused for every later one, so each client has at
         * most one dialog.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                String title = resources.getString(R.string.dialog_load_message);

                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(title);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            // Shown on every page start, redirects included, because the null check above only
            // guards creation.
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // ページ内の最初の code 要素の内容を JS の alert で通知させる
            progressDialog.hide();
            // The script finds the first code element in the page and, if there is one, alerts the
            // text of its first child node. That alert reaches JsAlertChromeClient.onJsAlert,
            // which shows it as an in-app message. A page with no code element raises no alert.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        /*
        Twitter の認証画面 URL へ遷移する場合、linkUrl があればそちらを開く
        返り値 true
        */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only an exact string match on the authorize URL is replaced with linkUrl; a query
            // string or trailing slash keeps the URL unchanged. Example: with linkUrl set, the
            // bare authorize URL loads linkUrl instead; with linkUrl null, it loads as given.
            String reparedUrl = url;

            if (linkUrl != null) {
                if (reparedUrl.equals("https://twitter.com/oauth/authorize")) {
                    reparedUrl = linkUrl;
                }
            }

            // Loading the URL here and returning true keeps every navigation inside this WebView
            // instead of passing it to another app.
            view.loadUrl(reparedUrl);
            return true;
        }
    }

    /**
     * Receives the alert raised by the script that PageWebViewClient injects in onPageFinished.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // webView is hidden on every alert, even when the message is empty and no message is
            // shown.
            webView.setVisibility(View.INVISIBLE);

            if(message != null && message.length() != 0) {
                alertFragment.showMessage(message);
            }
            // Returning true tells the WebView the alert has been handled, so it draws no dialog
            // of its own.
            return true;
        }
    }

    /**
     * Holds one Button reference, assigned through setButton.
     */
    public class ButtonHolder{
        private Button button;

        public void setButton(Button button){
            this.button = button;
        }
    }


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
            getSupportFragmentManager().c();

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
            // through inviteController.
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
                                        inviteController.enableButtons();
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
                                            inviteController.enableButtons();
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
                        if (drawerLayout.g(Gravity.LEFT)) {
                            drawerLayout.f(Gravity.LEFT);

                        } else {
                            drawerLayout.e(Gravity.LEFT);
                        }
                        break;

                    case 1:
                    case 2:
                        getSupportFragmentManager().c();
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
                            cardFragment.moveToTimeline();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        try {
                            getSupportFragmentManager().a("fragment_top", 0);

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
                fragmentManager.c();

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
                        fragmentManager.a("fragment_top", 0);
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

}
