/*
 * Drives the coupon screens against the local server that AppRun returns, as a registered member.
 * It covers the paged list, the detail with its countdown and unread mark, use, the scratch seal,
 * reservation and the end of the countdown. Most tests start from openList, which launches the
 * app, opens the coupon tab and waits for a known title. openDetail taps a row and returns the
 * detail fragment, and entry finds that coupon's server record through the detail's COUPON_ID
 * argument. The activity field hands the launched activity to the @After method. Tests that change
 * server app values put them back in a finally block, and the last test parses XML into CouponData
 * directly with no screen.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.gartador.deucehair.data.CouponData.CouponEntry;
import jp.gartador.deucehair.fragment.CouponDetailFragment;
import jp.gartador.deucehair.prefs.ServerClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Coupons: the list, the detail with its unread mark, use, scratch and reserve. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    /**
     * Set by openList or a relaunch. A test that launches nothing leaves it null, and end passes
     * it on unchanged.
     */
    private RootActivityImpl activity;

    @After
    public void end() throws Exception {
        AppRun.endProcess(activity);
    }

    /**
     * Text lookups are scoped to this view, which holds the current screen.
     */
    private View container() {
        return activity.findViewById(R.id.container);
    }

    /** Home as a member, then the footer's coupon button. */
    private void openList() throws Exception {
        activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top") != null, 20000);
        AppRun.tap(activity.findViewById(R.id.footer_coupon));
        // "10% off cut" showing is taken as the sign that the list has loaded.
        AppRun.waitFor(() -> AppRun.shownText(container(), "10% off cut") != null, 5000);
    }

    /** A tap on the coupon's row; the detail once built. */
    private CouponDetailFragment openDetail(String title, String shown) throws Exception {
        AppRun.tap(AppRun.shownText(container(), title));
        // Both the fragment and the given text are required, so the detail is returned only once
        // its content is on screen.
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_coupon_detail") != null
                && AppRun.shownText(container(), shown) != null, 5000);
        return (CouponDetailFragment) AppRun.fragment(activity, "fragment_coupon_detail");
    }

    private Map<String, String> entry(CouponDetailFragment detail) throws Exception {
        // COUPON_ID is an int argument, while server records hold string ids, so it is converted
        // before matching "id". When no record matches, an AssertionError is thrown.
        String id = String.valueOf(detail.getArguments().getInt("COUPON_ID"));
        for (Map<String, String> c : AppRun.server().getCoupons(AppRun.memberId())) {
            if (c.get("id").equals(id)) {
                return c;
            }
        }
        throw new AssertionError("no entry " + id);
    }

    private String drawerBadge(String label) {
        TextView button = null;
        // The loop does not stop early, so the last TextView whose text equals the label wins. The
        // label must be present, or getParent throws on null.
        for (TextView v : AppRun.views(activity.findViewById(R.id.left_drawer), TextView.class)) {
            if (label.equals(String.valueOf(v.getText()))) {
                button = v;
            }
        }
        TextView badge = ((View) button.getParent()).findViewById(R.id.textView1);
        // The badge is the textView1 sibling in the button's parent, and a hidden badge reads as
        // "".
        return badge.getVisibility() == View.VISIBLE ? String.valueOf(badge.getText()) : "";
    }

    private void answerLatestDialog(int button) {
        // Answers whichever AlertDialog was shown most recently. Idling afterwards lets the
        // click's handling run before the caller continues.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppRun.idle();
    }

    @Test
    public void listShowsTheMembersCouponsWithDatesAndATapOpensTheDetailMarkedRead() throws Exception {
        openList();
        assertNotNull(AppRun.shownText(container(), "Shampoo 20% off"));
        // The paging label: items 1 to 2 of 2 in total.
        assertNotNull(AppRun.shownText(container(), "1～2（全2件）"));
        assertNotNull(AppRun.shownText(container(), "開始:2020年01月01日00時00分\n終了:2099年12月31日23時59分"));
        String before = drawerBadge("クーポン");

        CouponDetailFragment detail = openDetail("10% off cut", "10% off any cut.");
        assertNotNull(AppRun.shownText(container(), "～ 2099年12月31日"));
        // the expiry countdown ticks
        TextView countdown = null;
        for (TextView v : AppRun.views(container(), TextView.class)) {
            // Matches a day count followed by hh:mm:ss, for example "12日03:04:05". The last
            // matching view is kept.
            if (String.valueOf(v.getText()).matches("\\d+日\\d\\d:\\d\\d:\\d\\d")) {
                countdown = v;
            }
        }
        String first = String.valueOf(countdown.getText());
        final TextView ticking = countdown;
        // A change of text within 3 s shows that the countdown ticks.
        AppRun.waitFor(() -> !first.equals(String.valueOf(ticking.getText())), 3000);

        // the entry's unread mark is cleared on the server and the badge counts one less
        String id = entry(detail).get("id");
        AppRun.waitFor(() -> {
            Map<String, String> user;
            try {
                user = AppRun.server().getUserFields(AppRun.memberId());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Both the list and the id are wrapped in commas, so id "1" does not match inside
            // "12". For example, ",3,12," does not contain ",1,".
            return user.containsKey("UNREAD_COUPON_LIST") && !("," + user.get("UNREAD_COUPON_LIST") + ",").contains("," + id + ",");
        }, 5000);
        // before must be a number. If it was "2", the badge must come to read "1".
        AppRun.waitFor(() -> drawerBadge("クーポン").equals(String.valueOf(Integer.parseInt(before) - 1)), 5000);
    }

    @Test
    public void couponsGrantedInSeparateVisitsArePagedFourToAPageAndSameSecondRepeatsAreDropped() throws Exception {
        openList();
        // the shop grants more coupons while the app is closed (full card, a referral, a download)
        for (String author : new String[] {"expiry", "introduce", "download"}) {
            // The 1.1 s pause puts each grant in a different second, since the list drops entries
            // granted in the same second.
            Thread.sleep(1100);
            AppRun.post("coupon_add_request", "users_id=" + AppRun.memberId() + "&author=" + author);
        }
        AppRun.endProcess(activity);
        activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top") != null, 20000);
        AppRun.tap(activity.findViewById(R.id.footer_coupon));
        // 8 entries; of those granted in one second (in the server's order) only the first counts
        // for the birthday-type ones: the first visit's download and birthday coupons and the
        // full card's bronze coupon drop out; the newest come first
        AppRun.waitFor(() -> AppRun.shownText(container(), "1～4（全5件）") != null, 5000);
        // Eight entries reduce to five after the same-second drops. The four newest fill page one,
        // and "10% off cut" moves to page two.
        for (String title : new String[] {"Welcome treatment", "Friend referral: 500 yen off", "Full card: 1000 yen off", "Shampoo 20% off"}) {
            assertNotNull(title, AppRun.shownText(container(), title));
        }
        assertNull(AppRun.shownText(container(), "10% off cut"));
        List<ImageButton> arrows = AppRun.views(container(), ImageButton.class);
        // The arrows are told apart by position: the last ImageButton is taken as "next" and the
        // one before it as "previous".
        AppRun.tap(arrows.get(arrows.size() - 1));
        AppRun.waitFor(() -> AppRun.shownText(container(), "5～5（全5件）") != null, 3000);
        assertNotNull(AppRun.shownText(container(), "10% off cut"));
        assertNull(AppRun.shownText(container(), "Welcome treatment"));
        AppRun.tap(arrows.get(arrows.size() - 2));
        AppRun.waitFor(() -> AppRun.shownText(container(), "1～4（全5件）") != null, 3000);
    }

    @Test
    public void useIsStoredStampedAndTheListNoLongerOffersTheCoupon() throws Exception {
        openList();
        CouponDetailFragment detail = openDetail("10% off cut", "10% off any cut.");
        List<ImageButton> buttons = AppRun.views(detail.getView(), ImageButton.class);
        // The first ImageButton of the detail is the use button, and answering yes to its
        // confirmation sends the use.
        AppRun.tap(buttons.get(0));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> {
            try {
                return entry(detail).get("used_flag").equals("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        // the used mark is stamped; when its animation ends the list comes back without the coupon
        for (int i = 0; i < 20 && AppRun.fragment(activity, "fragment_coupon") == null; i++) {
            // Each round moves the main looper on 500 ms so the stamp animation can run, for at
            // most 20 rounds, until the list fragment comes back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            AppRun.settle(100);
        }
        AppRun.waitFor(() -> AppRun.shownText(container(), "Shampoo 20% off") != null, 5000);
        assertNull(AppRun.shownText(container(), "10% off cut"));
    }

    @Test
    public void aCouponAlreadyUsedAtTheCounterIsRetriedThenReportedAsAnError() throws Exception {
        openList();
        CouponDetailFragment detail = openDetail("10% off cut", "10% off any cut.");
        // the same coupon was used meanwhile (at the counter): the server refuses the second use
        AppRun.post("coupon_use_request", "id=" + entry(detail).get("id"));
        // The coupon is already marked used on the server through coupon_use_request, so the app's
        // own use request meets a refusal.
        AppRun.tap(AppRun.views(detail.getView(), ImageButton.class).get(0));
        // The confirmation is kept so the wait can tell a newer dialog from it. The newer dialog
        // must carry dialog_coupon_use_error.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        String error = activity.getString(R.string.dialog_coupon_use_error);
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
    }

    @Test
    public void aScratchCardIsScratchedOnTheServerAndThenShownScratched() throws Exception {
        openList();
        AppRun.tap(AppRun.shownText(container(), "Shampoo 20% off"));
        // an unscratched sales coupon shows the seal, not the coupon
        AppRun.waitFor(() -> !AppRun.views(container(), CouponDetailFragment.ScratchView.class).isEmpty(), 5000);
        CouponDetailFragment detail = (CouponDetailFragment) AppRun.fragment(activity, "fragment_coupon_detail");
        // While the seal is on, the detail shows no ImageButton at all.
        assertEquals(0, AppRun.views(detail.getView(), ImageButton.class).size());
        CouponDetailFragment.ScratchView seal = AppRun.views(detail.getView(), CouponDetailFragment.ScratchView.class).get(0);
        String entryId = entry(detail).get("id");
        // Touches use the seal's layout size. With a width of 600, the stroke runs from x 180 to
        // 420 at mid-height.
        float w = seal.getLayoutParams().width, h = seal.getLayoutParams().height;
        touch(seal, MotionEvent.ACTION_DOWN, w * 0.3f, h * 0.5f);
        touch(seal, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.5f);
        touch(seal, MotionEvent.ACTION_UP, w * 0.7f, h * 0.5f);
        // Robolectric's legacy canvas (the one on every host) draws no strokes into bitmaps: the
        // pixels that the transparent stroke erases are cleared as the device's canvas would
        android.graphics.Bitmap sealBitmap = field(seal, "bitmap");
        // Columns from 0.3w up to 0.7w are cleared to transparent over the full height, matching
        // the stroke above.
        for (int x = (int) (w * 0.3f); x < (int) (w * 0.7f); x++) {
            for (int y = 0; y < sealBitmap.getHeight(); y++) {
                sealBitmap.setPixel(x, y, 0);
            }
        }
        // a touch on the scratched-off part clears the card
        touch(seal, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.5f);
        // The seal is gone once a new detail instance, not the old one, shows two ImageButtons:
        // use and reserve.
        AppRun.waitFor(() -> {
            CouponDetailFragment now = (CouponDetailFragment) AppRun.fragment(activity, "fragment_coupon_detail");
            return now != null && now != detail && now.getView() != null
                    && AppRun.views(now.getView(), ImageButton.class).size() == 2;
        }, 8000);
        // The scratch must be recorded on the server as scratched_flag "1" for this entry.
        for (Map<String, String> c : AppRun.server().getCoupons(AppRun.memberId())) {
            if (c.get("id").equals(entryId)) {
                assertEquals("1", c.get("scratched_flag"));
            }
        }
        assertNotNull(AppRun.shownText(container(), "20% off salon shampoo."));
    }

    @Test
    public void reserveOpensTheShopsReservationPage() throws Exception {
        openList();
        CouponDetailFragment detail = openDetail("10% off cut", "10% off any cut.");
        // The second ImageButton is reserve, and the shown page must start with the local server's
        // reserve path.
        AppRun.tap(AppRun.views(detail.getView(), ImageButton.class).get(1));
        AppRun.waitFor(() -> String.valueOf(AppRun.webPage(activity)).startsWith("http://127.0.0.1:18765/reserve"), 5000);
    }

    /** Reserve with neither a reservation page nor a number in the settings: the notice, not the call permission. */
    @Test
    public void reserveWithoutAPageOrANumberShowsTheNotRegisteredNotice() throws Exception {
        // Both reserve settings are emptied before launch, so the app starts without a page or a
        // number.
        AppRun.server().setAppValue("reserve_url", "");
        AppRun.server().setAppValue("reserve_tel", "");
        try {
            openList();
            // CALL_PHONE is denied, so the test checks the not-registered notice rather than a
            // call.
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
            CouponDetailFragment detail = openDetail("10% off cut", "10% off any cut.");
            AppRun.tap(AppRun.views(detail.getView(), ImageButton.class).get(1));
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(notice.isShowing());
            assertEquals(activity.getString(R.string.dialog_reserve_unregister), String.valueOf(shadowOf(notice).getMessage()));
        } finally {
            // The usual values are restored whether or not the assertions pass.
            AppRun.server().setAppValue("reserve_url", "http://127.0.0.1:18765/reserve");
            AppRun.server().setAppValue("reserve_tel", "03-0000-0000");
        }
    }

    /** A detail asked for a coupon that the list does not hold builds nothing and hides the loading indicator. */
    @Test
    public void aDetailForACouponNotInTheListHidesTheLoadingIndicator() throws Exception {
        openList();
        Bundle bundle = new Bundle();
        bundle.putInt("COUPON_ID", 999999);
        // Asks for the detail of id 999999, which the list does not hold, through the same
        // "move_coupon_detail" tag that the list uses.
        activity.logTagged("CouponFragment", "move_coupon_detail", bundle);
        AppRun.settle(1000);
        assertNotNull(AppRun.fragment(activity, "fragment_coupon_detail"));
        // Every shown dialog is checked: none may be a ProgressDialog that is still showing.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    /**
     * The countdown counts on the server's clock: with the device's clock behind it, the coupon is
     * stamped at zero; opened again after its end, it stays at 00:00:00.
     */
    @Test
    public void theCountdownEndsOnTheServersClockAndAfterTheEndStaysAtZero() throws Exception {
        // The end is set one minute ahead, in the server's yyyy-MM-dd HH:mm:ss form.
        AppRun.server().setAppValue("expiration_date_end",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000)));
        try {
            openList();
            // the time the app noted at the list's request, as a device clock about a minute behind
            // the server's leaves it: on the server's clock the coupon now ends in 3 s
            CouponEntry cut = RootActivityImpl.couponData.getEntries().stream()
                    .filter(e -> e.getCoupon().getTitle().equals("10% off cut")).findFirst().get();
            // currentTime − expiryEnd is about −60000 ms, so the value set is about now − 57000
            // ms.
            ServerClock.getInstance(activity).setTimeApp(System.currentTimeMillis() + cut.getCurrentTime().getTime()
                    - cut.getCoupon().getExpiryEnd().getTime() + 3000);
            CouponDetailFragment detail = openDetail("10% off cut", "10% off any cut.");
            // at zero the used mark is stamped; when its animation ends the list comes back
            AppRun.waitFor(() -> {
                // Each poll moves the main looper on 500 ms. The wait ends when the detail is
                // removed after the stamp.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return !detail.isAdded();
            }, 20000);
            // the list still offers it; opened after its end, no timer runs and nothing is stamped
            AppRun.waitFor(() -> AppRun.shownText(container(), "10% off cut") != null, 5000);
            // Reopened after its end, the detail must show "00:00:00".
            CouponDetailFragment again = openDetail("10% off cut", "00:00:00");
            AppRun.settle(1500);
            // Six more seconds of looper time pass, and the detail must still show zero and still
            // be added, with nothing stamped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertNotNull(AppRun.shownText(container(), "00:00:00"));
            assertTrue(again.isAdded());
        } finally {
            // The far-off end is restored so other tests find the coupon unexpired.
            AppRun.server().setAppValue("expiration_date_end", "2099-12-31 23:59:59");
        }
    }

    @Test
    public void entriesWithoutTheServersTimeAndABirthdayCouponWithoutATermAreKept() throws Exception {
        jp.gartador.deucehair.data.CouponData data = new jp.gartador.deucehair.data.CouponData();
        // The first parse gives the coupon catalogue, where coupon 3 is a birthday coupon with no
        // dates.
        data.parse("<root><coupons><resource><id>1</id><category>normal</category><title>Cut</title>"
                + "<expiration_date_start>2020-01-01 00:00:00</expiration_date_start><expiration_date_end>2099-12-31 23:59:59</expiration_date_end>"
                + "</resource><resource><id>3</id><category>birthday</category><title>Gift</title></resource></coupons></root>");
        // The second parse gives the member's entries, which point at coupons 1 and 3 by
        // coupons_id and carry no server time.
        data.parse("<root><resource><id>9</id><coupons_id>1</coupons_id><created>2024-01-01 10:00:00</created><used_flag>0</used_flag></resource>"
                + "<resource><id>10</id><coupons_id>3</coupons_id><created>2024-01-01 10:00:00</created><used_flag>0</used_flag></resource></root>");
        data.applyBirthday("1990/05/10", 10);
        assertEquals(2, data.getEntries().size());
        for (jp.gartador.deucehair.data.CouponData.CouponEntry e : data.getEntries()) {
            assertFalse(e.isExpired());
        }
        // get(1) is taken to be the birthday entry, which must have no end.
        assertNull(data.getEntries().get(1).getExpiryEnd());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not at superclasses. The cast to T
        // is unchecked, so a wrong type fails at the caller.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are both now, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // The event is recycled after dispatch, and idling lets the view's posted work run.
        AppRun.idle();
    }
}
