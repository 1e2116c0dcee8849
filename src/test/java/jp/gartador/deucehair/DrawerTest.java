/*
 * Robolectric tests for the left drawer and the back key. The first test opens the drawer and
 * checks its 11 slots, the labels and the news and coupon badge counts. It taps rows 1 to 10,
 * waiting for each matching fragment in the container, and checks that the reserve row sent a VIEW
 * intent. It also checks that tapping the current row changes nothing, that row 0 returns home,
 * and that a stamp given through the server while the app was away shows NEW. The second test sets
 * the s2c flag in AppConfig through reflection. Other tests use the helpers frames, closeAd,
 * openRow, back, shown, label and badge.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerRowsShowTheirBadgesAndOpenTheirScreens() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.navigation_left).performClick();
        // The drawer only slides while frames advances the clock and draws, and isDrawerOpen is
        // true only once the slide has ended.
        frames(activity, 500);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        // 11 slots; the news row counts the two unread news, the coupon row the four coupons
        ListView rows = activity.findViewById(R.id.left_drawer);
        // The adapter always has 11 slots, rows 0 to 10. A slot that is left out is hidden, not
        // removed.
        assertEquals(11, rows.getAdapter().getCount());
        assertEquals("お知らせ", label(rows, 4));
        assertEquals("2", badge(rows, 4));
        assertEquals("クーポン", label(rows, 9));
        assertEquals("4", badge(rows, 9));

        // each row opens its screen (the reserve row the shop's reserve page)
        String[] screens = {null, "MemberCardNewFragment", "StampFragment", "HistoryFragment", "NewsFragment3", "NewsFragment",
                "IntroduceFragment", "AccessFragment", null, "CouponFragment", "SettingFragment"};
        for (int row = 1; row < 11; row++) {
            tap(rows, row);
            if (screens[row] != null) {
                // The loop variable row changes on every pass, so the lambda cannot capture it.
                // The name is copied into an effectively final local instead.
                String screen = screens[row];
                // The test matches on the fragment's class name and also requires isVisible. This
                // way a fragment that is still being replaced does not count.
                AppRun.waitFor(() -> shown(activity).getClass().getSimpleName().equals(screen) && shown(activity).isVisible(), 10000);
                AppRun.settle(700); // the screen builds itself
            }
        }
        // Robolectric queues every started activity. The loop pops entries until it reaches the
        // VIEW intent that the reserve row sent.
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("http://127.0.0.1:18765/reserve", intent.getDataString());

        // a tap on the current row does nothing
        Fragment settings = shown(activity);
        // The back-stack depth is recorded so the test can prove that the repeated tap added no
        // transaction.
        int depth = activity.getSupportFragmentManager().getBackStackEntryCount();
        // Row 10 is the settings row, which is the last screen the loop opened.
        tap(rows, 10);
        assertSame(settings, shown(activity));
        assertEquals(depth, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Row 0 goes home. The test waits for fragment_top to become visible and then lets the
        // drawer slide shut.
        rows.getChildAt(0).findViewById(R.id.drawer_button).performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top").isVisible(), 10000);
        frames(activity, 500);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // a stamp given at the shop's counter while the app is away: the stamp row shows NEW
        assertEquals("", badge(rows, 2));
        // Posts a stamp for this member with qr code 1 directly to the server. leaveAndReturn
        // sends the app to the background and brings it back, so the app picks up the stamp from
        // outside.
        AppRun.post("qrcode_check", "users_id=" + AppRun.memberId() + "&qr_codes_id=1");
        MaintenanceTest.leaveAndReturn(activity);
        AppRun.waitFor(() -> badge(rows, 2).equals("NEW"), 10000);
    }

    @Test
    public void aStampRowThatShowsCouponsCountsThemAndTheLaterRowsMoveUp() throws Exception {
        // the shop's setting s2c: the stamp row opens the coupons, so the coupon slot is left out
        jp.gartador.deucehair.data.AppConfig.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        // The private "config" JSON of the AppConfig singleton is read by reflection and its
        // APP_CUSTOMIZE object is changed in place, so the launched app reads s2c as true.
        java.lang.reflect.Field field = jp.gartador.deucehair.data.AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        org.json.JSONObject custom = ((org.json.JSONObject) field.get(jp.gartador.deucehair.data.AppConfig.getInstance())).getJSONObject("APP_CUSTOMIZE");
        custom.put("s2c", true);
        try {
            RootActivityImpl activity = AppRun.launchRegistered();
            AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
            activity.findViewById(R.id.navigation_left).performClick();
            frames(activity, 500);
            ListView rows = activity.findViewById(R.id.left_drawer);
            // With s2c set, the stamp row (2) carries the count of four coupons.
            assertEquals("4", badge(rows, 2));
            // The later rows move up one slot: settings is now at row 9, and slot 10 stays in the
            // list as GONE.
            assertEquals("設定", label(rows, 9));
            assertEquals(View.GONE, rows.getChildAt(10).getVisibility());
            rows.getChildAt(2).findViewById(R.id.drawer_button).performClick();
            HomeTest.assertScreen(activity, "fragment_coupon");
        } finally {
            // The finally block puts s2c back to false whatever the outcome, because the change
            // was made on the shared configuration object.
            custom.put("s2c", false);
        }
    }

    @Test
    public void backLeavesAScreenAndOnHomeClosesTheApp() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        // The test waits for the ad as well as the pager and closes the ad first, so the back key
        // reaches the activity and not the dialog.
        AppRun.waitFor(() -> HomeTest.pager(activity) != null && AppRun.fragment(activity, "open_ad") != null, 20000);
        closeAd(activity);
        activity.findViewById(R.id.footer_coupon).performClick();
        HomeTest.assertScreen(activity, "fragment_coupon");
        // The first back press leaves the coupon screen for home. The second, on home, finishes
        // the activity.
        back(activity);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top").isVisible(), 10000);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheFirstRunScreenClosesTheApp() throws Exception {
        RootActivityImpl.memberInfo = null; // a new process, no member yet
        // launch starts without registering, so the first-run registration screen appears.
        RootActivityImpl activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_registration") != null, 20000);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** The screen refreshing for a while: the drawer slides as it is drawn. */
    static void frames(RootActivityImpl activity, int millis) {
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn into an offscreen bitmap the size of the root. The root must
        // already be laid out, because Bitmap.createBitmap throws for a width or height of zero.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Each pass advances the main looper by 16 ms and draws once. For 500 ms that is t = 0,
        // 16, …, 496, so 32 passes and 512 ms of clock.
        for (int t = 0; t < millis; t += 16) {
            HomeTest.later(16);
            root.draw(canvas);
        }
    }

    /** Taps the close button of the dialog ad. */
    static void closeAd(RootActivityImpl activity) {
        // The "open_ad" fragment and its dialog must already exist. Only direct children of
        // ibeacon_ad_frame are checked, and every ImageButton among them is clicked.
        androidx.fragment.app.DialogFragment ad = (androidx.fragment.app.DialogFragment) AppRun.fragment(activity, "open_ad");
        android.view.ViewGroup frame = ad.getDialog().findViewById(R.id.ibeacon_ad_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof android.widget.ImageButton) {
                frame.getChildAt(i).performClick();
            }
        }
        AppRun.idle();
    }

    /** Opens the drawer with its button and taps that row, as the user does. */
    static void openRow(RootActivityImpl activity, int row) throws InterruptedException {
        activity.findViewById(R.id.navigation_left).performClick();
        frames(activity, 500);
        // The drawer is first opened with its button and slid fully open, so the row is tapped the
        // way a user would do it.
        tap((ListView) activity.findViewById(R.id.left_drawer), row);
    }

    static void tap(ListView rows, int row) throws InterruptedException {
        // The click goes to the row's drawer_button and not to the row view itself. settle gives
        // the click 100 ms to take effect.
        rows.getChildAt(row).findViewById(R.id.drawer_button).performClick();
        AppRun.settle(100);
    }

    static Fragment shown(RootActivityImpl activity) {
        // Returns the fragment now in R.id.container, or null if it is empty.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String label(ListView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.drawer_button)).getText().toString();
    }

    static String badge(ListView rows, int row) {
        // textView1 in each row is the badge. Its text counts only while it is VISIBLE; otherwise
        // badge reports "".
        TextView badge = rows.getChildAt(row).findViewById(R.id.textView1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    static void back(RootActivityImpl activity) {
        // Sends a full key press, down and then up. idle lets the activity finish handling it
        // before the caller checks isFinishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.idle();
    }
}
