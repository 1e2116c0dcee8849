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
package jp.gartador.deucehair;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.e.a.e;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.deucehair.beacon.BeaconManager;
import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.common.bitmapcache.BitmapFileStore;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.CryptoHelper;
import jp.gartador.deucehair.common.userhistory.UserHistory;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.DialogAdData;
import jp.gartador.deucehair.data.DialogAdItem;
import jp.gartador.deucehair.data.ShopCategoryData;
import jp.gartador.deucehair.data.ShopNews;
import jp.gartador.deucehair.data.MenuStyleConfig;
import jp.gartador.deucehair.data.UserSession;
import jp.gartador.deucehair.fragment.AuthFragment;
import jp.gartador.deucehair.fragment.FooterFragment;
import jp.gartador.deucehair.fragment.IbeaconDialogFragment;
import jp.gartador.deucehair.fragment.NavigationFragment;
import jp.gartador.deucehair.fragment.TopFragment;
import jp.gartador.deucehair.fragment.registration.RegistrationTopFragment;
import jp.gartador.deucehair.network.loader.NetworkClient;

/**
 * Serves as the callback target for beacon events, logging, the beacon dialog and network
 * responses, as the implemented interfaces require.
 */
public class RootActivityImpl extends e implements BeaconManager.BeaconListener, LoggingFragment.Logger, IbeaconDialogFragment.DialogCallback, NetworkClient.ResponseListener {

    DrawerLayout mDrawerLayout;
    private AlertDialog callDialog;
    /**
     * Both buttons of the call dialog clear this, and so does clearCallPending.
     */
    private boolean callPending;

    /**
     * Both buttons of the call confirmation dialog reset this to 0.
     */
    public int callState;

    private BeaconManager beaconClient;

    int counter;
    /**
     * Guards startBeaconScan so scanning is set up once. It is reset to false only when Bluetooth
     * is off, which lets a later call try again.
     */
    private boolean beaconStarted;
    public UserHistory userHistory;
    public BitmapFileStore cacheObject;
    private boolean appLaunched;
    /**
     * When true, setUpMainScreen opens the ad news item instead of looking for a dialog ad. It is
     * set when an active dialog ad is opened.
     */
    private boolean beaconNotified;
    private MediaPlayer audioPlayer;

    /**
     * These fields are static, so a new activity instance in the same process sees the values an
     * earlier instance left.
     */
    public static MenuStyleConfig menuStyleConfig = new MenuStyleConfig();
    public static UserSession memberInfo;
    public static AppConfig2 appSettings = new AppConfig2();
    public static ShopCategoryData appState2 = new ShopCategoryData();
    public static ShopNews bootInfo = new ShopNews();
    public static DialogAdData beaconManager = new DialogAdData();
    private String installTag;
    private boolean isDialogShowing;
    /**
     * 30000 milliseconds, that is 30 seconds.
     */
    public static int timeoutMillis = 30000;

    private Resources resources;
    public static boolean isDebug = false;

    private androidx.e.a.i fragmentManager;
    private androidx.e.a.o fragmentTransaction;
    private TopFragment fragment01;
    public NavigationFragment navigationFragment;
    public FooterFragment footerFragment;
    public float screenWidth;
    private RegistrationTopFragment inviteController;
    private String adNewsId;

    public final String[] permissionList;
    public final int cameraRequestCode;
    public final int callRequestCode;
    public final int contactsRequestCode;
    private float density;
    public float scaleFactor;
    public ButtonAdapter buttonAdapter;
    public boolean hasIntroUrl;
    public boolean hasFragmentRoute;
    public boolean hasNewItems;
    public boolean hasChoice;
    public boolean hasMemberCard;
    public boolean hasMailAddress;
    public boolean hasCoupon;
    public boolean hasStamp;
    public boolean hasStampPage;
    public boolean hasNewsLink;
    public boolean hasLinkB;
    public boolean hasRemoteConfig;

    /**
     * Wraps one Button per drawer row; setUpDrawer builds 11 or 12 of these for the ButtonAdapter.
     */
    public class ButtonHolder {
        private Button button1;
        public void setButton(Button button){
            this.button1 = button;
        }

        }

    /**
     * Receives the text that onPageFinished's injected script passes to alert().
     */
    private class AuthChromeClient extends WebChromeClient {
        /**
         * Returning true tells the WebView the app has handled the alert, so no default alert
         * dialog is drawn.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Hides the WebView before handing over the code, so the page is no longer visible
            // once a code arrives.
            authWebView.setVisibility(View.INVISIBLE);
            // A null or empty alert text is ignored and onAuthCode is not called.
            if (message != null && message.length() != 0) {
                authFragment.onAuthCode(message);
            }
            return true;
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        /**
         * Created lazily on the first page start and reused for every later page of this client.
         */
        private ProgressDialog progressDialog;

