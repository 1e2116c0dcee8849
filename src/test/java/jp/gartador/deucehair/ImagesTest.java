package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
    public void bannerImagesAreFetchedByIdAndKeptInBothCaches() throws Exception {
        MemoryBitmapCache.clear();
        RootActivityImpl activity = AppRun.launchRegistered();
        // Home's banners ask for the APPS reply's top image ids 1 and 2
        AppRun.waitFor(() -> MemoryBitmapCache.contains("1") && MemoryBitmapCache.contains("2"), 20000);
        assertNotNull(activity.bitmapFileStore.load("1"));

        // a cached image comes back at once, without asking the server
        List<String> loaded = new ArrayList<>();
        ImageLoader loader = new ImageLoader(activity);
        loader.setCallback((Bitmap bitmap, String type) -> loaded.add(type));
        loader.loadImage(activity, "id=1", "1");
        assertEquals("1", loaded.get(0));
        // no id to ask for: nothing is requested
        assertFalse(loader.loadImage(activity, "", "99"));
    }
}
