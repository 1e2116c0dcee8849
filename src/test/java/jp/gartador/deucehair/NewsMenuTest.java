package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.gartador.deucehair.common.method.ImagePager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** News (list, tabs, read all, detail with images, links and the read mark) and the menu. */
@RunWith(RobolectricTestRunner.class)
public class NewsMenuTest {

    /**
     * Set by home(), which each test calls first, and ended after each test by end().
     */
    private RootActivityImpl activity;

    @After
    public void end() throws Exception {
        // Ends the app process after each test.
        AppRun.endProcess(activity);
    }

    private View container() {
        return activity.findViewById(R.id.container);
    }

    private void home() throws Exception {
        activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top") != null, 20000);
    }

    /** Home's news button; the list once built. */
    private void openNews() throws Exception {
        home();
        AppRun.waitFor(() -> AppRun.shownText(container(), "お知らせ") != null, 5000);
        AppRun.tap(AppRun.shownText(container(), "お知らせ"));
        AppRun.waitFor(() -> AppRun.shownText(container(), "New salon opened") != null, 5000);
    }

    private View row(String title) {
        return AppRun.tappable(AppRun.shownText(container(), title));
    }

    private boolean unreadMark(String title) {
        // An item counts as unread when its row's background was created from news_list_bg_pink.
        return shadowOf(row(title).getBackground()).getCreatedFromResId() == R.drawable.news_list_bg_pink;
    }

