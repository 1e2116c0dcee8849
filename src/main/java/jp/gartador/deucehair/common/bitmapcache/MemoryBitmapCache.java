/*
 * Keeps one process-wide LRU cache of bitmaps keyed by path, with a 6 MB budget counted in
 * kilobytes. getBitmap hands out a mutable ARGB_8888 copy instead of the cached instance. contains
 * works through getBitmap, so each check also makes a copy. put skips bitmaps bigger than the
 * whole budget and paths that are already cached.
 */
package jp.gartador.deucehair.common.bitmapcache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class MemoryBitmapCache {
    static private int maxSizeKb = 6 * 1024;
    static private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSizeKb) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            // Size is counted in whole kilobytes; a 100x100 ARGB_8888 bitmap is 400 row bytes
            // times 100 rows, which is 40000 bytes, so it counts as 39. Bitmaps under 1 KB count
            // as 0.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            if (oldValue != null) {
                oldValue.isRecycled();
            }
        }
    };

    public static Bitmap getBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        // Copying means that changes a caller makes never reach the cached bitmap.
        if (bitmap != null && ! bitmap.isRecycled()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

    public static void clear() {
        // evictAll runs on every call.
        cache.evictAll();
    }

    public static void put(String path, Bitmap bitmap) {
        // Uses the same byte formula as sizeOf; a 1024x1024 ARGB_8888 bitmap comes to 4096 KB,
        // which fits under the 6144 KB limit.
        int byteCount = bitmap.getRowBytes() * bitmap.getHeight();
        if (byteCount / 1024 > maxSizeKb) {
            // キャッシュに入れるべきサイズではない
            return;
        }
        // An existing entry is never replaced, and empty bitmaps are not stored.
        if (!contains(path) && bitmap != null && byteCount > 0) {
            cache.put(path, bitmap);
        }
    }

    public static boolean contains(String path) {
        return getBitmap(path) != null;
    }
}
