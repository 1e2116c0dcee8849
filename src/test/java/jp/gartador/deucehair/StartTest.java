/*
 * Robolectric tests of app start. They check that a first launch shows registration, that a
 * registered member lands on home with the header, footer and navigation, that refusing
 * permissions or having no network finishes the activity, and that destroying an activity started
 * offline throws nothing. The last two tests call AppRun.newProcess() and build RootActivityImpl
 * directly with Robolectric, so each starts from a new process.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchRunsTheStartChainAndShowsTheFirstRunScreen() throws Exception {
        RootActivityImpl activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_registration") != null, 20000);
        assertNotNull(AppRun.fragment(activity, "fragment_navigation"));
    }

    @Test
    public void aRegisteredMemberStartsIntoHomeWithTheHeaderAndFooterBars() throws Exception {
        // The first launch registers the member, so the second launch starts as a registered
        // member.
        String id = AppRun.register(AppRun.launch(), "Shiro");
        RootActivityImpl activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_top") != null && AppRun.fragment(activity, "fragment_top").isVisible()
                && AppRun.fragment(activity, "fragment_footer") != null && AppRun.fragment(activity, "fragment_footer").isVisible(), 20000);
        assertTrue(AppRun.fragment(activity, "fragment_navigation").isVisible());
        // A registered start never adds the registration fragment, so looking it up by tag gives
        // null.
        assertEquals(null, AppRun.fragment(activity, "fragment_registration"));
        assertEquals("Shiro", RootActivityImpl.memberInfo.getUserName());
        assertEquals(id, RootActivityImpl.memberInfo.getUserId());
    }

    @Test
    public void refusingThePermissionsOrHavingNoNetworkClosesTheApp() throws Exception {
        AppRun.newProcess();
        RootActivityImpl refused = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        AppRun.idle();
        // In the new process no permissions are granted, and pressing the positive button of the
        // dialog shown must leave the activity finishing.
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Marking both Wi-Fi and mobile as disconnected leaves the app with no network of
            // either kind.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false,
                    NetworkInfo.State.DISCONNECTED));
        }
        RootActivityImpl offline = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        AppRun.idle();
        AlertDialog dialog = null;
        // Several dialogs may have been shown, so the alert is picked by its exact message text.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && "通信が行えません。電波状態をご確認下さい。".equals(
                    shadowOf((AlertDialog) shown).getMessage().toString())) {
                dialog = (AlertDialog) shown;
            }
        }
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work before the test checks that the activity is finishing.
        AppRun.idle();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void closingTheAppThatStartedWithoutANetworkDoesNotCrash() throws Exception {
        AppRun.newProcess();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false,
                    NetworkInfo.State.DISCONNECTED));
        }
        // a process where the app ran before (its preferences holder is made)
        jp.gartador.deucehair.prefs.ServerClock.getInstance(RuntimeEnvironment.getApplication());
        // The test passes as long as setup followed by destroy throws nothing.
        Robolectric.buildActivity(RootActivityImpl.class).setup().destroy();
    }
}
