/*
 * Hosts the app's main Android activity. It builds the slide-out menu rows and their badges, runs
 * an embedded WebView whose page text is pulled out through a JavaScript alert, and reacts to
 * lifecycle, permission and notification events. The static flags isDebug and isActive2 are set in
 * onStart and cleared in onPause. isActive survives process death through SharedPreferences,
 * written in onSaveInstanceState and read back in onRestoreInstanceState. The adapter takes shared
 * data from the static memberInfo and cacheManager and uses the activity's has* flags to choose
 * which menu slot each row shows.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.e.a.e;
import java.util.List;

import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.data.UserSession;

public class RootActivityImpl extends e implements jp.gartador.deucehair.beacon.BeaconManager.BeaconListener, jp.gartador.deucehair.common.base.LoggingFragment.Logger, jp.gartador.deucehair.fragment.IbeaconDialogFragment.DialogCallback, jp.gartador.deucehair.network.loader.NetworkClient.ResponseListener {
    /**
     * Written under the isBrowser key when state is saved, and read back (then removed) on
     * restore.
     */
    public static boolean isActive;
    /**
     * Shared static data for badge counts; getView dereferences it without a null check, so it
     * must be set before the menu is drawn.
     */
    public static UserSession memberInfo;
    public static int timeoutMillis = 30000;
    /**
     * True between onStart and onPause, exactly like isActive2.
     */
    public static boolean isDebug;
    public static boolean isActive2;
    /**
     * Created when the class loads and shared by all instances; the adapter compares its d() value
     * with memberInfo.s() to decide whether to show a NEW badge.
     */
    public static StampCard cacheManager = new StampCard();
    public jp.gartador.deucehair.fragment.IntroduceFragment alertFragment;
    public jp.gartador.deucehair.fragment.NavigationFragment navigationFragment;
    public jp.gartador.deucehair.network.loader.NetworkClient networkClient;
    private Context appContext;
    private Resources resources;
    private androidx.e.a.i fragmentManager;
    public AlertDialog confirmDialog;
    private WebView webView;
    private String linkUrl;
    private jp.gartador.deucehair.beacon.BeaconManager beaconClient;
    public jp.gartador.deucehair.common.dialog.TimelineImageSaver imageSaver;
    public jp.gartador.deucehair.common.bitmapcache.BitmapFileStore bitmapFileStore;
    public final String[] permissionList;
    private boolean isCallPermissionRequested;
    private boolean isStoragePermissionRequested;
    int counter;
    public final int cameraRequestCode;
    public float scaleFactor;
    private boolean isDialogShowing;
    private boolean isAwaitingPermission;
    private boolean isThemeRequested;
    public boolean isPaused;
    public final boolean isDebug2;
    public boolean firstLaunch;
    public boolean hasRemoteConfig;
    public boolean hasLinkB;
    public boolean hasMailAddress;
    public boolean hasNewItems;
    public boolean hasNewsLink;
    public boolean hasCoupon;
    public boolean hasStamp;
    public boolean guestMode;
    public boolean hasStampPage;
    public boolean hasCouponUrl;
    public int callState;
    private int installStep;
    private boolean isDetailOpen;
    private boolean beaconNotified;
    private Intent pendingIntent;
    private boolean externalOpened;


    /**
     * Item type for ButtonAdapter; getView fetches the holder for a position but draws the row
     * from the position and the activity's flags alone.
     */
    public class ButtonHolder {
        private Button button;

        public void setButton(Button button) {
            this.button = button;
        }
    }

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
                if (hasCoupon && !hasStampPage && position >= 9) {
                    // Example: with hasCoupon and no stamp page, row 9 sets up slot 10, and row 10
                    // would map to slot 11, which is past the last slot, so it is left blank.
                    shiftedPosition = position + 1;
                    if (shiftedPosition >= 11) {
                        enabled = false;
                    } else {
                        enabled = setupMenuButton(shiftedPosition, button);
                    }
                } else if (hasNewsLink && !guestMode && !hasStampPage && position >= 4) {
                    shiftedPosition = position + 1;
                    if (shiftedPosition >= 11) {
                        enabled = false;
                    } else {
                        enabled = setupMenuButton(shiftedPosition, button);
                    }
                } else if (!hasStamp || position < 5) {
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
            // When memberInfo.b() returns an empty string, no badge work is done and the hiding of
            // overflow rows further down is skipped as well.
            if (memberInfo.b().equals("")) {
                return view;
            }
            TextView textView = (TextView) view.findViewById(jp.gartador.deucehair.R.id.textView1);
            // Hidden first (invisible but still taking space), so a recycled row never keeps an
            // old badge.
            textView.setVisibility(4);
            int count;
            // Row 2's badge source depends on the flags: the size of o() under hasNewsLink,
            // otherwise the size of p() under hasCoupon, otherwise a possible NEW marker.
            if (position == 2) {
                if (hasNewsLink) {
                    if (memberInfo.o() != null) {
                        count = memberInfo.o().size();
                    } else {
                        count = 0;
                    }
                } else if (hasCoupon) {
                    if (memberInfo.p() != null) {
                        count = memberInfo.p().size();
                    } else {
                        count = 0;
                    }
                } else if (cacheManager.d() > 0) {
                    int lastSeenCount = memberInfo.s();
                    int newCount = cacheManager.d();
                    // NEW (count 1) appears only when none of these flags is set and d() has grown
                    // past s(); for example, d()=5 and s()=3 give 1, and d()=3 with s()=3 gives 0.
                    if (!hasRemoteConfig && !hasMailAddress && !hasNewsLink && !hasCoupon && !hasStamp && newCount > lastSeenCount) {
                        count = 1;
                    } else {
                        count = 0;
                    }
                } else {
                    count = 0;
                }
            } else if (position == 3) {
                // Row 3 shows no count on first launch, under hasLinkB, or when r() has no list.
                if (firstLaunch || hasLinkB || memberInfo.r() == null) {
                    count = 0;
                } else {
                    count = memberInfo.r().size();
                }
            } else if (position == 4) {
                // With a stamp page, row 4 uses the same NEW rule as row 2; without one, it counts
                // the entries of o().
                if (hasStampPage) {
                    if (cacheManager.d() > 0) {
                        int lastSeenCount2 = memberInfo.s();
                        count = cacheManager.d() > lastSeenCount2 ? 1 : 0;
                    } else {
                        count = 0;
                    }
                } else if (memberInfo.o() != null) {
                    count = memberInfo.o().size();
                } else {
                    count = 0;
                }
            } else if (position == 8) {
                // Row 8 can only show NEW, and only when hasNewItems is set.
                if (hasNewItems && cacheManager.d() > 0) {
                    int lastSeenCount3 = memberInfo.s();
                    count = cacheManager.d() > lastSeenCount3 ? 1 : 0;
                } else {
                    count = 0;
                }
            } else if (position == 9) {
                // Row 9 counts p() only when neither coupon flag is set.
                if (!hasCouponUrl && !hasCoupon && memberInfo.p() != null) {
                    count = memberInfo.p().size();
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
                textView.setVisibility(4);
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
                textView.setVisibility(0);
            }
            // Removes (GONE) rows whose shifted slot would exceed 10, for example position 10
            // under hasCoupon or position 10 under hasStamp.
            if ((hasCoupon && position >= 9 || hasStamp && position >= 5) && position + 1 > 10) {
                view.setVisibility(8);
            }
            return view;
        }
    }

    /**
     * Shows a spinner while a page loads, then injects script that turns the page's code element
     * into an alert picked up by JsAlertChromeClient.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // progressDialog is created in onPageStarted, so this depends on that callback having
            // run for this client first.
            this.progressDialog.hide();
            // Alerts the text of the first child of the first code element; a page without one
            // produces no alert, and the share text is then left unchanged.
            webView.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Created once per client and reused for later pages; progress style 0 is the spinner
            // style.
            if (this.progressDialog == null) {
                String string = resources.getString(jp.gartador.deucehair.R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(webView.getContext());
                this.progressDialog.setMessage(string);
                this.progressDialog.setProgressStyle(0);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A request for the Twitter OAuth authorize page is swapped for linkUrl when one has
            // been stored; every other URL loads unchanged.
            if (linkUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = linkUrl;
            }
            webView.loadUrl(url);
            // Returning true after loading the URL ourselves keeps every navigation inside this
            // WebView.
            return true;
        }
    }

    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The WebView is hidden on any alert, even an empty one, but only a non-empty message
            // reaches setShareText.
            webView.setVisibility(4);
            if (!(message == null || message.length() == 0)) {
                alertFragment.setShareText(message);
            }
            // Returning true tells the WebView the alert was handled, so no system dialog appears.
            return true;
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
        // is dismantled, then receivers are unregistered before the superclass call.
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
        jp.gartador.deucehair.beacon.BeaconManager beaconManager = this.beaconClient;
        androidx.e.a.i fragmentManager = this.fragmentManager;
        if (!(fragmentManager == null || fragmentManager.f() == null)) {
            this.fragmentManager.f().size();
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
        isDebug = false;
        isActive2 = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code maps to one permission; any code other than 1000 to 1002 is checked
        // against external storage.
        switch (requestCode) {
            case 1000:
                // The error dialog appears only when the check result is nonzero and no rationale
                // should be shown, which after a denial means the user chose not to be asked
                // again; any other outcome returns quietly.
                if (androidx.core.a.a_2.a(this, "android.permission.CAMERA") != 0
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                    break;
                }
                return;
            case 1001:
                if (androidx.core.a.a_2.a(this, "android.permission.CALL_PHONE") != 0
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE")) {
                    break;
                }
                return;
            case 1002:
                if (androidx.core.a.a_2.a(this, "android.permission.READ_PHONE_STATE") != 0
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                    break;
                }
                return;
            default:
                if (androidx.core.a.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0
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
                    int size = RootActivityImpl.this.fragmentManager.f().size();
                    // Takes the last entry of fragmentManager.f().
                    androidx.e.a.d fragment = (androidx.e.a.d) RootActivityImpl.this.fragmentManager.f().get(size - 1);
                    if (fragment != null) {
                        String tag = fragment.getTag();
                        // Only when that entry is tagged something other than fragment_top is
                        // fragmentManager.a called with "fragment_top" and 0.
                        if (tag != null && !tag.equals("fragment_top")) {
                            RootActivityImpl.this.fragmentManager.a("fragment_top", 0);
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
        isActive = sharedPreferences.getBoolean("isBrowser", false);
        edit.remove("isBrowser");
        edit.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three must pass hasPermissions for the fast path; write access to storage is also
        // checked on its own.
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH"};
        boolean hasAll = hasPermissions(this, permissions);
        if (androidx.core.a.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0 && hasAll) {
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
                        if (androidx.core.a.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 || !hasAll) {
                            String[] ungrantedPermissions = filterUngrantedPermissions(this, permissions);
                            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") || !this.isStoragePermissionRequested) {
                                this.isStoragePermissionRequested = true;
                                androidx.core.app.ActivityCompat.requestPermissions(this, ungrantedPermissions, this.counter);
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
                    this.callState = 0;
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
        edit.putBoolean("isBrowser", isActive);
        edit.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A pending intent from an earlier visit is discarded on every start.
        this.pendingIntent = null;
        isDebug = true;
        isActive2 = true;
        acquireWakeLock();
        // Reset on every start, so the storage request flag never carries over from a previous
        // visit.
        this.isStoragePermissionRequested = false;
    }

}
