/*
 * Checks that opening the stamp card as a gold member with five stamps draws the gold 4×4 sheet,
 * its explanation text, the count and one dated cell per stamp. It also checks that the app then
 * reports those five stamps to the local server as seen.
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
import android.widget.TextView;

import jp.gartador.deucehair.AppRun;
import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampCardTest {

    /** A gold member's card: the gold sheet (4×4) of the APPS reply, its explanation, the stamps held. */
    @Test
    public void theCardShowsTheStampsTheServerHoldsOnTheSheetOfTheRank() throws Exception {
        RootActivityImpl activity = StampRun.launchWithStamps("install", 5, "stamp_rank=gold");
        View card = StampRun.openCard(activity);

        ViewGroup sheet = card.findViewById(R.id.stamp_frame);
        ImageView header = (ImageView) sheet.getChildAt(0);
        assertEquals(R.drawable.stamp_cardbase4_4_gold,
                shadowOf(((BitmapDrawable) header.getDrawable()).getBitmap()).getCreatedFromResId());
        assertTrue(StampRun.texts(card).contains("Gold member after four full cards."));
        assertTrue(StampRun.texts(card).contains("5"));
        for (int i = 0; i < 5; i++) {
            assertNotNull(card.findViewWithTag("STAMP_" + i));
            // The stamps were added at launch, so each cell shows today's month and day.
            assertEquals(new java.text.SimpleDateFormat("MM/dd").format(new java.util.Date()),
                    ((TextView) card.findViewWithTag("STAMP_TEXT_" + i)).getText().toString());
        }
        // Five stamps fill only cells 0 to 4, so no view carries the tag STAMP_5.
        assertNull(card.findViewWithTag("STAMP_5"));
        // the card saw the five stamps: the server keeps that as the member's seen count
        localserver.LocalServer server = AppRun.server();
        // The seen count reaches the server some time after the card shows, so the test waits for
        // it instead of reading it at once.
        AppRun.waitFor(() -> "5".equals(server.getUserFields(RootActivityImpl.memberInfo.getUserId()).get("UNREAD_STAMP_ADDNUM")), 10000);
    }
}
