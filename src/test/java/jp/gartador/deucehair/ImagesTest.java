/*
 * Robolectric tests for ImageLoader. The loader's callback receives each bitmap along with the key
 * it was requested under. The tests check that a fetched image ends up both in MemoryBitmapCache
 * and in the activity's bitmapFileStore under that key. A second request is served from cache at
 * once, and an empty id starts nothing. A refresh while the server is stopped still delivers an
 * image and keeps the stored file. Two requests made together, one under key "0", both come back.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.deucehair.common.bitmapcache.MemoryBitmapCache;
import jp.gartador.deucehair.network.loader.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    @Test
    public void imagesAreFetchedByIdAndKeptInBothCaches() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        // The memory cache is emptied so the first load has to go to the server.
        MemoryBitmapCache.clear();
        List<Bitmap> loaded = new ArrayList<>();
        ImageLoader loader = new ImageLoader(activity);
        // The callback only records what it receives. The tests then wait on the list's size.
        loader.setCallback((Bitmap bitmap, String type) -> loaded.add(bitmap));

        // the top image 1 of the APPS reply, asked from the server
        assertTrue(loader.loadImage(activity, "id=1", "1", true));
        AppRun.waitFor(() -> loaded.size() == 1, 20000);
        assertNotNull(loaded.get(0));
        assertTrue(MemoryBitmapCache.contains("1"));
        assertNotNull(activity.bitmapFileStore.load("1"));

        // a cached image comes back at once, without asking the server
        loader.loadImage(activity, "id=1", "1");
        assertEquals(2, loaded.size());
        // no id to ask for: nothing is requested
        assertFalse(loader.loadImage(activity, "", "99"));
    }

    @Test
    public void anOfflineRefreshKeepsTheStoredImage() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        List<Bitmap> loaded = new ArrayList<>();
        ImageLoader loader = new ImageLoader(activity);
        loader.setCallback((Bitmap bitmap, String type) -> loaded.add(bitmap));
        loader.loadImage(activity, "id=1", "1", true);
        AppRun.waitFor(() -> loaded.size() == 1, 20000);

        // asked again while the server can't be reached: the stored image is still shown and kept
        AppRun.server().stop();
        try {
            loader.loadImage(activity, "id=1", "1", true);
            AppRun.waitFor(() -> loaded.size() == 2, 20000);
        } finally {
            AppRun.server().start();
        }
        // Even after the failed refresh, a bitmap is delivered and the stored file under "1"
        // remains.
        assertNotNull(loaded.get(1));
        assertNotNull(activity.bitmapFileStore.load("1"));
    }

    @Test
    public void requestTypeZeroIsLoadedBesideAnotherImage() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        List<String> types = new ArrayList<>();
        ImageLoader loader = new ImageLoader(activity);
        loader.setCallback((Bitmap bitmap, String type) -> types.add(type));

        // two images asked at once, the second under the stamp number 0
        loader.loadImage(activity, "id=31", "7", true);
        loader.loadImage(activity, "id=32", "0", true);
        AppRun.waitFor(() -> types.size() == 2, 20000);
        assertTrue(types.contains("7") && types.contains("0"));
    }
}
