package jp.gartador.deucehair;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchRunsTheStartChainAndShowsTheFirstRunScreen() throws Exception {
        RootActivityImpl activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_registration") != null, 20000);
        assertNotNull(AppRun.fragment(activity, "fragment_navigation"));
    }
}