        public AuthWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner before running the script, since the script only reads the
            // finished page.
            progressDialog.hide();
            // hand the text of the page's first <code> element to onJsAlert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Built only once; later page starts only show the existing dialog again.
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
            // The fixed authorize address is replaced with authUrl when authUrl is set. Every
            // other URL loads unchanged in this same WebView.
            view.loadUrl(authUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? authUrl : url);
            // Returning true stops the WebView's own handling, so all navigation stays inside this
            // WebView.
            return true;
        }
    }

    // re-encrypts the stored OAuth token and secret once, then marks CRYPT_TYPE as 1
    private void upgradeTokenEncryption() {

        // The preferences name joins prefix and suffix with an underscore; for example, prefix "a"
        // and suffix "b" give "a_b". setUpMainScreen builds the same name.
        String appName = AppConfig.getInstance().getPrefsPrefix() + "_" + AppConfig.getInstance().getPrefsSuffix();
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
                byte[] bytes = Base64.decode(encrypted, 0);
                encrypted = new String(bytes);
                // A CryptoHelper is constructed with the application context before each static
                // decrypt or encrypt call. The instance itself is not kept.
                new CryptoHelper(this.getApplicationContext());
                decrypted = CryptoHelper.decrypt(this, encrypted);
            }
            encrypted = preferences.getString("OAUTH_TOKEN_SECRET", null);
            String decrypted_secret = null;
            if (encrypted != null) {
                byte[] bytes = Base64.decode(encrypted, 0);
                encrypted = new String(bytes);
                new CryptoHelper(this.getApplicationContext());
                decrypted_secret = CryptoHelper.decrypt(this, encrypted);
            } else {
                decrypted = "";
            }
            if (decrypted != null) {
                new CryptoHelper(this.getApplicationContext());
                // The plain value is encrypted again and wrapped in Base64 with flag 0 (DEFAULT),
                // matching the decoding at the top.
                String r = Base64.encodeToString(CryptoHelper.encrypt(this, decrypted).getBytes(), 0);
                edit.putString("OAUTH_TOKEN", r);
            }
            if (decrypted_secret != null) {
                new CryptoHelper(this.getApplicationContext());
                String r2 = Base64.encodeToString(CryptoHelper.encrypt(this, decrypted_secret).getBytes(), 0);
                edit.putString("OAUTH_TOKEN_SECRET", r2);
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
                    // Runs first so mDrawerLayout is assigned before the shadow lookup below uses
                    // it.
                    setUpDrawer();
                    androidx.e.a.d tmp_fragment = fragmentManager.a("fragment_navigation");
                    // Each of the three blocks builds its fragment only when tmp_fragment is null.
                    // The new fragment receives this activity through setRootActivity.
                    if (tmp_fragment == null) {
                        fragmentTransaction = fragmentManager.a();
                        navigationFragment = new NavigationFragment();
                        navigationFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.a(R.id.header,navigationFragment,"fragment_navigation");
                        fragmentTransaction.a("fragment_navigation");
                        fragmentTransaction.c();
                    }
                    ImageView mRootShadow = (ImageView) mDrawerLayout.findViewById(R.id.root_shadow);
                    // menuStyleConfig.hideShadow decides the shadow's visibility. INVISIBLE keeps
                    // the view's space in the layout.
                    if(menuStyleConfig.hideShadow){
                        mRootShadow.setVisibility(View.INVISIBLE);
                    }else{
                        mRootShadow.setVisibility(View.VISIBLE);
                    }

                    //フッター生成
                    tmp_fragment = fragmentManager.a("fragment_footer");
                    if (tmp_fragment == null) {
                        fragmentTransaction = fragmentManager.a();
                        footerFragment = new FooterFragment();
                        footerFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.a(R.id.footer,footerFragment,"fragment_footer");
                        fragmentTransaction.a("fragment_footer");
                        fragmentTransaction.c();
                    }

                    // Initialize the first Fragment
                    tmp_fragment = fragmentManager.a("fragment_top");
                    if (tmp_fragment == null) {
                        fragmentTransaction = fragmentManager.a();
                        fragment01 = new TopFragment();
                        fragment01.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.a(R.id.container, fragment01,"fragment_top");
                        fragmentTransaction.a("fragment_top");
                        fragmentTransaction.c();
                    }

                    String appName = AppConfig.getInstance().getPrefsPrefix() + "_"
                            + AppConfig.getInstance().getPrefsSuffix();
                    SharedPreferences preferences = getSharedPreferences(appName, 0);
                    // Registration is shown when the install tag is anything but INSTALL_END or
                    // when the user id is empty. Otherwise the chain goes on to the beacon news
                    // item or a dialog ad.
                    if (!installTag.equals("INSTALL_END") || memberInfo.getUserId().equals("")) {
                        getSupportFragmentManager().a().b(footerFragment).c();

                        SharedPreferences.Editor edit = preferences.edit();
                        // Removing INSTALL_TAG means the next launch starts without a stored tag.
                        edit.remove("INSTALL_TAG");
                        edit.apply();

                        fragmentTransaction = fragmentManager.a();
                        tmp_fragment = fragmentManager.a("fragment_registration");
                        if (tmp_fragment == null) {
                            inviteController = new RegistrationTopFragment();
                            inviteController.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.b(R.id.container, inviteController,"fragment_registration");
                            fragmentTransaction.a("fragment_registration");
                            fragmentTransaction.c();
                        }

                    } else if (beaconNotified) {
                        openAdNews(adNewsId);
                    } else if(appSettings.isDialogAdEnabled()) {
                        // If the ad data fails to load, the Runnable returns here, and
                        // refreshDrawer at the end is skipped.
                        if(!beaconManager.loadData(RootActivityImpl.this)){
                            return;
                        }
                        // Only the first active item is opened. Setting beaconNotified keeps later
                        // runs on the ad news branch instead of reopening ads.
                        for (DialogAdItem item : beaconManager.getItems()) {
                            if (item.isActive()) {
                                beaconNotified = true;
                                openDialogAd("-1",String.valueOf(item.getId()));
                                break;
                            }
                        }
                    } else {
                        beaconNotified = false;
                    }
                    // Reached on every branch except the early return, so the drawer reflects any
                    // login or registration state just set.
                    refreshDrawer();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Set as soon as the Runnable is posted, before it has run on the main thread.
        appLaunched = true;
    }

    private void setUpDrawer() {
        try {
            // The drawer is locked closed, so a swipe cannot open it.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.g(Gravity.LEFT);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ListView eFinished;
            eFinished = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);
            eFinished.setBackgroundColor(menuStyleConfig.backgroundColor);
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
            if (menuStyleConfig.dividerColor != 0) {
                eFinished.setDivider(new ColorDrawable(menuStyleConfig.dividerColor));
                eFinished.setDividerHeight(1);
            } else {
                eFinished.setDivider(new ColorDrawable(0));
                eFinished.setDividerHeight(0);
            }
            // The list's layout width is screenWidth and its height is density, both truncated to
            // int.
            DrawerLayout.d dh = new DrawerLayout.d((int)screenWidth, (int)density);

            dh.a = Gravity.LEFT;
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
                    refreshDrawer();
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
        if (appSettings.getLinkUrl() != null
                && !appSettings.getLinkUrl().equals("")) {
            // 外部ブラウザで展開
            Uri pageUrl = Uri.parse(appSettings.getLinkUrl());
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW, pageUrl);
            startActivity(browserIntent);
        } else if (appSettings.getPhoneNumber() != null &&
                !appSettings.getPhoneNumber().equals("")) {
            showCallConfirm(appSettings.getPhoneNumber());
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
                beaconClient = new BeaconManager(RootActivityImpl.this);
                beaconClient.setListener(RootActivityImpl.this);
                int result = beaconClient.startScanning();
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
                                startTimedVibration();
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

    public void refreshDrawerItem(int num) {


        // Rows are not rebadged for a user who is not logged in; a null or empty user id returns
        // early.
        if (memberInfo.getUserId()== null
                || memberInfo.getUserId().equals("")) {
            // skip badging if not logged in.
            return;
        }
        ListView eFinished = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);
        // getChildAt counts from the first visible row, and the existing child is passed back so
        // the adapter can rebind it.
        View view1 = eFinished.getChildAt(num);
        eFinished.getAdapter().getView(num, view1, eFinished);

        // Badges in the header and footer are refreshed with the drawer row.
        navigationFragment.updateBadge();
        footerFragment.updateBadge();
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
                                callState = 0;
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
                                callState = 0;
                            }
                        }).create();
        // The dialog cannot be cancelled, so the user must pick Yes or No, and both reset
        // callPending and callState. The dialog is stored in callDialog and not shown here;
        // requestCallPermission runs next.
        callDialog.setCancelable(false);
        requestCallPermission();

    }

    public void trackEvent(String _pattern,String _label){
        // Forwards the pattern and label to dispatchRequest with a null third argument.
        dispatchRequest(_pattern,_label,(Object) null);
    }
}
