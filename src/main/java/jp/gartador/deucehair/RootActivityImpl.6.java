/*
 * Acts as the app's root screen and the single receiver for network replies, beacon events and an
 * in-app web page. NetworkClient calls onResponse with a request key, the reply body and
 * postParams. Every reply is first checked for maintenance, then parsed into the static data
 * holder that matches the key, and finally handed to dispatchRequest. Because those holders are
 * static, every screen reads whatever the latest reply of each kind left in them. Beacon proximity
 * events pass through a chain of early-return gates before any ad, notification or streetPass
 * handling runs. The WebView path loads a link, reads the text of the page's first code element
 * through a JavaScript alert, and passes that text to alertFragment.
 */
package jp.gartador.deucehair;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.e.a.e;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.beacon.b.BeaconRecord;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.dialog.TimelineImageSaver;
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
import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.data.ThemeButtonData;
import jp.gartador.deucehair.data.TimelineData;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.CategoryFragment;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.scan.QRCodeStampResult;
import jp.gartador.deucehair.network.loader.NetworkClient;
import jp.gartador.deucehair.network.service.SleepAlertDialogActivity;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity implements all four listener interfaces, so it can pass itself as the callback to
 * the network client, the beacon manager, fragments and the beacon dialog.
 */
public class RootActivityImpl extends e implements  BeaconManager.BeaconListener, LoggingFragment.Logger, IbeaconDialogFragment.DialogCallback, NetworkClient.ResponseListener {

    int counter;

    public final String[] items;
    public final int presetValue;
    public final int presetLimit;

    private String installTag;
    /**
     * Returns screenWidth unchanged, with no scaling, so callers get whatever value was last
     * assigned to that field.
     */
    public float getZoom(){
        return screenWidth;
    }

    public TimelineImageSaver dataStore;

    /**
     * onResponse sets this false on the null-reply, maintenance and IOException paths.
     */
    public boolean isLoading2 =  false;

    public float screenWidth;


    public static boolean isDebug;

    /**
     * These sixteen flags are read only when APPS_REQUEST arrives. The first true flag in the
     * if/else chain there picks the theme and button override, and all sixteen are packed into one
     * bitmask.
     */
    public boolean firstLaunch = false;
    public boolean hasRemoteConfig = false;
    public boolean hasLinkB = false;
    public boolean hasFragmentRoute = false;
    public boolean hasIntroUrl = false;
    public boolean hasMailAddress = false;
    public boolean hasChoice = false;
    public boolean hasNewItems = false;
    public boolean hasMenuUrl = false;
    public boolean hasNewsLink = false;
    public boolean hasCoupon = false;
    public boolean hasCouponUrl = false;
    public boolean hasStamp = false;
    public boolean guestMode = false;
    public boolean couponUsed = false;
    public boolean hasStampPage = false;

    /**
     * 30 * 1000 gives 30000 milliseconds.
     */
    public static int timeoutMillis = 30 * 1000;

    /**
     * Shared by every screen. The COUPON, STAMP, NEWS and USER branches dereference it, so it has
     * to be assigned before those replies arrive.
     */
    public static UserSession memberInfo;
    public static UserSession appConfig;

    /**
     * Unlike the holders below it, this one has no initializer, so it must be assigned before a
     * TIMELINE_REQUEST or USER_REQUEST reply is handled.
     */
    public static TimelineData appState;
    /**
     * These holders are created once at class load and last for the whole process. Each branch of
     * onResponse clears or resets a holder before parsing, so a holder reflects only the latest
     * reply of its kind.
     */
    public static MenuStyleConfig menuStyleConfig = new MenuStyleConfig();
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
    public static DialogAdData beaconManager = new DialogAdData();
    public static BeaconStore beaconList = new BeaconStore();
    public static RankUpData couponData = new RankUpData();

    // Fragments.
    public CategoryFragment loginFragment;
    /**
     * Used inside onResponse to send the follow-up USER_UPDATE_REQUEST, so it must be set before a
     * USER_REQUEST reply arrives.
     */
    public NetworkClient networkClient;

    private WebView webView;

    DrawerLayout drawerLayout;
    private Resources resources;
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
                this.isLoading2 =  false;
                //処理中ダイアログを閉じる
                setProgressVisible(false);

