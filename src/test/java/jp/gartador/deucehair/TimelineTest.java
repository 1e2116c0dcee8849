/*
 * Robolectric tests drive the timeline editor from the history screen: the header's right
 * navigation button opens today's entry, a photo slot is filled through a simulated content
 * picker, text is typed, and the same button saves. Each test then checks what the local server
 * stored, what the calendar marks and how the entry list behaves. The static helpers are shared,
 * and the order of calls is fixed: editor waits for the edit form, slot finds a photo slot in it,
 * pick answers the picker for that slot, last reads the newest server entry and photo finds a
 * loaded list photo.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import jp.gartador.deucehair.fragment.TimelineEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Test
    public void anEntryIsWrittenWithAPickedPhotoSavedAndDeleted() throws Exception {
        RootActivityImpl activity = ReserveTest.openHistory();
        // the header's timeline button: today's entry
        activity.findViewById(R.id.navigation_right).performClick();
        ViewGroup form = editor(activity);
        // The photo goes into slot 1 only, so the stored entry should carry a non-zero image1_id
        // and an image2_id of "0".
        pick(activity, AppRun.views(form, ImageView.class).get(slot(form, 1)), "content://com.android.providers.media.documents/document/image%3A7");
        AppRun.views(form, EditText.class).get(0).setText("new style");
        activity.findViewById(R.id.navigation_right).performClick();
        localserver.LocalServer server = AppRun.server();
        // The wait needs both a stored entry and the history screen visible again, so a save that
        // never returns to history fails here. It checks isEmpty before last, because last throws
        // on an empty list.
        AppRun.waitFor(() -> !server.getEntries(AppRun.memberId(), "timeline").isEmpty()
                && AppRun.fragment(activity, "fragment_history").isVisible(), 15000);
        // last assumes the server appends entries, so the final one is the entry just written.
        Map<String, String> entry = last(server.getEntries(AppRun.memberId(), "timeline"));
        assertEquals("new style", entry.get("content"));
        assertNotEquals("0", entry.get("image1_id"));
        assertEquals("0", entry.get("image2_id"));
        // today is selected again: the header's button opens its entry, which is deleted
        activity.findViewById(R.id.navigation_right).performClick();
        form = editor(activity);
        assertEquals("new style", AppRun.views(form, EditText.class).get(0).getText().toString());
        List<android.widget.ImageButton> buttons = AppRun.views(form, android.widget.ImageButton.class);
        // The last ImageButton in the form is taken to be delete. The wait below passes once
        // history is back and the newest entry no longer holds the text.
        buttons.get(buttons.size() - 1).performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_history").isVisible()
                && !"new style".equals(last(server.getEntries(AppRun.memberId(), "timeline")).get("content")), 15000);
        // a cleared entry (no text, image 1 = -1) that the calendar no longer marks
        assertEquals("-1", last(server.getEntries(AppRun.memberId(), "timeline")).get("image1_id"));
        ViewGroup frame = ReserveTest.historyFrame(activity);
        // Finds today's day-of-month label in the calendar. For example, on the 5th it looks for
        // the label "5", and its index picks the marker tagged "timeline_" plus that index.
        int today = ReserveTest.index(frame, String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH)));
        // A cleared entry leaves today's marker INVISIBLE, while the second test expects VISIBLE
        // after a save.
        assertEquals(android.view.View.INVISIBLE, frame.findViewWithTag("timeline_" + today).getVisibility());
    }

    @Test
    public void theEntryShowsItsPhotoEnlargedSavesItToTheGalleryAndOpensItsEditor() throws Exception {
        RootActivityImpl activity = ReserveTest.openHistory();
        activity.findViewById(R.id.navigation_right).performClick();
        ViewGroup form = editor(activity);
        // Slot 2 this time, so the list's photo lookup does not depend on the first slot.
        pick(activity, AppRun.views(form, ImageView.class).get(slot(form, 2)), "content://com.android.providers.media.documents/document/image%3A8");
        AppRun.views(form, EditText.class).get(0).setText("trim");
        activity.findViewById(R.id.navigation_right).performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_history").isVisible(), 15000);
        // the calendar marks today; its timeline button opens the list
        ViewGroup frame = ReserveTest.historyFrame(activity);
        int today = ReserveTest.index(frame, String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH)));
        assertEquals(android.view.View.VISIBLE, frame.findViewWithTag("timeline_" + today).getVisibility());
        // The fourth ImageButton in the history frame opens the timeline list, whose row text
        // "trim" is polled until it appears.
        AppRun.views(frame, android.widget.ImageButton.class).get(3).performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_timeline_detail") != null
                && AppRun.fragment(activity, "fragment_timeline_detail").getView() != null
                && AppRun.text(AppRun.fragment(activity, "fragment_timeline_detail").getView(), "trim") != null, 10000);
        ViewGroup list = (ViewGroup) AppRun.fragment(activity, "fragment_timeline_detail").getView();
        // The list's photo is shown only once its bitmap is decoded, so photo returns null until
        // then and is polled.
        AppRun.waitFor(() -> photo(list) != null, 10000);
        // a tap enlarges the photo; a long press on it offers to save it, and it lands in the gallery
        photo(list).performClick();
        AppRun.idle();
        // The enlarged view is a DialogFragment found under the tag "close"; its long-clickable
        // image is the enlarged copy.
        androidx.fragment.app.DialogFragment enlarged = (androidx.fragment.app.DialogFragment) AppRun.fragment(activity, "close");
        ImageView big = AppRun.views(enlarged.getDialog().getWindow().getDecorView(), ImageView.class).stream()
                .filter(ImageView::isLongClickable).findFirst().get();
        assertTrue(big.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        big.performLongClick();
        AppRun.idle();
        // The long press opens a separate dialog, which is the latest one shown, and its save
        // button is pressed.
        android.app.Dialog save = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        save.findViewById(R.id.btn_save_image).performClick();
        AppRun.idle();
        // The saved image must appear in MediaStore with a title beginning "timeline_img_".
        try (android.database.Cursor saved = activity.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {android.provider.MediaStore.Images.Media.TITLE}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertTrue(saved.getString(0).startsWith("timeline_img_"));
        }
        // the row's how-to, then its edit button: the editor holds the entry
        ViewGroup row = (ViewGroup) AppRun.text(list, "trim").getParent();
        // In the row, ImageButton 1 opens the setting-detail screen and ImageButton 0 opens the
        // editor. The row view is kept and reused after going back, so the list must come back
        // with that same view.
        AppRun.views(row, android.widget.ImageButton.class).get(1).performClick();
        HomeTest.assertScreen(activity, "fragment_setting_detail");
        DrawerTest.back(activity);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_timeline_detail").isVisible(), 10000);
        AppRun.views(row, android.widget.ImageButton.class).get(0).performClick();
        assertEquals("trim", AppRun.views(editor(activity), EditText.class).get(0).getText().toString());
    }

    @Test
    public void anEntryWithoutTextIsRefusedAndNothingIsUploaded() throws Exception {
        RootActivityImpl activity = ReserveTest.openHistory();
        activity.findViewById(R.id.navigation_right).performClick();
        ViewGroup form = editor(activity);
        pick(activity, AppRun.views(form, ImageView.class).get(slot(form, 1)), "content://com.android.providers.media.documents/document/image%3A9");
        // An ideographic space alone counts as no text, so the save is refused even with a photo
        // picked.
        AppRun.views(form, EditText.class).get(0).setText("\u3000");
        activity.findViewById(R.id.navigation_right).performClick();
        // There is nothing to wait on when a save is refused, so a fixed settle lets the error
        // dialog appear.
        AppRun.settle(500);
        android.app.AlertDialog error = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_timeline_error), shadowOf(error).getMessage().toString());
        assertTrue(AppRun.server().getEntries(AppRun.memberId(), "timeline").isEmpty());
        // The editor stays shown and the server holds no entry, so a refused save uploads neither
        // the text nor the photo.
        assertTrue(DrawerTest.shown(activity) instanceof TimelineEditFragment);
    }

    /** The first photo shown in the timeline list. */
    static ImageView photo(ViewGroup list) {
        // The exact-class check skips ImageView subclasses such as ImageButton. A match also needs
        // a click listener, a non-null bitmap and being shown; null means none is ready yet.
        for (ImageView v : AppRun.views(list, ImageView.class)) {
            if (v.getClass() == ImageView.class && v.hasOnClickListeners() && v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap() != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns the final element. An empty list throws IndexOutOfBoundsException.
     */
    static Map<String, String> last(List<Map<String, String>> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Polls for up to 10000 ms until the shown fragment is the timeline editor and its view holds
     * at least one EditText, then returns that view.
     */
    static ViewGroup editor(RootActivityImpl activity) throws InterruptedException {
        AppRun.waitFor(() -> DrawerTest.shown(activity) instanceof TimelineEditFragment && DrawerTest.shown(activity).getView() != null
                && !AppRun.views(DrawerTest.shown(activity).getView(), EditText.class).isEmpty(), 10000);
        return (ViewGroup) DrawerTest.shown(activity).getView();
    }

    /** The index among the form's ImageViews of image slot n (1..4): those with a click listener. */
    static int slot(ViewGroup form, int n) {
        List<ImageView> all = AppRun.views(form, ImageView.class);
        int seen = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).hasOnClickListeners() && all.get(i).getClass() == ImageView.class && ++seen == n) {
                return i;
            }
        }
        throw new AssertionError("no slot " + n);
    }

    /** Taps the slot; the system's picker answers with a content URI whose bytes are a PNG. */
    static void pick(RootActivityImpl activity, ImageView slot, String uri) {
        // The tap must start a GET_CONTENT request for result; that request is the one answered
        // below.
        slot.performClick();
        AppRun.idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Builds a solid-filled 40x30 bitmap and encodes it as PNG, giving real image bytes for
        // the app to decode.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier makes a fresh stream on each read, and it is registered before the result
        // is delivered so the URI can be read when the result is handled.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse(uri),
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        AppRun.idle();
    }
}
