/*
 * Launches a registered member and closes the opening ad, then waits for a Top screen view. It
 * opens the menu from the footer and taps the first category row. The test passes if the recorded
 * Analytics hits include the Menu screen view and the category event.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import jp.gartador.deucehair.fragment.NewsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void screensAndEventsReachAnalytics() throws Exception {
        // Clearing first keeps hits from earlier tests in this JVM from satisfying the waits.
        GoogleAnalytics.clearSentHits();
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null && AppRun.fragment(activity, "open_ad") != null, 20000);
        DrawerTest.closeAd(activity);
        AppRun.waitFor(() -> sent("screenview", "&cd", "Top"), 10000);

        activity.findViewById(R.id.footer_menu).performClick();
        AppRun.waitFor(() -> sent("screenview", "&cd", "Menu"), 10000);
        NewsFragment menu = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        AppRun.views(menu.getView(), NewsFragment.CategoryRow.class).get(0).performClick();
        assertTrue(sent("event", "&ec", "Menu") && sent("event", "&ea", "MenuCategoryAction"));
    }

    private static boolean sent(String type, String key, String value) {
        for (Map<String, String> hit : GoogleAnalytics.getSentHits()) {
            // Each call checks one key of one hit, so the two calls at the assertion may match
            // different hits.
            if (type.equals(hit.get("&t")) && value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }
}
