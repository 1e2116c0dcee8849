package jp.gartador.deucehair.common.method;

import android.graphics.Bitmap;

/**
 * Bitmap and date helpers of the history calendar; the work is done by BitmapUtils.
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /** The bitmap scaled to width x height pixels. */
    public static Bitmap resizeBitmap(Bitmap bitmap, double width, double height) {
        return BitmapUtils.resize(bitmap, width, height);
    }

    /** The Japanese weekday name for a Calendar.DAY_OF_WEEK value. */
    public static String getWeekdayText(int dayOfWeek) {
        return BitmapUtils.convertDayOfWeek(dayOfWeek);
    }
}
