/*
 * Robolectric tests for the dialog ad that appears after a registered launch. The first test finds
 * the dialog's TextViews in layout order and checks the title, the body and the link. It then taps
 * inside the link's URL, which should open the in-app web screen and close the dialog. The second
 * test stores today's date under DIALOG_AD_DATE before launch, using the same key and format the
 * app writes, and then expects no ad at all. The static helpers prefs, today, tap and collect are
 * package-visible.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.gartador.deucehair.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogAdTest {

    @Test
    public void theFirstActiveAdIsShownAndItsLinkOpens() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        // waitFor polls for the "open_ad" fragment for up to 20000 ms. settle then gives the
        // dialog time to finish showing before its views are read.
        AppRun.waitFor(() -> AppRun.fragment(activity, "open_ad") != null, 20000);
        AppRun.settle(300);
        Dialog dialog = ((DialogFragment) AppRun.fragment(activity, "open_ad")).getDialog();
        assertTrue(dialog.isShowing());
        // ad 3 is inactive, ad 1 is the first active one (ad 2 is active too)
        List<TextView> texts = new ArrayList<>();
        // collect walks depth-first in child order, so indexes 0, 1 and 2 are the first three
        // TextViews in the dialog's layout: title, body and link.
        collect(dialog.getWindow().getDecorView(), texts);
        assertEquals("Spring campaign", texts.get(0).getText().toString());
        assertEquals("Book a colour and get a free treatment.", texts.get(1).getText().toString().trim());
        // Showing the ad has to record today's date in the yyyy/MM/dd form that today() builds,
        // because the once-a-day test depends on that value.
        assertEquals(today(), prefs().getString("DIALOG_AD_DATE", ""));

        TextView link = texts.get(2);
        assertEquals("Details\nhttp://127.0.0.1:18765/campaign", link.getText().toString());
        // In "Details\nhttp…", indexOf("http") is 8, and adding 5 gives 13. That offset is a
        // character inside the URL, so the tap lands on the link and not on the "Details" label.
        tap(link, link.getText().toString().indexOf("http") + 5);
        HomeTest.assertScreen(activity, "fragment_web");
        assertEquals("http://127.0.0.1:18765/campaign", AppRun.fragment(activity, "fragment_web").getArguments().getString("MOVE_URL"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAdIsShownOnlyOnceADay() throws Exception {
        // prefs() builds its file name from the AppConfig instance, so AppConfig must be
        // initialized before prefs() is called.
        AppConfig.initialize(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the date is stored before the launch reads it.
        prefs().edit().putString("DIALOG_AD_DATE", today()).commit();
        RootActivityImpl activity = AppRun.launchRegistered();
        // The test waits for the home pager instead of the ad, because no ad should appear. The
        // extra 300 ms gives a late "open_ad" fragment time to be added before assertNull runs.
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        AppRun.settle(300);
        assertNull(AppRun.fragment(activity, "open_ad"));
    }

    static SharedPreferences prefs() {
        // The name is the pref key and the pallet app id joined by "_". Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), 0);
    }

    static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    /** A finger tapping the character at that offset. */
    static void tap(TextView view, int offset) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // getPrimaryHorizontal is in layout coordinates, so the left padding is added to convert
        // it to view coordinates. The extra pixel moves the tap off the glyph's left edge and into
        // the character. y is the vertical middle of that line, shifted by the top padding.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 1;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP event at the same point, 50 ms apart, make a short tap on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idle runs the work the click queued, so the caller's assertions see its effects.
        AppRun.idle();
    }

    /**
     * Gathers TextViews depth-first in child order; a matched view is added and not searched
     * further. Button extends TextView, so buttons are collected too.
     */
    static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
