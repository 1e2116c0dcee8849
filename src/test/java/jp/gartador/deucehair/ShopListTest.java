/*
 * Robolectric tests of the shop category and shop list screens, run with
 * favorite_shop_category_flag set to "1" on the local server and reset in finally. They check the
 * shop counts in the category labels, the star toggles that save each member's favourites on the
 * server, the search that lists shops by category or by distance, and the favourites picked during
 * registration that stay on the device. star() finds the visible clickable ImageView of a shop's
 * row, and toggle() clicks it and waits until a different view is the shown one.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopListTest {

    @Test
    public void categoriesCountTheirShopsAndTheStarIsSavedOnTheServer() throws Exception {
        // the APPS reply's favorite_shop_category_flag: the drawer's shop row searches shops
        AppRun.server().setAppValue("favorite_shop_category_flag", "1");
        try {
            localserver.LocalServer server = AppRun.server();
            RootActivityImpl activity = ShopAccessTest.home();
            String member = AppRun.memberId();
            DrawerTest.openRow(activity, 7);
            HomeTest.assertScreen(activity, "fragment_main_search_shop");
            View categories = AppRun.fragment(activity, "fragment_main_search_shop").getView();
            // Each category label carries its shop count in brackets, so Tokyo (2) opens a list of
            // two shops.
            assertNotNull(AppRun.text(categories, "Kanagawa (1)"));
            ShopAccessTest.row(categories, "Tokyo (2)").performClick();
            HomeTest.assertScreen(activity, "fragment_shop");
            View list = AppRun.fragment(activity, "fragment_shop").getView();
            assertNotNull(AppRun.text(list, "Sample Salon East"));
            // The Yokohama shop belongs to the Kanagawa category, so the Tokyo list does not show
            // it.
            assertEquals(null, AppRun.text(list, "Sample Salon Yokohama"));

            // each star turns once the server's favourites reload shows the change
            toggle(list, "Sample Salon Central");
            // Starring Central (id 1) gives [1]; adding East gives two favourites; taking East off
            // again leaves [1].
            assertEquals(Collections.singletonList(1), server.getFavorites(member));
            toggle(list, "Sample Salon East");
            assertEquals(2, server.getFavorites(member).size());
            toggle(list, "Sample Salon East");
            assertEquals(Arrays.asList(1), server.getFavorites(member));

            // the favourites row lists the favourite shop alone
            DrawerTest.back(activity);
            AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_main_search_shop").isVisible(), 10000);
            // The favourites row is found by the app's own string resource, not by a hard-coded
            // label.
            ShopAccessTest.row(categories, activity.getString(R.string.favorite_shop)).performClick();
            HomeTest.assertScreen(activity, "fragment_shop");
            View favourites = AppRun.fragment(activity, "fragment_shop").getView();
            assertNotNull(AppRun.text(favourites, "Sample Salon Central"));
            assertEquals(null, AppRun.text(favourites, "Sample Salon East"));
        } finally {
            AppRun.server().setAppValue("favorite_shop_category_flag", "0");
        }
    }

    @Test
    public void theShopSearchListsByCategoryOrByDistance() throws Exception {
        // the shop's setting for several shops: the shop row offers the search screen first
        jp.gartador.deucehair.data.AppConfig.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        java.lang.reflect.Field field = jp.gartador.deucehair.data.AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        org.json.JSONObject custom = ((org.json.JSONObject) field.get(jp.gartador.deucehair.data.AppConfig.getInstance())).getJSONObject("APP_CUSTOMIZE");
        // The key is written with a unicode escape, and the same literal is used to set the value
        // and to reset it.
        custom.put("sh\u01a1w_multi_shop", true);
        AppRun.server().setAppValue("favorite_shop_category_flag", "1");
        try {
            RootActivityImpl activity = ShopAccessTest.home();
            DrawerTest.openRow(activity, 7);
            HomeTest.assertScreen(activity, "fragment_main_search_shop");
            java.util.List<View> buttons = MemberCardTest.clickables(AppRun.fragment(activity, "fragment_main_search_shop").getView());
            buttons.get(0).performClick(); // by list: the shops are fetched again
            HomeTest.assertScreen(activity, "fragment_category");
            assertNotNull(AppRun.text(AppRun.fragment(activity, "fragment_category").getView(), "Tokyo (2)"));
            DrawerTest.back(activity);
            AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_main_search_shop").isVisible(), 10000);
            buttons.get(1).performClick(); // by map: every shop by its distance
            HomeTest.assertScreen(activity, "fragment_shop");
            View list = AppRun.fragment(activity, "fragment_shop").getView();
            assertNotNull(AppRun.text(list, "Sample Salon Yokohama"));
            assertNotNull(AppRun.text(list, "Sample Salon Central"));
            // In the distance list each row shows a distance in km.
            assertNotNull(AppRun.text(list, "km"));
        } finally {
            custom.put("sh\u01a1w_multi_shop", false);
            AppRun.server().setAppValue("favorite_shop_category_flag", "0");
        }
    }

    @Test
    public void favouritesChosenWhileRegisteringAreKeptOnTheDevice() throws Exception {
        AppRun.server().setAppValue("favorite_shop_category_flag", "1");
        try {
            // Clearing the static member info makes the next launch behave like a new install.
            RootActivityImpl.memberInfo = null; // a new install
            RootActivityImpl activity = AppRun.launch();
            View form = AppRun.openRegistration(activity, "Taro").getView();
            View choose = null;
            for (View v : MemberCardTest.clickables(form)) {
                // Picks the clickable that is the second child of a LinearLayout whose first child
                // has no click listener; if several match, the last one wins.
                if (v.getParent() instanceof android.widget.LinearLayout && ((android.view.ViewGroup) v.getParent()).getChildAt(1) == v
                        && !((android.view.ViewGroup) v.getParent()).getChildAt(0).hasOnClickListeners()) {
                    choose = v;
                }
            }
            choose.performClick();
            HomeTest.assertScreen(activity, "fragment_category");
            ShopAccessTest.row(AppRun.fragment(activity, "fragment_category").getView(), "Tokyo (2)").performClick();
            HomeTest.assertScreen(activity, "fragment_shop");
            View list = AppRun.fragment(activity, "fragment_shop").getView();
            View star = star(list, "Sample Salon Central");
            star.performClick();
            // the star turns at once and the shop is kept in the device's preferences
            assertTrue(star(list, "Sample Salon Central") != star);
            // The device preference holds the chosen shop id followed by a comma, so one shop
            // gives "1,".
            assertEquals("1,", jp.gartador.deucehair.prefs.ServerClock.getInstance(activity).getShopId());
        } finally {
            AppRun.server().setAppValue("favorite_shop_category_flag", "0");
        }
    }

    static void toggle(View list, String shop) throws InterruptedException {
        View star = star(list, shop);
        star.performClick();
        // A row holds two star images and shows one of them, so the toggle is done when star()
        // returns a view other than the one clicked.
        AppRun.waitFor(() -> star(list, shop) != star, 10000);
    }

    /** The star of the shop's row that shows. */
    static View star(View list, String shop) {
        View row = AppRun.tappable(AppRun.text(list, shop));
        for (ImageView v : AppRun.views(row, ImageView.class)) {
            // Only the visible image with a click listener counts; the hidden image for the other
            // state is skipped.
            if (v.hasOnClickListeners() && v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("no star");
    }
}
