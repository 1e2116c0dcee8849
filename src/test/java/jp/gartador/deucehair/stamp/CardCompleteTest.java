/*
 * Checks, under Robolectric, what happens when a member holding ten stamps opens the stamp card.
 * The test waits for the bronze completion overlay and then asks the local server for the rank,
 * the stamp count and the coupons. Finally it taps the overlay and checks that the card shows
 * again. The overlay helper finds that image among the root layout's children by the resource its
 * bitmap came from, so the test needs no view id for it. StampRun supplies the launch, the drawer
 * navigation and the clock-driven waiting.
 */
package jp.gartador.deucehair.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.gartador.deucehair.AppRun;
import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardCompleteTest {

    /**
     * Only the root layout's direct children are searched, and the first match is returned.
     * Returns null when none matches, which lets callers wait for the overlay to appear and to go
     * away.
     */
    static ImageView overlay(RootActivityImpl activity, int drawable) {
        ViewGroup root = activity.findViewById(R.id.root_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                // the image drawn from the resource, scaled to the screen
                android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                // A bitmap made from another bitmap, such as a scaled copy, records its source
                // rather than a resource id. The loop therefore walks back through the sources
                // until one was decoded from the resource, and reaching null means the image came
                // from elsewhere.
                while (b != null && shadowOf(b).getCreatedFromResId() != drawable) {
                    b = shadowOf(b).getCreatedFromBitmap();
                }
                if (b != null) {
                    return (ImageView) v;
                }
            }
        }
        return null;
    }

    /** Ten stamps fill the regular 5×2 card: they become its coupon, the member rises to bronze. */
    @Test
    public void aFullCardIsExchangedForItsCouponAndTheRankRises() throws Exception {
        RootActivityImpl activity = StampRun.launchWithStamps("install", 10);
        StampRun.openCard(activity);
        // runUntil advances the main looper in 50 ms steps, so the card's animations play out
        // before the overlay shows.
        StampRun.runUntil(() -> overlay(activity, R.drawable.stamp_complete_bronze) != null, 20000);

        String id = RootActivityImpl.memberInfo.getUserId();
        assertEquals("bronze", AppRun.server().getUserFields(id).get("stamp_rank"));
        // The 10 stamps held minus the 10 that the full card takes leaves a quantity of 0.
        assertTrue(AppRun.post("stamp_quantity", "users_id=" + id).contains("<quantity>0</quantity>"));
        // the full card's coupon (catalogue coupon 4) is the member's now
        assertTrue(AppRun.post("coupon_request", "users_id=" + id).contains("<coupons_id>4</coupons_id>"));

        // a tap on the overlay, once it has come in, shows the card again on the bronze sheet
        ImageView complete = overlay(activity, R.drawable.stamp_complete_bronze);
        // The test waits until the app enables the overlay before tapping it.
        StampRun.runUntil(complete::isEnabled, 10000);
        complete.performClick();
        StampRun.runUntil(() -> overlay(activity, R.drawable.stamp_complete_bronze) == null, 5000);
        assertNull(overlay(activity, R.drawable.stamp_complete_bronze));
        View card = StampRun.card(activity).getView();
        // No cell is filled, because the card's stamps were all taken.
        assertNull(card.findViewWithTag("STAMP_0"));
        assertTrue(StampRun.texts(card).contains("Bronze member after one full card."));
    }
}
