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
        MemoryBitmapCache.clear();
        List<Bitmap> loaded = new ArrayList<>();
        ImageLoader loader = new ImageLoader(activity);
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
}
