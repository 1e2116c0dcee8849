/*
 * Checks that the server's maintenance flag, once seen on a resume, covers the screen with the
 * maintenance text. It then checks that clearing the flag and resuming again hides the cover and
 * lets navigation work. leaveAndReturn supplies the pause and resume that bring about each check.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Test
    public void maintenanceCoversTheScreenWithItsTextAndTheAppGoesOnAfterIt() throws Exception {
        LocalServer server = AppRun.server();
        RootActivityImpl activity = AppRun.launchRegistered();
        // Starts only once the home pager and the open_ad fragment exist, so that the app's start
        // has finished before the flag changes.
        AppRun.waitFor(() -> HomeTest.pager(activity) != null && AppRun.fragment(activity, "open_ad") != null, 20000);
        View cover = activity.findViewById(R.id.cution_frame);
        try {
            server.setMaintenance(true);
            leaveAndReturn(activity);
            AppRun.waitFor(() -> cover.getVisibility() == View.VISIBLE, 10000);
            assertEquals("Maintenance in progress. Please try again later.",
                    ((TextView) activity.findViewById(R.id.cution_text)).getText().toString());
        } finally {
            // Sits in finally so that a failed wait or assertion does not leave the server in
            // maintenance.
            server.setMaintenance(false);
        }
        leaveAndReturn(activity);
        AppRun.waitFor(() -> cover.getVisibility() != View.VISIBLE, 10000);
        // the app goes on: its screens open again
        DrawerTest.closeAd(activity);
        activity.findViewById(R.id.footer_coupon).performClick();
        HomeTest.assertScreen(activity, "fragment_coupon");
    }

    /** The user switches to another app and back: the activity pauses and resumes. */
    static void leaveAndReturn(RootActivityImpl activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Runs the work posted by the resume before the caller starts waiting on the cover.
        AppRun.idle();
    }
}
