package jp.gartador.deucehair.common.method;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.lorbevik.net.NetworkUtils;

import jp.gartador.deucehair.common.dialog.DialogSpinner;

/**
 * Static helpers shared by the screens: bitmap scaling, dp conversion, text reading, date parsing,
 * the dialog spinner factory, network and device queries.
 */
public class BitmapUtils {

    private static final String[] WEEKDAYS = {"日", "月", "火", "水", "木", "金", "土"};

    private BitmapUtils() {
    }

    /**
     * Returns the bitmap scaled to width x height pixels (each at least 1), filtered.
     */
    public static Bitmap resize(Bitmap bitmap, double width, double height) {
        if (bitmap == null) {
            return null;
        }
        int w = Math.max(1, (int) width);
        int h = Math.max(1, (int) height);
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** Same as {@link #resize}. */
    public static Bitmap scale(Bitmap bitmap, double width, double height) {
        return resize(bitmap, width, height);
    }

    /** Same as {@link #resize}. */
    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        return resize(bitmap, width, height);
    }

    /** Same as {@link #resize}. */
    public static Bitmap resizeBitmap(Bitmap bitmap, double width, double height) {
        return resize(bitmap, width, height);
    }

    /**
     * Returns a copy of the bitmap with its corners rounded by the radii rx and ry (pixels).
     */
    public static Bitmap roundCorners(Bitmap bitmap, int rx, int ry) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), rx, ry, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Converts dp to pixels with the display density. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * getDisplayDensity(context));
    }

    /** The display height in pixels for the given dp height. */
    public static int setDisplayHeight(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /** The pixel size for the given dp size. */
    public static int prepare(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /** The display density (pixels per dp). */
    public static float getDisplayDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    /** The ratio of pixels to layout units, the display density. */
    public static float getScalingRatio(Context context) {
        return getDisplayDensity(context);
    }

    /**
     * Parses text with the pattern; returns null when text is null or does not match.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null || pattern == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.JAPAN).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The Japanese weekday name for a Calendar.DAY_OF_WEEK value (1 = Sunday). */
    public static String convertDayOfWeek(int dayOfWeek) {
        if (dayOfWeek < 1 || dayOfWeek > 7) {
            return "";
        }
        return WEEKDAYS[dayOfWeek - 1];
    }

    /** The text of the view, "" for a null view or text. */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString();
    }

    /** Same as {@link #getText}. */
    public static String readText(EditText edit) {
        return getText(edit);
    }

    /** Same as {@link #getText}. */
    public static String getTextOrEmpty(EditText edit) {
        return getText(edit);
    }

    /** Limits the view to maxLines and ellipsizes the overflow at where. */
    public static void ellipsize(TextView view, int maxLines, TextUtils.TruncateAt where) {
        view.setMaxLines(maxLines);
        view.setEllipsize(where);
    }

    /** Same as {@link #ellipsize}. */
    public static void ellipsizeLines(TextView view, int maxLines, TextUtils.TruncateAt where) {
        ellipsize(view, maxLines, where);
    }

    /** Same as {@link #ellipsize}. */
    public static void truncateLines(TextView view, int maxLines, TextUtils.TruncateAt where) {
        ellipsize(view, maxLines, where);
    }

    /**
     * Reads the asset dir/file as UTF-8 text; returns "" when it cannot be read.
     */
    public static String readText(Context context, String dir, String file) {
        InputStream in = null;
        try {
            in = context.getAssets().open(dir + "/" + file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A DialogSpinner whose items are the given texts; it opens its picker as a dialog.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DialogSpinner createSpinner(Context context, List items) {
        DialogSpinner spinner = new DialogSpinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, (List<String>) items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /** True when a network connection is up. */
    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /** The device's ANDROID_ID, "" when there is none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * The file path of a picked content Uri (its MediaStore data column), or null when the
     * provider gives none.
     */
    public static String getPathFromUri(Context context, Uri uri, ContentResolver resolver) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
