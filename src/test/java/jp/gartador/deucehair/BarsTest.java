/*
 * Launches the app as a registered member and checks that the header and footer buttons each bring
 * up their screen. It waits for the home pager and the "open_ad" dialog, then closes the ad. The
 * right header button opens the member card, and the left one opens and then closes the drawer.
 * Each footer tab is clicked in turn, and the menu tab must end with a visible NewsFragment in the
 * container.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import jp.gartador.deucehair.fragment.NewsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarsTest {

    @Test
    public void headerAndFooterButtonsOpenTheirScreens() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        // The launch ad is awaited as well as the pager, so it can be closed before any bar is
        // clicked.
        AppRun.waitFor(() -> HomeTest.pager(activity) != null && AppRun.fragment(activity, "open_ad") != null, 20000);
        DrawerTest.closeAd(activity);
        // header: the member card on the right, the drawer menu on the left
        activity.findViewById(R.id.navigation_right).performClick();
        HomeTest.assertScreen(activity, "fragment_member_card_new");
        activity.findViewById(R.id.navigation_left).performClick();
        DrawerTest.frames(activity, 500);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        // The second click on the left button closes the drawer again, so the footer loop starts
        // with no drawer open.
        activity.findViewById(R.id.navigation_left).performClick();
        DrawerTest.frames(activity, 500);

        // footer: each tab from wherever the user is
        int[] tabs = {R.id.footer_coupon, R.id.footer_access, R.id.footer_setting};
        // Screens match tabs by index: tabs[i] must bring up screens[i].
        String[] screens = {"fragment_coupon", "fragment_access", "fragment_setting"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            HomeTest.assertScreen(activity, screens[i]);
        }
        activity.findViewById(R.id.footer_menu).performClick();
        AppRun.waitFor(() -> {
            // The menu tab is checked by the fragment in R.id.container and its visibility, not by
            // a tag name.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return shown instanceof NewsFragment && shown.isVisible();
        }, 10000);
    }
}
