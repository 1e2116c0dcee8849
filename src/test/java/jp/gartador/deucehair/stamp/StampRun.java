package jp.gartador.deucehair.stamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Field;
import java.util.HashMap;

import jp.gartador.deucehair.AppRun;
import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.zxing.CustomDecoratedBarcodeView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The stamp tests' shared steps: a member's launch, the stamp card from the drawer, a QR scan. */
final class StampRun {

    private StampRun() {
    }

    /** Launches as a member who has the given stamps (author, count) and fields on the server. */
    static RootActivityImpl launchWithStamps(String author, int count, String... fields) throws Exception {
        AppRun.stampServersHere();
        // the device's media player plays any sound the app gives it (half a second)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // a screen of 60 frames a second (the stamp animations run frame by frame)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        String id = AppRun.registerMember();
        if (count > 0) {
            AppRun.post("stamp_add_request", "users_id=" + id + "&author=" + author + "&quantity=" + count);
        }
        for (String field : fields) {
            AppRun.post("user_update_request", "id=" + id + "&" + field);
        }
        AppRun.endProcess(null); // a new process: the app's holders start empty (Robolectric keeps statics)
        RootActivityImpl activity = AppRun.launch();
        // the member allowed the phone state and the camera before (the stamp SDK and the QR reader ask)
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top") != null, 20000);
        return activity;
    }

    /** Opens the drawer (the header's menu button), taps its stamp card row, waits for the card. */
    static View openCard(RootActivityImpl activity) throws Exception {
        AppRun.settle(300);
        activity.findViewById(R.id.navigation_left).performClick();
        AppRun.settle(500);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.setSelection(2); // scrolled to the row
        AppRun.settle(300);
        drawer.getChildAt(2 - drawer.getFirstVisiblePosition()).findViewById(R.id.drawer_button).performClick();
        AppRun.waitFor(() -> card(activity) != null && card(activity).getView() != null, 20000);
        AppRun.settle(1500);
        return card(activity).getView();
    }

    static Fragment card(RootActivityImpl activity) {
        return AppRun.fragment(activity, "fragment_stamp");
    }

    /** Taps the card's QR button, then shows the camera a QR code of the text. */
    static void scanQr(RootActivityImpl activity, String text) throws Exception {
        View card = card(activity).getView();
        ImageButton qr = findQrButton(card);
        qr.performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_qrcode") != null
                && AppRun.fragment(activity, "fragment_qrcode").getView() != null, 10000);
        AppRun.settle(500);
        CustomDecoratedBarcodeView scanner = AppRun.fragment(activity, "fragment_qrcode").getView().findViewById(R.id.zxing_barcode_scanner);
        BarcodeView view = scanner.getBarcodeView();
        // a picture of the code, read by the scanner's own decoder as its decoder thread does
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                pixels[y * 240 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Result result = view.getDecoderFactory().createDecoder(new HashMap<>()).decode(new RGBLuminanceSource(240, 240, pixels));
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(result, null)).sendToTarget();
        AppRun.idle();
    }

    /** The texts that the views under v show. */
    static java.util.List<String> texts(View v) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (v instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    static ImageButton findQrButton(View v) {
        if (v instanceof ImageButton) {
            return (ImageButton) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageButton b = findQrButton(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Taps the button of the alert that shows now. */
    static void closeAlert() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog) && shown.get(i).isShowing()) {
                ((AlertDialog) shown.get(i)).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                AppRun.idle();
                return;
            }
        }
    }

    /** The message of the last alert that shows now (not a progress dialog), or null. */
    static String alertMessage() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog) && shown.get(i).isShowing()) {
                return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
            }
        }
        return null;
    }

    /**
     * Presses a stamp with feet at the given screen points (x0, y0, x1, y1, ...): the touch events
     * that the stamp makes on the screen, the feet landing one after another and lifting again.
     */
    static void press(RootActivityImpl activity, float... xy) {
        int n = xy.length / 2;
        long down = android.os.SystemClock.uptimeMillis();
        long t = down;
        for (int k = 1; k <= n; k++) {
            int action = k == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | ((k - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            activity.dispatchTouchEvent(event(down, t, action, k, xy));
            t += 40;
        }
        activity.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_MOVE, n, xy));
        t += 40;
        for (int k = n; k >= 1; k--) {
            int action = k == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | ((k - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            activity.dispatchTouchEvent(event(down, t, action, k, xy));
            t += 40;
        }
    }

    /**
     * Runs the app, its clock going on in steps of 50 ms (animations run frame by frame), until the
     * condition holds.
     */
    static void runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static MotionEvent event(long down, long time, int action, int count, float[] xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 0.1f;
        }
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
