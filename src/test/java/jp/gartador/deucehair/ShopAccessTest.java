/*
 * Robolectric tests that start a registered member at home through home() and then drive the shop
 * access screens. They check the main shop's details and static map, the call, map, mail and web
 * links with the intents they start, the recycled cells of the choice grid and its fixed shops,
 * and the favourite button, whose result is read back from the local server's records. The
 * AppConfig JSON and the server's app values outlive a test, so each test that changes them puts
 * them back in a finally block. ShopListTest also calls home() and row().
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopAccessTest {

    @Test
    public void accessShowsTheMainShopAndItsCallMapMailWebAndBranchLinks() throws Exception {
        RootActivityImpl activity = home();
        // Drawer row 7 opens the access page only while favorite_shop_category_flag is off; the
        // tests that set it to "1" reach the shop search screen through the same row.
        DrawerTest.openRow(activity, 7);
        HomeTest.assertScreen(activity, "fragment_access");
        View screen = AppRun.fragment(activity, "fragment_access").getView();
        // the main shop is the last of the APPS reply's shops, the others are its branches
        assertNotNull(AppRun.text(screen, "Sample Salon East"));
        // The address string is not empty, so the expected text is the postcode and address joined
        // by a newline.
        assertNotNull(AppRun.text(screen, "2-2-2 Sumida, Tokyo".isEmpty() ? "" : "130-0001\n2-2-2 Sumida, Tokyo"));
        assertNotNull(AppRun.text(screen, "03-0000-0002"));
        // its static map, asked of the map service at the shop's place, rounded to the map's square
        java.lang.reflect.Field mapField = jp.gartador.deucehair.fragment.AccessFragment.class.getDeclaredField("mapImage");
        mapField.setAccessible(true);
        android.widget.ImageView mapImage = (android.widget.ImageView) mapField.get(AppRun.fragment(activity, "fragment_access"));
        // The map is fetched in the background, so the test polls for up to 10 seconds before it
        // reads the drawable.
        AppRun.waitFor(() -> mapImage.getDrawable() != null, 10000);
        assertEquals(mapImage.getLayoutParams().width, mapImage.getDrawable().getIntrinsicWidth());
        // If this fails, the message lists every map request the server recorded, so a wrong
        // centre or size shows up at once.
        assertTrue(AppRun.server().getMapRequests().toString(), AppRun.server().getMapRequests().stream().anyMatch(r -> r.contains("?center=35.7101,139.8107&zoom=15&size=300x300")));

        // Drains the intents started during launch, so that next() below sees only those started
        // by the clicks.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the start opened before
        }
        java.util.List<ImageButton> buttons = AppRun.views(screen, ImageButton.class);
        // call: with the phone permission the user gave, it asks first
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        buttons.get(0).performClick();
        AppRun.answer(DialogInterface.BUTTON_NEGATIVE); // no: nothing is called
        // next() returns null here because the negative answer started no intent that has an
        // action.
        assertEquals(null, next(activity));
        buttons.get(0).performClick();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CALL, next(activity).getAction());
        buttons.get(1).performClick(); // map
        Intent map = next(activity);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        row(screen, "メール").performClick();
        Intent mail = next(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("east@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        row(screen, "ホームページ").performClick();
        HomeTest.assertScreen(activity, "fragment_web");
        assertEquals("http://127.0.0.1:18765/shop/2", AppRun.fragment(activity, "fragment_web").getArguments().getString("MOVE_URL"));
        DrawerTest.back(activity);
        // The access view is reused for the branch row below, so the test waits until that
        // fragment is visible again.
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_access").isVisible(), 10000);

        // the branch row opens the branch's own access page
        row(screen, "Sample Salon Central").performClick();
        HomeTest.assertScreen(activity, "fragment_branch");
        // The ternary yields the branch's phone number, since the mail string is not empty.
        assertNotNull(AppRun.text(AppRun.fragment(activity, "fragment_branch").getView(), "central@example.com".isEmpty() ? "" : "03-0000-0001"));
    }

    @Test
    public void theChoiceScreensFixedShopsOpenTheirAccessPageOrWebSite() throws Exception {
        // the shop's setting h2s: the access and history rows offer the fixed shops first
        jp.gartador.deucehair.data.AppConfig.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        java.lang.reflect.Field field = jp.gartador.deucehair.data.AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        // The APP_CUSTOMIZE object is changed in place, so the running app reads h2s as true with
        // no reload.
        org.json.JSONObject custom = ((org.json.JSONObject) field.get(jp.gartador.deucehair.data.AppConfig.getInstance())).getJSONObject("APP_CUSTOMIZE");
        custom.put("h2s", true);
        try {
            RootActivityImpl activity = home();
            // With h2s on, drawer row 3 shows the choice grid.
            DrawerTest.openRow(activity, 3);
            HomeTest.assertScreen(activity, "fragment_choice");
            android.widget.GridView grid = AppRun.fragment(activity, "fragment_choice").getView().findViewById(R.id.gridView1);
            // The adapter is set asynchronously, so the test waits before asking it for views.
            AppRun.waitFor(() -> grid.getAdapter() != null, 10000);
            android.widget.ListAdapter adapter = grid.getAdapter();
            // A view built from scratch for position 1 is the reference that the recycled view
            // must match.
            ImageButton fresh = AppRun.views(adapter.getView(1, null, grid), ImageButton.class).get(0);
            // the left cell of the first row, scrolled away and handed back for the right one,
            // shows the shop its tag opens, at the right column's side
            View recycled = adapter.getView(1, adapter.getView(0, null, grid), grid);
            ImageButton button = AppRun.views(recycled, ImageButton.class).get(0);
            assertEquals("2", button.getTag());
            assertEquals(R.drawable.choose_shop_07, shadowOf(fresh.getBackground()).getCreatedFromResId());
            assertEquals(R.drawable.choose_shop_07, shadowOf(button.getBackground()).getCreatedFromResId());
            android.widget.FrameLayout.LayoutParams want = (android.widget.FrameLayout.LayoutParams) fresh.getLayoutParams();
            android.widget.FrameLayout.LayoutParams got = (android.widget.FrameLayout.LayoutParams) button.getLayoutParams();
            // A right margin above zero keeps the equality checks below from passing with two zero
            // margins.
            assertTrue(want.rightMargin > 0);
            assertEquals(want.leftMargin, got.leftMargin);
            assertEquals(want.rightMargin, got.rightMargin);
            // Cell tag "3" opens the web screen at the config's ebina_url.
            AppRun.fragment(activity, "fragment_choice").getView().findViewWithTag("3").performClick();
            DrawerTest.frames(activity, 1000);
            HomeTest.assertScreen(activity, "fragment_web");
            assertEquals(custom.getString("ebina_url"), AppRun.fragment(activity, "fragment_web").getArguments().getString("MOVE_URL"));
            HomeTest.backToTop(activity);
            DrawerTest.openRow(activity, 7);
            // With h2s on, drawer row 7 also shows a ChoiceFragment, so the test waits for that
            // type rather than a tag.
            AppRun.waitFor(() -> DrawerTest.shown(activity) instanceof jp.gartador.deucehair.fragment.ChoiceFragment, 10000);
            AppRun.settle(500);
            // Sapporo (cell 8) is shop 1 in the settings: its access page with its own picture
            DrawerTest.shown(activity).getView().findViewWithTag("8").performClick();
            DrawerTest.frames(activity, 1000);
            HomeTest.assertScreen(activity, "fragment_access_branch");
            assertNotNull(AppRun.text(AppRun.fragment(activity, "fragment_access_branch").getView(), "Sample Salon Central"));
        } finally {
            // Turns the flag back off, since the config singleton is shared by later tests.
            custom.put("h2s", false);
        }
    }

    @Test
    public void aShopsAccessPageTogglesItsFavouriteOnTheServerAndOpensItsReservePage() throws Exception {
        localserver.LocalServer server = AppRun.server();
        // With the flag "1", drawer row 7 opens the shop search screen, and the access page is
        // reached through category and shop.
        server.setAppValue("favorite_shop_category_flag", "1");
        try {
            RootActivityImpl activity = home();
            String member = AppRun.memberId();
            DrawerTest.openRow(activity, 7);
            HomeTest.assertScreen(activity, "fragment_main_search_shop");
            row(AppRun.fragment(activity, "fragment_main_search_shop").getView(), "Tokyo (2)").performClick();
            HomeTest.assertScreen(activity, "fragment_shop");
            row(AppRun.fragment(activity, "fragment_shop").getView(), "Our main salon.").performClick();
            HomeTest.assertScreen(activity, "fragment_access");
            View screen = AppRun.fragment(activity, "fragment_access").getView();
            assertNotNull(AppRun.text(screen, "Sample Salon Central"));
            // call, map, the favourite button, the reserve banner, the links, the map
            View add = MemberCardTest.clickables(screen).get(2);
            add.performClick();
            // The add button hides only after the server answers, so this wait also orders the
            // check on the server's favourites.
            AppRun.waitFor(() -> !add.isShown(), 10000);
            // Sample Salon Central is shop id 1 on the local server.
            assertEquals(java.util.Collections.singletonList(1), server.getFavorites(member));
            View remove = MemberCardTest.clickables(screen).get(2);
            remove.performClick();
            // The button is shown again once the removal comes back from the server.
            AppRun.waitFor(() -> add.isShown(), 10000);
            assertEquals(0, server.getFavorites(member).size());

            MemberCardTest.clickables(screen).get(3).performClick();
            HomeTest.assertScreen(activity, "fragment_web");
            // The reserve banner opens the web screen at the reserve address of shop 1.
            assertEquals("http://127.0.0.1:18765/reserve/1", AppRun.fragment(activity, "fragment_web").getArguments().getString("MOVE_URL"));
        } finally {
            server.setAppValue("favorite_shop_category_flag", "0");
        }
    }

    @Test
    public void aShopWithoutAPictureOpensItsAccessPage() throws Exception {
        localserver.LocalServer server = AppRun.server();
        server.setAppValue("favorite_shop_category_flag", "1");
        try {
            RootActivityImpl activity = home();
            DrawerTest.openRow(activity, 7);
            HomeTest.assertScreen(activity, "fragment_main_search_shop");
            row(AppRun.fragment(activity, "fragment_main_search_shop").getView(), "Tokyo (2)").performClick();
            HomeTest.assertScreen(activity, "fragment_shop");
            // the shops' reply names no picture for the shop (its list shows the placeholder)
            java.lang.reflect.Field image = jp.gartador.deucehair.data.ShopCategory.class.getDeclaredField("imageId");
            image.setAccessible(true);
            for (jp.gartador.deucehair.data.ShopCategory shop : RootActivityImpl.shopCategory.getShops()) {
                image.set(shop, "");
            }
            row(AppRun.fragment(activity, "fragment_shop").getView(), "Our main salon.").performClick();
            HomeTest.assertScreen(activity, "fragment_access");
            assertNotNull(AppRun.text(AppRun.fragment(activity, "fragment_access").getView(), "Sample Salon Central"));
        } finally {
            server.setAppValue("favorite_shop_category_flag", "0");
        }
    }

    static RootActivityImpl home() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        // The pager and the opening ad fragment appear asynchronously after a registered launch;
        // the ad is then closed so that later clicks reach the screens underneath.
        AppRun.waitFor(() -> HomeTest.pager(activity) != null && AppRun.fragment(activity, "open_ad") != null, 20000);
        DrawerTest.closeAd(activity);
        return activity;
    }

    /** The next activity the app started (ACTION_CALL, VIEW, SEND), skipping others. */
    static Intent next(RootActivityImpl activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Intents whose action is null are skipped until one with an action turns up or the queue
        // is empty.
        while (intent != null && intent.getAction() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** The clickable row around the text. */
    static View row(View screen, String text) {
        // Climbs from the view showing the text to its tappable ancestor, since the text view
        // itself may not handle clicks.
        return AppRun.tappable(AppRun.text(screen, text));
    }
}