                this.showAlert(this.resources.getString( R.string.dialog_confirm_title ),
                        this.resources.getString( R.string.dialog_error_mes ),
                        this.resources.getString( R.string.dialog_button_close ));
                return;
            }

            //設定取得
            preferenceHelper.clear();
            // The maintenance data is parsed from every reply, whatever its key, so a maintenance
            // flag in any reply stops the rest of the handling.
            preferenceHelper.parse(response);

            // A frame that covers the screen while maintenance is on.
            final FrameLayout cutioni =(FrameLayout)this.findViewById(R.id.cution_frame);
            //メンテナンスだったら入れるなどの制御
            if(preferenceHelper.isMaintenance()){
                this.isLoading2 =  false;
                setProgressVisible(false);


                //メッセージ置き換え
                TextView cutiView = (TextView)this.findViewById(R.id.cution_text);
                // The frame keeps its default text unless the reply carries a non-empty message.
                if(preferenceHelper.getText() != null && !preferenceHelper.getText().isEmpty()) {
                    cutiView.setText(preferenceHelper.getText());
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
                if(this.firstLaunch){
                    themeName = this.pendingMessage;
                    btn1Name = "Mail";
                } else if(this.hasLinkB){
                    btn1Name = "Twitter";

                } else if (this.hasFragmentRoute) {
                    themeName = this.lastToken;
                    btn1Name = "Menu";

                } else if (this.hasIntroUrl) {
                    themeName = this.pendingUrlParam;

                } else if(this.hasMailAddress){
                    themeName = this.lastLatitude;

                } else if(this.hasChoice){
                    themeName = this.lastSoundPath;
                    btn1Name = "Event";

                } else if(this.hasNewItems){
                    themeName = this.lastSearchKeyword;

                } else if (this.hasMenuUrl) {
                    themeName = this.lastGcmToken;

                }

                //各フラグを数値化
                long flags = 0;
                // Each flag has its own power of two from 1 to 32768, so the flags never overlap.
                // For example, firstLaunch, hasChoice and guestMode set together give 1 + 64 +
                // 8192 = 8257.
                flags |= this.firstLaunch ? 1 : 0;
                flags |= this.hasRemoteConfig ? 2 : 0;
                flags |= this.hasLinkB ? 4 : 0;
                flags |= this.hasFragmentRoute ? 8 : 0;
                flags |= this.hasIntroUrl ? 16 : 0;
                flags |= this.hasMailAddress ? 32 : 0;
                flags |= this.hasChoice ? 64 : 0;
                flags |= this.hasNewItems ? 128 : 0;
                flags |= this.hasMenuUrl ? 256 : 0;
                flags |= this.hasNewsLink ? 512 : 0;
                flags |= this.hasCoupon ? 1024 : 0;
                flags |= this.hasCouponUrl ? 2048 : 0;
                flags |= this.hasStamp ? 4096 : 0;
                flags |= this.guestMode ? 8192 : 0;
                flags |= this.couponUsed ? 16384 : 0;
                flags |= this.hasStampPage ? 32768 : 0;


                // The payment setting overrides button 2 whatever flags are set.
                if(this.appSettings.isPaymentOn()){
                    btn2Name = "Payment";
                }
                // Runs only after the theme and both button names are final, so it receives the
                // overridden values.
                this.menuStyleConfig.applyNotification(this, themeName,
                        btn1Name,btn2Name,flags);

                // 同じレスポンスから各データを読み込む
                cacheManager.clearSheetValues();
                // The APPS_REQUEST reply also carries stamp-card, shop, category and coupon data,
                // so each of these holders parses the same body.
                cacheManager.parse(response);

                favoriteData.clearShops();
                favoriteData.parse(response);
                // The copy runs before the reversal, so the copied entry is in place when the list
                // order flips.
                favoriteData.copyFromLastShop();
                favoriteData.reverseShops();

                appState2.clear();
                appState2.parse(response);

                accessState.reset();
                accessState.parse(response);

                beaconStore.clearAll();
                // The coupon holder is cleared with clearAll here, while COUPON_REQUEST uses
                // clearEntries.
                beaconStore.parse(response);
                beaconStore.arrangeEntries();

                //stamp
            } else if(url.equals("STAMP_REQUEST")){
                cacheManager.reset();
                // The cell count comes from the member's stamp rank, so memberInfo must already be
                // parsed.
                cacheManager.parse(response);
                this.cacheManager.updateCellCount(this.memberInfo.getStampRank());


                //shop
            } else if(url.equals("FAVORITE_REQUEST")){

                cacheManager2.clear();
                cacheManager2.parse(response);

            //get_shop
            } else if(url.equals("GET_SHOP")){
                accessState.reset();
                accessState.parse(response);

                // A new CategoryFragment is built for each GET_SHOP reply, with memberToShop false
                // and this activity as its listener, and it replaces the current fragment under
                // the tag fragment_category.
                this.loginFragment =  new CategoryFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("memberToShop",false);
                this.loginFragment.setArguments(bundle);

                this.loginFragment.setListener(this);

                this.replaceFragment(loginFragment, "fragment_category");



                //coupon
            } else if(url.equals("COUPON_REQUEST")){
               beaconStore.clearEntries();
               // The coupon list is rebuilt from the reply. The birthday coupon id is then looked
               // up, starting from the id stored in memberInfo, and the result is stored back.
               beaconStore.parse(response);

                    //誕生日を潰して登録するロジック
                    int id = memberInfo.getCacheVersion();

                    //誕生日特典を見つける。既にあるものは潰すId付きで
                    int birthWeekId = beaconStore.findBirthdayCouponId( id );
                    id = memberInfo.updateCacheVersion( birthWeekId);

                    // The birthday is applied only when the member has a non-empty birthday
                    // string. It is tagged with the id just stored.
                    if ( !memberInfo.getBirthday().isEmpty()
                            && !memberInfo.getBirthday().equals("")) {
                        //誕生日をセットする
                        beaconStore.applyBirthday(memberInfo.getBirthday(), id);
                    }
                // Invalid entries are removed before the list is passed to memberInfo, so the
                // member receives the list after that removal but before deduplication and
                // sorting.
                beaconStore.removeInvalidEntries();

                 // ユーザー情報に適用
                this.memberInfo.applyNewsList(beaconStore);

                    // Duplicate birthday entries and entries without a date are removed, then the
                    // list is sorted.
                    beaconStore.removeDuplicateBirthday();
                    beaconStore.removeUndatedEntries();
                    // 並べ替え
                    beaconStore.sortEntries();

                    // 並べ替え後に、誕生日情報だけ検索する
                    id = beaconStore.findBirthdayCouponId(id);
                    // The birthday id found after sorting is saved, so the next COUPON_REQUEST
                    // reply starts its search from it.
                    this.memberInfo.updateCacheVersion(id);



            //STAMP_QUANTITY
            } else if(url.equals("STAMP_QUANTITY")) {
                // No clear or reset call comes before this parse, unlike most other branches.
                this.menuIconConfig.parse(response);


                // STAMP_USE_REQUEST
            } else if(url.equals("STAMP_USE_REQUEST")){
                couponData.clear();
                // STAMP_USE_REQUEST fills only couponData, while STAMP_COUPON_REQUEST below also
                // reloads the stamp card from the same body.
                couponData.parse(response);


                // STAMP_COUPON_REQUEST
            } else if(url.equals("STAMP_COUPON_REQUEST")){
                couponData.clear();
                couponData.parse(response);

                //stamp card reload
                cacheManager.reset();
                cacheManager.parse(response);

                // On a rank-up, the member's rank is updated before the cell count is recomputed,
                // so the card uses the new rank.
                if (this.couponData.isRankedUp()) {
                    memberInfo.setStampRank(this.couponData.getStampRank());
                    this.cacheManager.updateCellCount(this.memberInfo.getStampRank());
                }

                //RESERVE
            } else if(url.equals("RESERVE_REQUEST")){
                networkHelper.clear();
                networkHelper.parse(response);

                // Sorting runs before same-day duplicates are removed. openReceive is then called
                // before dispatchRequest.
                networkHelper.sortByDate();
                networkHelper.removeSameDayDuplicates();

                this.openReceive();

                //timeline
            } else if(url.equals("TIMELINE_REQUEST")){
                this.appState.clear();
                // The timeline is passed to memberInfo right after parsing, before it is sorted
                // and hidden items are removed.
                this.appState.parse(response);
                //ユーザーＩＦに適用
                this.memberInfo.applyTimelineList(appState);

                // 日付整形やフィルタリングなど.
                this.appState.sortItems();
                this.appState.removeHidden();

            //beacon
            } else if(url.equals("BEACON_REQUEST")){
                int sdk = Build.VERSION.SDK_INT;

                // JELLY_BEAN_MR2 is API level 18. On older devices the beacon reply is ignored,
                // but dispatchRequest is still called. The list is written to a file and read back
                // through BeaconText before scanning starts, so the proximity checks use the new
                // file.
                if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    beaconList.resetBeacons();
                    beaconList.parse(response);
                    beaconList.writeBeaconFile(this);
                    BeaconText.loadBeaconFile(this);
                    this.startBeaconScan();
                }
            } else if(url.equals("BEACON_AD_REQUEST")){
                beaconManager.clearAds();
                // The ad list is cleared before parsing, so only ads from this reply remain.
                beaconManager.parse(response);


            // menu
            } else if(url.equals("MENU_REQUEST")){
                locationManager.reset();
                locationManager.parse(response);

                // The menu roots are sorted right after parsing.
                this.locationManager.sortRoots();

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
                    this.memberInfo.applyCouponList(bootInfo);
                    // After the member record is rebuilt, the coupon, timeline and news lists
                    // fetched earlier are applied to it again.
                    this.memberInfo.applyTimelineList(appState);
                    this.memberInfo.applyNewsList(beaconStore);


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

                bootInfo.reset();
                // The news list is passed to memberInfo right after parsing, before dates are
                // parsed and any filtering runs.
                bootInfo.parse(response);
                // ユーザー情報に適用
                this.memberInfo.applyCouponList(bootInfo);

                // 日付をParseする
                this.bootInfo.parseDates();

                // NEWS非表示設定のチェック(プロパティ１～４による絞り込み.)
                String[] keywords = {propertyParm1, propertyParm2, propertyParm3, propertyParm4};
                // The keywords go in the order gender, age, property 1, property 2. After this
                // filter, only started items are kept, favorites are moved, and the list is
                // finally sorted.
                this.bootInfo.filterByKeywords(keywords);

                //未来に来るものを絞り込む（表示許可）
                this.bootInfo.keepStartedItems();

                this.bootInfo.moveFavorites();

                //日付順にソート
                this.bootInfo.sortItems();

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
            this.isLoading2 =  false;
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
                    // In debug mode, beaconNotified lets the dialog open at most once. When a
                    // detail screen is open it opens at once; otherwise only the id is recorded.
                    if(this.isDebug){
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


    public boolean isFirstGuideShown = false;


    /**
     * Read by both beacon branches to decide whether to open a dialog or notify now.
     */
    private boolean isDetailOpen = false;

    private String pendingUrlParam;


    private String lastGcmToken;

    private String pendingMessage;


    private String lastLatitude;

    private String lastSoundPath;
    private String lastSearchKeyword;


    /**
     * When true, the type-2 branch does nothing.
     */
    private boolean beaconBusy;

    /**
     * Once set, the debug ad path drops every later ad in this code.
     */
    private boolean beaconNotified;

    private String adNewsId;

    private String lastToken;


    /**
     * Holds the dialog intent. While it is non-null, the non-debug ad path sends no further
     * messages.
     */
    private Intent pendingIntent;

    private String lastSettingsJson;



    public boolean isBackPressed = false;

    public void showBackground(boolean val)
    {
        ImageView imageView = (ImageView) drawerLayout.findViewById(R.id.imageView1);

        // When val is true, the image is shown only if a background resource id is set; an id of 0
        // hides it instead.
        if (val) {
            imageView.setVisibility(View.VISIBLE);
            if(this.menuStyleConfig.backgroundResId != 0) {
                Bitmap imgBg = BitmapFactory.decodeResource(this.resources, this.menuStyleConfig.backgroundResId);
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


    // Class for handling JavaScript alert in webview.
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

           webView.setVisibility(View.INVISIBLE);

            if ((message != null) && (message.length() != 0)) {
                // Output javascript alert message.
                alertFragment.setShareText(message);
            }

            // Returning true tells WebView the alert was handled, so no built-in dialog appears.
            return true ;
        }
    }

    //Class for handling HTML (With WebView)
    private class PageWebViewClient extends WebViewClient {
        /**
         * Created lazily in onPageStarted and reused for every page. onPageFinished relies on
         * onPageStarted having run first.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient(){
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressDialog.hide();

            // Show the text of the first <code> element as a javascript alert.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");


        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if(progressDialog == null){
                // Prepare the loading screen.
                String loadingMessage = resources.getString(R.string.dialog_load_message);

                // Used for screen with indicator.
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(loadingMessage);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            progressDialog.show();


        }


        @Override
        public boolean  shouldOverrideUrlLoading(WebView view, String url) {

            // Replace the authorize URL with the stored link.
            if(linkUrl != null) {
                // When a link is stored, the fixed authorize URL is replaced with it. Every URL is
                // then loaded in this same view, and true is returned so the default handling does
                // not run.
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    url = linkUrl;
                }
            }

            view.loadUrl(url);

            return true;
        }
    }

}