    private String drawerBadge(String label) {
        for (TextView v : AppRun.views(activity.findViewById(R.id.left_drawer), TextView.class)) {
            if (label.equals(String.valueOf(v.getText()))) {
                // The badge is the view with id textView1 in the same parent as the label; it
                // counts only when visible, otherwise the result is an empty string.
                TextView badge = ((View) v.getParent()).findViewById(R.id.textView1);
                return badge.getVisibility() == View.VISIBLE ? String.valueOf(badge.getText()) : "";
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    private String stored(String field) throws Exception {
        return AppRun.server().getUserFields(AppRun.memberId()).get(field);
    }

    private int reads(String newsId) throws Exception {
        // Read counts are kept per news id on the server; an id that was never read counts as 0.
        return AppRun.server().getNewsReads().getOrDefault(newsId, 0);
    }

    /** The drawer's row, as a user opens the drawer from the header and taps it. */
    private void drawer(String label) {
        // Opens the drawer from the header button first, so the row is tapped the way a user would
        // tap it.
        AppRun.tap(activity.findViewById(R.id.navigation_left));
        for (TextView v : AppRun.views(activity.findViewById(R.id.left_drawer), TextView.class)) {
            if (label.equals(String.valueOf(v.getText()))) {
                AppRun.tap(v);
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    @Test
    public void newsListMarksUnreadItemsAndTheFavouriteTabShowsTheFavouriteShopsNews() throws Exception {
        openNews();
        assertTrue(unreadMark("New salon opened"));
        // The first tab shows the first item's date but not the item that appears only on the
        // second tab.
        assertNotNull(AppRun.shownText(container(), "2024/04/01"));
        assertNull(AppRun.shownText(container(), "Holiday hours"));
        List<ImageButton> tabs = AppRun.views(container(), ImageButton.class);
        // Tabs are ImageButtons found in order: index 0 is the first tab and index 1 is the
        // favourite-shop tab.
        AppRun.tap(tabs.get(1));
        AppRun.waitFor(() -> AppRun.shownText(container(), "Holiday hours") != null, 3000);
        assertNull(AppRun.shownText(container(), "New salon opened"));
        AppRun.tap(tabs.get(0));
        AppRun.waitFor(() -> AppRun.shownText(container(), "New salon opened") != null, 3000);
    }

    @Test
    public void readAllClearsTheMarksOnTheServerAndInTheList() throws Exception {
        openNews();
        // The badge shows the unread count, which is two before anything is read.
        assertEquals("2", drawerBadge("お知らせ"));
        List<ImageButton> buttons = AppRun.views(container(), ImageButton.class);
        // The read-all control is the last ImageButton in the container.
        ImageButton readAll = buttons.get(buttons.size() - 1);
        AppRun.tap(readAll);
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppRun.tap(dialog.findViewById(R.id.btn_dialog_yes));
        AppRun.waitFor(() -> {
            // stored declares Exception, so any failure in the check is rethrown as an
            // AssertionError.
            try {
                return "".equals(stored("UNREAD_NEWS_LIST"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        assertFalse(unreadMark("New salon opened"));
        // With nothing left unread, the read-all button is disabled.
        assertFalse(readAll.isEnabled());
        AppRun.waitFor(() -> drawerBadge("お知らせ").isEmpty(), 5000);
    }

    @Test
    public void newsDetailShowsItsImageAndIsMarkedReadOnceOnTheServer() throws Exception {
        openNews();
        AppRun.tap(row("New salon opened"));
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_news_detail") != null
                && AppRun.shownText(container(), "Our East salon is now open. \n") != null, 5000);
        // The detail's image pager has exactly one page for this item.
        assertEquals(1, AppRun.views(container(), ImagePager.class).get(0).getAdapter().getCount());
        AppRun.waitFor(() -> {
            try {
                // The read is only counted once the server's unread list exists and no longer
                // holds this item's id.
                return stored("UNREAD_NEWS_LIST") != null && !stored("UNREAD_NEWS_LIST").contains("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        // Opening the detail adds exactly one read to the server's count for id "1".
        assertEquals(1, reads("1"));
        // one unread item left: the badge reads NEW
        AppRun.waitFor(() -> drawerBadge("お知らせ").equals("NEW"), 5000);

        // opened again from the list, a read item is not marked read a second time
        drawer("お知らせ");
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_news") != null
                && AppRun.shownText(container(), "New salon opened") != null, 5000);
        assertFalse(unreadMark("New salon opened"));
        AppRun.tap(row("New salon opened"));
        AppRun.waitFor(() -> AppRun.shownText(container(), "Our East salon is now open. \n") != null, 5000);
        // Gives a possible second mark-read time to reach the server before the count is checked
        // again.
        AppRun.settle(1000);
        assertEquals(1, reads("1"));
    }

    @Test
    public void aNewsLinkOpensInTheAppsWebScreen() throws Exception {
        openNews();
        // The item with the link is listed on the favourite-shop tab, index 1.
        AppRun.tap(AppRun.views(container(), ImageButton.class).get(1));
        AppRun.waitFor(() -> AppRun.shownText(container(), "Holiday hours") != null, 3000);
        AppRun.tap(row("Holiday hours"));
        String url = "http://127.0.0.1:18765/news/2";
        AppRun.waitFor(() -> linkView(url) != null, 5000);
        TextView link = linkView(url);
        Spanned text = (Spanned) link.getText();
        // Aims two characters into the first URLSpan, so the touch lands inside the link rather
        // than on its edge.
        int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 2;
        Layout layout = link.getLayout();
        int line = layout.getLineForOffset(at);
        float x = layout.getPrimaryHorizontal(at) + link.getTotalPaddingLeft();
        // x is the character's horizontal position plus the left padding; y is the middle of its
        // line plus the top padding, so the point is in view coordinates.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + link.getTotalPaddingTop();
        touch(link, MotionEvent.ACTION_DOWN, x, y);
        touch(link, MotionEvent.ACTION_UP, x, y);
        // The app's web screen must load the linked address; startsWith allows extra text after
        // it.
        AppRun.waitFor(() -> String.valueOf(AppRun.webPage(activity)).startsWith(url), 5000);
    }

    private TextView linkView(String url) {
        for (TextView v : AppRun.views(container(), TextView.class)) {
            // Only a shown view with spanned text holding the address counts, because the link
            // span exists only in spanned text.
            if (v.isShown() && v.getText() instanceof Spanned && String.valueOf(v.getText()).contains(url)) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void menuCategoryThenItemThenDetailWithItsImageAndTheCallToTheShop() throws Exception {
        home();
        AppRun.tap(activity.findViewById(R.id.footer_menu));
        AppRun.waitFor(() -> AppRun.shownText(container(), "Colour") != null, 5000);
        AppRun.tap(AppRun.shownText(container(), "Cut"));
        AppRun.waitFor(() -> AppRun.shownText(container(), "Kids cut") != null, 5000);
        assertNotNull(AppRun.shownText(container(), "2,500 yen"));
        AppRun.tap(AppRun.shownText(container(), "Kids cut"));
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_menu_detail") != null
                && AppRun.shownText(container(), "About 30 minutes\n\nUnder 12 years.") != null, 5000);
        // the detail image comes from the server
        AppRun.waitFor(() -> {
            for (ImageView v : AppRun.views(container(), ImageView.class)) {
                if (v.isShown() && v.getDrawable() != null) {
                    return true;
                }
            }
            return false;
        }, 5000);
        // the first call asks for the phone permission; the system's dialog grants it
        AppRun.tap(AppRun.shownText(container(), "Sample Salon Central"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // new int[1] holds a single 0, which is PackageManager.PERMISSION_GRANTED, so the activity
        // receives a grant for the request it made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        // The second tap, with the permission held, shows the confirmation alert with the shop's
        // number at the end of its message.
        AppRun.tap(AppRun.shownText(container(), "Sample Salon Central"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).endsWith("03-0000-0001"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Confirming starts an ACTION_CALL intent whose data is the tel: form of that number.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03-0000-0001", call.getDataString());
    }

    @Test
    public void newsDatedByItsPartsStartsAtItsGivenHour() throws Exception {
        jp.gartador.deucehair.data.ShopNews news = new jp.gartador.deucehair.data.ShopNews();
        news.parse("<root><resource><id>5</id><title>Sale</title><reserve_year>2024</reserve_year><reserve_month>05</reserve_month>"
                + "<reserve_date>01</reserve_date><reserve_hour>18</reserve_hour></resource></root>");
        // Builds each item's dates from the reserve_ parts; the year, month, day and hour 18 must
        // become that moment at minute zero.
        news.parseDates();
        // startDate is private in NewsItem, so it is read by reflection.
        java.lang.reflect.Field start = jp.gartador.deucehair.data.ShopNews.NewsItem.class.getDeclaredField("startDate");
        start.setAccessible(true);
        // Both sides are built in the default time zone, so the check holds wherever the test
        // runs.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2024/05/01 18:00"), start.get(news.getItems().get(0)));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool once dispatched, then idles so any click
        // posted by the touch runs.
        event.recycle();
        AppRun.idle();
    }
}
