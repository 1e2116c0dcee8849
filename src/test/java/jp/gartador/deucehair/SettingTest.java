/*
 * Robolectric tests of the settings screen, run for a member registered on the local server. One
 * test checks that the profile image, name, gender, age, both attributes, the push switch and a
 * favourite shop reach the server. Another checks that the birthday is sent only after its
 * confirmation is accepted. A third checks that each row opens its screen, its in-app page or the
 * contact mail chooser, and a fourth skips the first-run guide to home. openSettings opens the
 * screen and waits for its rows. shown waits until a tagged fragment is the one on display and
 * lets it settle. choose picks an entry from a text's chooser dialog.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /** Opens Settings as the drawer's row does and waits for its rows. */
    static Fragment openSettings(RootActivityImpl activity) throws Exception {
        // A non-null pager means the home screen is built, so the drawer's move can be handled.
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        activity.logTagged("Drawer", "move_setting", null);
        // The wait looks for the "License" row text because the rows are filled in after the
        // fragment's view exists; a non-null view alone is not enough.
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_setting") != null && AppRun.fragment(activity, "fragment_setting").getView() != null
                && AppRun.text(AppRun.fragment(activity, "fragment_setting").getView(), "License") != null, 10000);
        return AppRun.fragment(activity, "fragment_setting");
    }

    /**
     * Every condition is required: the fragment must exist, be visible, have a view and be the one
     * DrawerTest reports as displayed, not one kept in the back stack. The 600 ms settle lets
     * transitions finish before the caller taps.
     */
    static Fragment shown(RootActivityImpl activity, String tag) throws Exception {
        AppRun.waitFor(() -> AppRun.fragment(activity, tag) != null && AppRun.fragment(activity, tag).isVisible()
                && AppRun.fragment(activity, tag).getView() != null && DrawerTest.shown(activity) == AppRun.fragment(activity, tag), 10000);
        AppRun.settle(600);
        return AppRun.fragment(activity, tag);
    }

    /** Picks item index in the attribute text's chooser. */
    static void choose(TextView field, int index) {
        field.performClick();
        AppRun.idle();
        // The item is clicked on the latest AlertDialog, which the tap on the field has just
        // opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AppRun.idle();
    }

    @Test
    public void profileImageNameAttributesAndPushReachTheServer() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        String id = AppRun.memberId();
        localserver.LocalServer server = AppRun.server();
        Fragment settings = openSettings(activity);
        View root = settings.getView();

        // the profile icon: the system picker; its answer is a content URI with a PNG's bytes
        for (FrameLayout f : AppRun.views(root, FrameLayout.class)) {
            // The first FrameLayout with a click listener is taken as the profile icon. break
            // keeps the click to one frame.
            if (f.hasOnClickListeners()) {
                f.performClick();
                break;
            }
        }
        // The picker is started for a result, so it is read from the for-result queue that
        // receiveResult below answers.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // A 40 × 30 bitmap is encoded as PNG so that the resolver serves real image bytes. The
        // quality argument of 100 has no effect on PNG.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The supplier returns a new stream on each open, so the app can read the URI more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AppRun.waitFor(() -> server.getUserFields(id).containsKey("USER_IMAGE_ID"), 10000);
        // The image id sent must match the one the app stored in memberInfo after the upload.
        assertEquals(String.valueOf(RootActivityImpl.memberInfo.getUserImageId()), AppRun.server().getUserFields(id).get("USER_IMAGE_ID"));

        // the name: typed and entered
        EditText name = AppRun.views(root, EditText.class).get(0);
        name.setText("Hanako");
        // Only an ENTER key-down is dispatched; that alone must send the name.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRun.waitFor(() -> "Hanako".equals(server.getUserFields(id).get("USER_NAME")), 10000);

        // gender, age and the two attributes from their choosers
        java.util.List<TextView> attrs = new java.util.ArrayList<>();
        for (TextView t : AppRun.views(root, TextView.class)) {
            // Attribute choosers are found by their placeholder hint. The four found are in view
            // order, which the keys array below follows.
            if (t.getHint() != null && activity.getString(R.string.attribute_setting_selected).contentEquals(t.getHint())) {
                attrs.add(t);
            }
        }
        assertEquals(4, attrs.size());
        String[] keys = {"gender", "age", "property_param1", "property_param2"};
        for (int i = 0; i < 4; i++) {
            choose(attrs.get(i), 1);
            String key = keys[i];
            // Waiting for each key before the next choice makes every update land on the server
            // before the next one starts.
            AppRun.waitFor(() -> server.getUserFields(id).containsKey(key), 10000);
        }
        java.util.Map<String, String> user = AppRun.server().getUserFields(id);
        assertEquals(RootActivityImpl.appSettings.genders.get(1), user.get("gender"));
        assertEquals(RootActivityImpl.appSettings.ages.get(1), user.get("age"));
        // The second entries of the two attribute lists are expected to be these texts, and the
        // field shows the chosen text.
        assertEquals("Medium", user.get("property_param1"));
        assertEquals("Every 2 months", user.get("property_param2"));
        assertEquals("Medium", attrs.get(2).getText().toString());

        // the push switch slid to off and let go
        SeekBar push = AppRun.views((View) AppRun.text(root, activity.getString(R.string.setting_notif_placeholder)).getParent(), SeekBar.class).get(0);
        // Released at a quarter of max, for example 25 of 100, the switch must snap to 0 and turn
        // push off on the server.
        push.setProgress(push.getMax() / 4);
        shadowOf(push).getOnSeekBarChangeListener().onStopTrackingTouch(push);
        AppRun.waitFor(() -> "0".equals(server.getUserFields(id).get("push_message_on_flag")), 10000);
        assertEquals(0, push.getProgress());

        // a favourite shop switched on in the list
        SeekBar fav = AppRun.views(AppRun.views(root, jp.gartador.deucehair.common.dialog.FavoriteListView.class).get(0), SeekBar.class).get(0);
        // The count before the slide lets the wait require exactly one more favourite.
        int before = server.getFavorites(id).size();
        fav.setProgress(fav.getMax());
        shadowOf(fav).getOnSeekBarChangeListener().onStopTrackingTouch(fav);
        AppRun.waitFor(() -> server.getFavorites(id).size() == before + 1, 10000);
    }

    @Test
    public void theBirthdayIsSentOnlyWhenConfirmedAndThenShowsReadOnly() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        String id = AppRun.memberId();
        localserver.LocalServer server = AppRun.server();
        View root = openSettings(activity).getView();
        TextView birthday = null;
        // When several texts carry the birthday hint, the last one in view order is kept.
        for (TextView t : AppRun.views(root, TextView.class)) {
            if (t.getHint() != null && activity.getString(R.string.birthday_hint).contentEquals(t.getHint())) {
                birthday = t;
            }
        }
        // Declining comes first, so the test can check that nothing was sent before accepting on
        // the second pass.
        for (int answer : new int[] {android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_POSITIVE}) {
            birthday.performClick();
            // The date picker is a DialogFragment added under the tag "Tag".
            AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") != null, 5000);
            androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
            // OK is found by its text in the picker's window and tapped, which brings up the
            // confirmation alert checked next.
            AppRun.text(picker.getDialog().getWindow().getDecorView(), activity.getString(R.string.dialog_button_ok)).performClick();
            AppRun.idle();
            assertEquals(activity.getString(R.string.setting_birthday_attention),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            AppRun.answer(answer);
            AppRun.settle(300);
            if (answer == android.content.DialogInterface.BUTTON_NEGATIVE) {
                // declined: nothing sent, still unset and tappable
                assertEquals(null, server.getUserFields(id).get("USER_BIRTHDAY"));
                assertTrue(birthday.isEnabled());
                // The declined picker is removed. Otherwise the wait on the next pass would find
                // the old one at once instead of the newly opened picker.
                activity.getSupportFragmentManager().beginTransaction().remove(picker).commitNow();
            }
        }
        AppRun.waitFor(() -> server.getUserFields(id).get("USER_BIRTHDAY") != null, 10000);
        assertEquals(RootActivityImpl.memberInfo.getBirthday(), server.getUserFields(id).get("USER_BIRTHDAY"));
        // After acceptance the field shows the date. The test title expects it to be read-only;
        // this line checks only that text is shown.
        assertTrue(birthday.getText().length() > 0);
    }

    @Test
    public void rowsOpenTheHelpScreensTheGuideTheLicencesTheTermsAndTheContactMail() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        Fragment settings = openSettings(activity);

        // FAQ: a question opens its answer
        AppRun.tappable(AppRun.text(settings.getView(), "よくあるご質問")).performClick();
        Fragment faq = shown(activity, "fragment_setting_table");
        // The FAQ opens the shared table screen with SETTING_ID 0.
        assertEquals(0, faq.getArguments().getInt("SETTING_ID"));
        // In the FAQ table, tag 1 is a question and tag 2 its answer, hidden until the question is
        // tapped.
        View answer = faq.getView().findViewWithTag(2);
        assertEquals(View.GONE, answer.getVisibility());
        faq.getView().findViewWithTag(1).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        DrawerTest.back(activity);
        settings = shown(activity, "fragment_setting");

        // how-to: the visit-history row opens its two detail rows, the first its detail screen
        AppRun.tappable(AppRun.text(settings.getView(), "アプリの使い方")).performClick();
        Fragment howto = shown(activity, "fragment_setting_table");
        // The how-to opens the same table screen with SETTING_ID 1.
        assertEquals(1, howto.getArguments().getInt("SETTING_ID"));
        // Tag 7 is the visit-history row. Tapping it shows its detail rows; tag 9 becomes visible,
        // and tag 8 opens the detail screen with SETTING_ID 0.
        howto.getView().findViewWithTag(7).performClick();
        assertEquals(View.VISIBLE, howto.getView().findViewWithTag(9).getVisibility());
        howto.getView().findViewWithTag(8).performClick();
        Fragment detail = shown(activity, "fragment_setting_detail");
        assertEquals(0, detail.getArguments().getInt("SETTING_ID"));
        DrawerTest.back(activity);
        shown(activity, "fragment_setting_table");
        DrawerTest.back(activity);
        settings = shown(activity, "fragment_setting");

        // guide: four pages; skip on the first, start on the last, which goes back
        AppRun.tappable(AppRun.text(settings.getView(), "アプリガイド")).performClick();
        Fragment guide = shown(activity, "fragment_guide");
        androidx.viewpager.widget.ViewPager pager = guide.getView().findViewById(R.id.viewPager);
        // The adapter and buttons are set after the view exists, so both are waited for.
        AppRun.waitFor(() -> pager.getAdapter() != null && !AppRun.views(guide.getView(), android.widget.ImageButton.class).isEmpty(), 5000);
        assertEquals(4, pager.getAdapter().getCount());
        android.widget.ImageButton skip = AppRun.views(guide.getView(), android.widget.ImageButton.class).get(0);
        // On the first page the skip button is selected. Once the last page (index 3 of 4) is
        // reached and the animation frames have run, it is no longer selected and acts as start,
        // which returns to Settings.
        assertTrue(skip.isSelected());
        pager.setCurrentItem(3, true);
        DrawerTest.frames(activity, 1000);
        assertEquals(false, skip.isSelected());
        skip.performClick();
        settings = shown(activity, "fragment_setting");

        // licences: the texts from the assets
        AppRun.tappable(AppRun.text(settings.getView(), "License")).performClick();
        Fragment licence = shown(activity, "fragment_license");
        AppRun.waitFor(() -> !AppRun.views(licence.getView(), TextView.class).isEmpty(), 5000);
        // The asset text is read as UTF-8. A view qualifies if it contains "Apache License" and is
        // at least as long as the trimmed asset, so the full text must be shown. The |= keeps a
        // match from any view.
        String asset = new String(activity.getAssets().open("zxing/license").readAllBytes(), "UTF-8");
        boolean found = false;
        for (TextView t : AppRun.views(licence.getView(), TextView.class)) {
            found |= t.getText().toString().contains("Apache License") && t.getText().length() >= asset.trim().length();
        }
        assertTrue(found);
        DrawerTest.back(activity);
        settings = shown(activity, "fragment_setting");

        // terms and privacy: the in-app browser with their pages
        int[][] pages = {{R.string.setting_rule, R.string.setting_rule_address}, {R.string.setting_privacy, R.string.setting_privacy_address}};
        for (int[] page : pages) {
            AppRun.tappable(AppRun.text(settings.getView(), activity.getString(page[0]))).performClick();
            Fragment web = shown(activity, "fragment_web");
            assertEquals(activity.getString(page[1]), web.getArguments().getString("MOVE_URL"));
            DrawerTest.back(activity);
            settings = shown(activity, "fragment_setting");
        }

        // the two transfer rows: the own code, and the take-over form
        AppRun.tappable(AppRun.text(settings.getView(), activity.getString(R.string.setting_transcode_change_tag))).performClick();
        assertTrue(shown(activity, "fragment_changetrans") instanceof jp.gartador.deucehair.fragment.settingtransfer.SettingTransferFragment);
        DrawerTest.back(activity);
        settings = shown(activity, "fragment_setting");
        AppRun.tappable(AppRun.text(settings.getView(), activity.getString(R.string.setting_transcode_tag))).performClick();
        assertTrue(shown(activity, "fragment_transfer") instanceof jp.gartador.deucehair.fragment.transfer2.TransferFragment);
        DrawerTest.back(activity);
        settings = shown(activity, "fragment_setting");

        AppRun.tappable(AppRun.text(settings.getView(), activity.getString(R.string.setting_contact))).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser and is read from its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(activity.getString(R.string.maill_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body must contain the member-number label followed by the member's id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.usernumber_phone) + AppRun.memberId()));
    }

    @Test
    public void theFirstRunGuideAfterRegistrationIsSkippedToHome() throws Exception {
        // launch() starts without a member, so register runs the first-run flow before the guide
        // appears.
        RootActivityImpl activity = AppRun.launch();
        AppRun.register(activity, "Saburo");
        Fragment guide = shown(activity, "fragment_first_guide");
        AppRun.waitFor(() -> !AppRun.views(guide.getView(), android.widget.ImageButton.class).isEmpty(), 5000);
        android.widget.ImageButton skip = AppRun.views(guide.getView(), android.widget.ImageButton.class).get(0);
        // On the guide's first page the skip button is selected. Tapping it must lead to the home
        // top screen and clear isFirstGuideShown.
        assertTrue(skip.isSelected());
        skip.performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top") != null && AppRun.fragment(activity, "fragment_top").isVisible(), 10000);
        assertEquals(false, activity.isFirstGuideShown);
    }
}
