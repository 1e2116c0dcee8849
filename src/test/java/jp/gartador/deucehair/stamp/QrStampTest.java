package jp.gartador.deucehair.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import jp.gartador.deucehair.AppRun;
import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrStampTest {

    static String quantity() throws Exception {
        String reply = AppRun.post("stamp_quantity", "users_id=" + RootActivityImpl.memberInfo.getUserId());
        return reply.replaceAll(".*<quantity>(\\d+)</quantity>.*", "$1");
    }

    /** The shop's QR code "<app id>.<QR stamp id>": the server adds its stamp, the card shows it. */
    @Test
    public void aQrCodeOfTheShopAddsItsStamp() throws Exception {
        RootActivityImpl activity = StampRun.launchWithStamps("install", 1);
        StampRun.openCard(activity);
        StampRun.scanQr(activity, "101.1");
        AppRun.waitFor(() -> StampRun.alertMessage() != null, 10000);
        assertEquals("スタンプを押せるお店の近くにいます。", StampRun.alertMessage());
        assertEquals("2", quantity());
        assertNotNull(StampRun.card(activity).getView().findViewWithTag("STAMP_1"));
    }

    /** The QR stamp's image goes to its own cell: the beacon stamp's cell keeps its image. */
    @Test
    public void aQrStampsImageLeavesTheBeaconStampsCell() throws Exception {
        RootActivityImpl activity = StampRun.launchWithStamps("beacon.1", 1);
        StampRun.openCard(activity);
        AppRun.waitFor(() -> image(activity, 0) != null, 10000);
        StampRun.scanQr(activity, "101.1");
        AppRun.waitFor(() -> StampRun.alertMessage() != null && image(activity, 1) != null, 10000);
        AppRun.settle(500);
        assertNotSame(image(activity, 1), image(activity, 0));
    }

    static Bitmap image(RootActivityImpl activity, int cell) {
        ImageView view = StampRun.card(activity).getView() == null ? null
                : StampRun.card(activity).getView().findViewWithTag("STAMP_" + cell);
        return view == null || view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Codes of no stamp, a used one-time code, an expired code and another app's code add nothing. */
    @Test
    public void refusedCodesShowTheirMessagesAndAddNothing() throws Exception {
        RootActivityImpl activity = StampRun.launchWithStamps("install", 1);
        // the one-time code 2 was used before (it gave two stamps)
        AppRun.post("qrcode_check", "apps_id=101&users_id=" + RootActivityImpl.memberInfo.getUserId() + "&qr_codes_id=2");
        StampRun.openCard(activity);
        String[][] cases = {{"101.9", activity.getString(R.string.dialog_qrcode_exist_error)},
                {"101.2", activity.getString(R.string.dialog_qrcode_used_error)},
                {"101.3", activity.getString(R.string.dialog_qrcode_expired_error)},
                {"999.1", activity.getString(R.string.dialog_qrcode_exist_error)}};
        for (String[] c : cases) {
            StampRun.scanQr(activity, c[0]);
            AppRun.waitFor(() -> StampRun.alertMessage() != null, 10000);
            assertEquals(c[0], c[1], StampRun.alertMessage());
            StampRun.closeAlert();
            if (StampRun.card(activity).getView() == null || !StampRun.card(activity).isResumed()) {
                activity.onBackPressed(); // the other app's code leaves the camera open: back to the card
            }
            AppRun.waitFor(() -> StampRun.card(activity).isResumed(), 10000);
        }
        assertEquals("3", quantity());
    }
}
