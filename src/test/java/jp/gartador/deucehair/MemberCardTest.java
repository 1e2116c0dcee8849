/*
 * Tests the member card screens against the local server: the name field, the member and
 * card-number barcodes, and the card-number screen reached by typing or by the camera. Views are
 * found by position through clickables, so the indexes used (0, 1, 2 and the last) depend on the
 * order AppRun.views gives and on which views are shown at that moment. Barcodes are checked by
 * reading the drawn bitmap back with zxing in code128. The camera is stood in for by scan, which
 * encodes a number and posts it to the scanner view's result handler. One test switches on the
 * shop setting meaca by writing into AppConfig's private configuration and switches it off again
 * in finally.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {

    @Test
    public void theNewCardSendsTheNameShowsItsBarcodesAndRegistersATypedCardNumber() throws Exception {
        localserver.LocalServer server = AppRun.server();
        RootActivityImpl activity = ShopAccessTest.home();
        String member = AppRun.memberId();
        DrawerTest.openRow(activity, 1);
        HomeTest.assertScreen(activity, "fragment_member_card_new");
        View card = AppRun.fragment(activity, "fragment_member_card_new").getView();
        // The card's label must read the regular string followed by the member suffix.
        assertNotNull(AppRun.text(card, activity.getString(R.string.regular) + "会員"));

        // the name, entered with the Enter key, is sent
        EditText name = AppRun.views(card, EditText.class).get(0);
        name.setText("Hanako");
        // Only the Enter key's down event is dispatched; the test expects this alone to send the
        // name.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Polls the server's stored USER_NAME, so the test passes only once the request has
        // reached it.
        AppRun.waitFor(() -> "Hanako".equals(server.getUserFields(member).get("USER_NAME")), 10000);

        // the member barcode opens the point popup with the same barcode
        List<View> taps = clickables(card);
        taps.get(0).performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "Tag") != null, 5000);
        // The popup is found by its fragment tag "Tag", the same tag the card-number popup uses
        // later.
        DialogFragment point = (DialogFragment) AppRun.fragment(activity, "Tag");
        assertTrue(point.getClass().getSimpleName(), point instanceof jp.gartador.deucehair.fragment.PointDialogFragment);
        // the member number, seven digits after the shop's prefix
        String code = code128(point.getDialog().getWindow().getDecorView());
        // The member number is zero-padded to seven digits and must end the decoded text; for
        // member "42" the code must end in "0000042".
        assertTrue(code, code.endsWith(String.format("%07d", Integer.parseInt(member))));
        // The popup's first clickable closes it before the card is used again.
        clickables(point.getDialog().getWindow().getDecorView()).get(0).performClick();
        AppRun.idle();

        // no card number yet: the scan button opens the card number screen
        taps.get(1).performClick();
        HomeTest.assertScreen(activity, "framment_member_barcode");
        View scan = AppRun.fragment(activity, "framment_member_barcode").getView();
        AppRun.views(scan, EditText.class).get(0).setText("12345678");
        List<View> scanTaps = clickables(scan);
        // The last clickable on the card-number screen registers the typed number.
        scanTaps.get(scanTaps.size() - 1).performClick();
        AppRun.waitFor(() -> "12345678".equals(server.getUserFields(member).get("membership_number")), 10000);
        HomeTest.assertScreen(activity, "fragment_member_card_new");

        // the card number's barcode opens its popup, which deletes the number
        View card2 = AppRun.fragment(activity, "fragment_member_card_new").getView();
        List<View> taps2 = clickables(card2);
        // With a number stored, the same second clickable opens the card-number popup instead.
        taps2.get(1).performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "Tag") instanceof jp.gartador.deucehair.fragment.BarcodeDialogFragment, 5000);
        DialogFragment barcode = (DialogFragment) AppRun.fragment(activity, "Tag");
        View popup = barcode.getDialog().getWindow().getDecorView();
        assertEquals("12345678", code128(popup));
        List<View> popupTaps = clickables(popup);
        // The popup's last clickable asks to delete the number, and the positive answer confirms
        // it; the server then stores an empty membership_number.
        popupTaps.get(popupTaps.size() - 1).performClick();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> "".equals(server.getUserFields(member).get("membership_number")), 10000);

        // the card is built again without it; its timeline button
        AppRun.waitFor(() -> clickables(AppRun.fragment(activity, "fragment_member_card_new").getView()).size() == 3, 10000);
        clickables(AppRun.fragment(activity, "fragment_member_card_new").getView()).get(2).performClick();
        HomeTest.assertScreen(activity, "fragment_timeline_detail");
    }

    @Test
    public void theShopCardSavesAnEnteredNumberKeepsItOnAnEmptyEntryAndOpensTheNewCard() throws Exception {
        // the shop's setting meaca: the drawer's card row opens the shop card
        jp.gartador.deucehair.data.AppConfig.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        // AppConfig keeps its settings in a private JSONObject field named config, so reflection
        // is used to reach its APP_CUSTOMIZE object and change it in place.
        java.lang.reflect.Field field = jp.gartador.deucehair.data.AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        org.json.JSONObject custom = ((org.json.JSONObject) field.get(jp.gartador.deucehair.data.AppConfig.getInstance())).getJSONObject("APP_CUSTOMIZE");
        // With meaca set, the drawer's card row opens fragment_member_card instead of
        // fragment_member_card_new.
        custom.put("meaca", true);
        try {
            localserver.LocalServer server = AppRun.server();
            RootActivityImpl activity = ShopAccessTest.home();
            String member = AppRun.memberId();
            DrawerTest.openRow(activity, 1);
            HomeTest.assertScreen(activity, "fragment_member_card");
            View card = AppRun.fragment(activity, "fragment_member_card").getView();
            EditText number = AppRun.views(card, EditText.class).get(0);
            number.setText("98765");
            number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            AppRun.waitFor(() -> "98765".equals(server.getUserFields(member).get("membership_number")), 10000);
            // an empty entry brings the saved number back
            number.setText("");
            number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals("98765", number.getText().toString());
            clickables(card).get(0).performClick();
            HomeTest.assertScreen(activity, "fragment_member_card_new");
        } finally {
            // Restores the setting in finally, since the change was made on the AppConfig instance
            // rather than on a copy.
            custom.put("meaca", false);
        }
    }

    @Test
    public void registeringNoCardNumberShowsAnError() throws Exception {
        RootActivityImpl activity = cardNumberScreen();
        List<View> scanTaps = clickables(AppRun.fragment(activity, "framment_member_barcode").getView());
        // Tapping register with the number field left empty must show the card-number error alert
        // and stay on the screen.
        scanTaps.get(scanTaps.size() - 1).performClick();
        android.app.AlertDialog error = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.dialog_cardnumber_error),
                org.robolectric.Shadows.shadowOf(error).getMessage().toString());
        assertTrue(AppRun.fragment(activity, "framment_member_barcode").isVisible());
    }

    @Test
    public void aCardNumberScannedByTheCameraIsRegisteredAndCancelGoesBack() throws Exception {
        localserver.LocalServer server = AppRun.server();
        RootActivityImpl activity = cardNumberScreen();
        String member = AppRun.memberId();

        // the camera row opens the camera; its cancel button goes back to the card number screen
        clickables(AppRun.fragment(activity, "framment_member_barcode").getView()).get(1).performClick();
        HomeTest.assertScreen(activity, "fragment_barcode");
        AppRun.fragment(activity, "fragment_barcode").getView().findViewById(R.id.cancel).performClick();
        HomeTest.assertScreen(activity, "framment_member_barcode");

        // the camera again, and the card's CODE_128 barcode in front of it
        clickables(AppRun.fragment(activity, "framment_member_barcode").getView()).get(1).performClick();
        HomeTest.assertScreen(activity, "fragment_barcode");
        // The number reaches the app only through the scanner's result message, not through a
        // typed field.
        scan(AppRun.fragment(activity, "fragment_barcode").getView(), "20261218");
        AppRun.waitFor(() -> "20261218".equals(server.getUserFields(member).get("membership_number")), 10000);
        HomeTest.assertScreen(activity, "fragment_member_card_new");
        // the card shows the scanned number under its second barcode
        AppRun.waitFor(() -> AppRun.shownText(AppRun.fragment(activity, "fragment_member_card_new").getView(), "20261218") != null, 10000);
    }

    /**
     * What the camera gives: a CODE_128 picture of the number, decoded by zxing, handed as the
     * decoder thread hands it to the scanner view's BarcodeView (its result handler).
     */
    static void scan(View camera, String number) throws Exception {
        // Encodes the number as a 400 by 100 CODE_128 bit matrix, the picture a camera would see.
        com.google.zxing.common.BitMatrix bars = new com.google.zxing.oned.Code128Writer()
                .encode(number, com.google.zxing.BarcodeFormat.CODE_128, 400, 100);
        int[] pixels = new int[bars.getWidth() * bars.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Index i maps to column i % width and row i / width; with width 400, i = 401 is (1,
            // 1). Set bits become opaque black and clear bits opaque white.
            pixels[i] = bars.get(i % bars.getWidth(), i / bars.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // Decodes the picture with zxing so that the Result handed on is a real decoder result,
        // not one built by hand.
        com.google.zxing.Result result = new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels))));
        com.journeyapps.barcodescanner.BarcodeView view = ((com.journeyapps.barcodescanner.DecoratedBarcodeView)
                camera.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // BarcodeView keeps its handler in the private field resultHandler, read here by
        // reflection.
        java.lang.reflect.Field handler = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // Posts the zxing_decode_succeeded message to that handler with the result wrapped in a
        // BarcodeResult, as the decoder thread would; the idle call then lets the handler run.
        android.os.Message.obtain((android.os.Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new com.journeyapps.barcodescanner.BarcodeResult(result, null)).sendToTarget();
        AppRun.idle();
    }

    /** A member's new card from the drawer, then its scan button: the card number screen. */
    private static RootActivityImpl cardNumberScreen() throws Exception {
        RootActivityImpl activity = ShopAccessTest.home();
        DrawerTest.openRow(activity, 1);
        HomeTest.assertScreen(activity, "fragment_member_card_new");
        clickables(AppRun.fragment(activity, "fragment_member_card_new").getView()).get(1).performClick();
        HomeTest.assertScreen(activity, "framment_member_barcode");
        return activity;
    }

    /**
     * Collects the views under root that have a click listener and are shown, keeping the order in
     * which AppRun.views returns them.
     */
    static List<View> clickables(View root) {
        List<View> found = new ArrayList<>();
        for (View v : AppRun.views(root, View.class)) {
            if (v.hasOnClickListeners() && v.isShown()) {
                found.add(v);
            }
        }
        return found;
    }

    /** The CODE_128 barcode that the largest picture under root shows, read back with zxing. */
    static String code128(View root) throws Exception {
        android.graphics.Bitmap largest = null;
        for (ImageView v : AppRun.views(root, ImageView.class)) {
            if (v.getDrawable() instanceof BitmapDrawable) {
                android.graphics.Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
                // Keeps the widest bitmap; on equal widths the first one found stays, since the
                // test is strictly greater.
                if (largest == null || b.getWidth() > largest.getWidth()) {
                    largest = b;
                }
            }
        }
        int[] pixels = new int[largest.getWidth() * largest.getHeight()];
        // Copies the bitmap's ARGB pixels row by row, with the stride equal to the width, into the
        // layout RGBLuminanceSource expects.
        largest.getPixels(pixels, 0, largest.getWidth(), 0, 0, largest.getWidth(), largest.getHeight());
        com.google.zxing.BinaryBitmap image = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(largest.getWidth(), largest.getHeight(), pixels)));
        // Code128Reader reads only CODE_128, so another barcode format in the picture fails rather
        // than decoding.
        return new com.google.zxing.oned.Code128Reader().decode(image).getText();
    }
}
