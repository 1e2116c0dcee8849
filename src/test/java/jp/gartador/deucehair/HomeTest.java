/*
 * Robolectric test of the home screen with automatic banner scrolling turned on. slide_on is set
 * through reflection on the AppConfig singleton and reset in a finally block. The test lets the
 * banner turn by advancing the main looper's clock and swipes it back. It then clicks both banners
 * and each of the five buttons, returning home through the back stack after each screen, and
 * finally finds the VIEW intent from the reserve button. Other tests use the static helpers pager,
 * later, assertScreen, backToTop, swipe and collect.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.deucehair.data.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeScrollsItsBannersAndItsBannersAndButtonsOpenTheirScreens() throws Exception {
        // the shop's setting that turns the banner's automatic scrolling on
        AppConfig.initialize(RuntimeEnvironment.getApplication());
        Field field = AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        // The APP_CUSTOMIZE object is changed in place, so the app reads slide_on as true when it
        // builds its home screen.
        JSONObject custom = ((JSONObject) field.get(AppConfig.getInstance())).getJSONObject("APP_CUSTOMIZE");
        custom.put("slide_on", true);
        try {
            RootActivityImpl activity = AppRun.launchRegistered();
            // The test waits for the adapter as well as the pager, because the pager can exist
            // before its pages are set.
            AppRun.waitFor(() -> pager(activity) != null && pager(activity).getAdapter() != null, 20000);
            ViewPager pager = pager(activity);
            // the two top_images of the APPS reply, turning by themselves
            assertEquals(2, pager.getAdapter().getCount());
            // Advances the clock by the configured slide interval plus 550 ms, so exactly one
            // automatic turn fires, from item 0 to 1. For example, an interval of 3000 means 3550
            // ms.
            later(550 + custom.getInt("time_slide_on"));
            assertEquals(1, pager.getCurrentItem());
            // A left-to-right drag from x=100 to x=1000 turns the pager back to item 0.
            swipe(pager, 100, 1000);
            assertEquals(0, pager.getCurrentItem());

            // banner 1 targets the coupon list, banner 2 its URL in the in-app browser
            pager.getChildAt(0).performClick();
            assertScreen(activity, "fragment_coupon");
            backToTop(activity);
            pager.getChildAt(1).performClick();
            assertScreen(activity, "fragment_web");
            assertEquals("http://127.0.0.1:18765/campaign", AppRun.fragment(activity, "fragment_web").getArguments().getString("MOVE_URL"));
            backToTop(activity);

            // the five buttons, labelled by the theme (the web button by the APPS reply's button 2)
            List<Button> buttons = new ArrayList<>();
            // collect walks depth-first under top_frame, so the list order matches the labels and
            // screens arrays.
            collect(AppRun.fragment(activity, "fragment_top").getView().findViewById(R.id.top_frame), buttons);
            String[] labels = {"スタンプ", "履歴", "お知らせ", "予約", "紹介"};
            String[] screens = {"fragment_stamp", "fragment_history", "fragment_news", null, "fragment_introduce"};
            assertEquals(5, buttons.size());
            for (int i = 0; i < 5; i++) {
                assertEquals(labels[i], buttons.get(i).getText().toString());
                buttons.get(i).performClick();
                // 1000 ms of looper time lets the click's transaction or intent run. A null screen
                // (the reserve button) starts an activity, so there is no fragment to return from.
                later(1000);
                if (screens[i] != null) {
                    assertScreen(activity, screens[i]);
                    backToTop(activity);
                }
            }
            // the reserve button opens the shop's reserve URL
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The loop pops started activities until it finds the first VIEW intent, skipping the
            // others.
            while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction())) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(intent);
            assertEquals("http://127.0.0.1:18765/reserve", intent.getDataString());
        } finally {
            custom.put("slide_on", false);
        }
    }

    static ViewPager pager(RootActivityImpl activity) {
        Fragment top = AppRun.fragment(activity, "fragment_top");
        // Returns null until fragment_top exists and has a view, so waitFor can poll this without
        // a NullPointerException.
        return top == null || top.getView() == null ? null : (ViewPager) top.getView().findViewById(R.id.viewPager);
    }

    static void later(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due in that window,
        // including delayed posts such as the banner's timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void assertScreen(RootActivityImpl activity, String tag) throws InterruptedException {
        // The tag must be both present and visible, so a fragment still being added or replaced
        // does not pass.
        AppRun.waitFor(() -> AppRun.fragment(activity, tag) != null && AppRun.fragment(activity, tag).isVisible(), 10000);
        AppRun.settle(700); // the screen builds itself (some after 400 ms)
    }

    static void backToTop(RootActivityImpl activity) throws InterruptedException {
        // With flags 0, popBackStack pops every entry above the one named "fragment_top" and keeps
        // that entry itself.
        activity.getSupportFragmentManager().popBackStack("fragment_top", 0);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top").isVisible(), 10000);
    }

    /** A finger dragging across the view from x0 to x1. */
    static void swipe(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        // The drag runs along the vertical middle of the view.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten MOVE events, 10 ms apart, each i/10 of the way across. For 100 to 1000 they land
            // at 190, 280, …, 1000.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        // UP comes 110 ms after DOWN at the end point. later(600) then lets the pager finish
        // settling on its new page.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
        later(600);
    }

    /**
     * Gathers Buttons depth-first in child order. Views that are neither Buttons nor ViewGroups
     * are skipped.
     */
    static void collect(View view, List<Button> out) {
        if (view instanceof Button) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
