package jp.gartador.deucehair.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.echo.touch.StampDialog;

import java.util.List;
import java.util.Map;

import jp.gartador.deucehair.AppRun;
import jp.gartador.deucehair.RootActivityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TouchStampTest {

    /**
     * Robolectric runs a view animation that repeats without end at a standing clock: the stamp
     * dialog's spinning rings are stopped once shown (the dialog itself goes on as the app runs it).
     */
    static void stopEndlessAnimations(View v) {
        v.clearAnimation();
        v.clearAnimation(); // the rings start when the first image's entry ends
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                stopEndlessAnimations(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    static int recordsOfKind(String kind) throws Exception {
        int n = 0;
        for (Map<String, String> r : AppRun.server().getSdkRecords()) {
            n += kind.equals(r.get("kind")) ? 1 : 0;
        }
        return n;
    }

    /** A stamp of five feet pressed on the card: the NEC server keeps it, the shop adds a stamp. */
    @Test
    public void aStampPressedOnTheCardIsSentAndAdded() throws Exception {
        RootActivityImpl activity = StampRun.launchWithStamps("install", 1);
        StampRun.openCard(activity);
        AppRun.waitFor(() -> com.echo.touch.StampConfig.isEnabled(), 10000); // the SDK has its key
        Map<String, String> stamp = pressAGoodStamp(activity, 340, 800, 740, 800, 340, 1200, 740, 1200, 540, 1000);
        assertEquals("EC2040", stamp.get("function"));
        assertTrue(stamp.get("p_x5").startsWith("540.0"));
        assertNotNull(StampRun.card(activity).getView().findViewWithTag("STAMP_1"));
    }

    /**
     * A good stamp pressed on a card holding one stamp: the stamp dialog shows, the NEC server
     * keeps the press (returned) and the shop holds two stamps.
     */
    static Map<String, String> pressAGoodStamp(RootActivityImpl activity, float... feet) throws Exception {
        int necBefore = AppRun.server().getNecStamps().size();
        StampRun.press(activity, feet);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof StampDialog && shown.isShowing());
        stopEndlessAnimations(shown.getWindow().getDecorView());
        AppRun.waitFor(() -> StampRun.alertMessage() != null, 15000);

        List<Map<String, String>> nec = AppRun.server().getNecStamps();
        assertEquals(necBefore + 1, nec.size());
        assertTrue(AppRun.post("stamp_quantity", "users_id=" + RootActivityImpl.memberInfo.getUserId()).contains("<quantity>2</quantity>"));
        return nec.get(nec.size() - 1);
    }

    /**
     * Feet closer than the stamp's (2 mm apart): no stamp, the SDK records a rejected attempt; a good
     * press after it gives the stamp.
     */
    @Test
    public void touchPointsThatFormNoStampAreRejected() throws Exception {
        RootActivityImpl activity = StampRun.launchWithStamps("install", 1);
        StampRun.openCard(activity);
        AppRun.waitFor(() -> com.echo.touch.StampConfig.isEnabled(), 10000);
        int necBefore = AppRun.server().getNecStamps().size();
        int rejected = recordsOfKind("2");
        StampRun.press(activity, 500, 900, 540, 900, 520, 940);
        AppRun.waitFor(() -> {
            try {
                return recordsOfKind("2") == rejected + 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        AppRun.settle(500);
        assertEquals(necBefore, AppRun.server().getNecStamps().size());
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof StampDialog));
        assertEquals(null, StampRun.alertMessage());

        // a good press after the refused one still gives the stamp
        pressAGoodStamp(activity, 300, 760, 700, 760, 300, 1160, 700, 1160, 500, 960);
    }
}
