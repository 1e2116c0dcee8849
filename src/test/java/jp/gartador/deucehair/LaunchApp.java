package jp.gartador.deucehair;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=LaunchApp): the host's part only. It starts the
 * local server, launches the app's launcher activity under Robolectric, lets the start chain run
 * and saves what the window shows as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        RootActivityImpl activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_registration") != null
                || AppRun.fragment(activity, "fragment_top") != null, 30000);
        AppRun.settle(1500);
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("project.dir", "."), "target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The first screen is in " + png.getAbsolutePath());
    }
}
