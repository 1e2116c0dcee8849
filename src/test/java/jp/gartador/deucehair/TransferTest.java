/*
 * Robolectric tests of taking over an account on a second device. The account is registered on one
 * launch, the device is reset, and a new launch chooses the transfer path on its first-run screen,
 * which has two text boxes for id and code. A wrong code must show the transfer error, leave the
 * button usable and store no id; the right code must store the id, load the member's name and
 * reach the home screens. A second test checks that a pause and resume before the transfer screen
 * is built still lets it appear.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void anotherDeviceTakesOverTheAccountByItsTransferCodeAfterAWrongOne() throws Exception {
        RootActivityImpl first = AppRun.launch();
        String id = AppRun.register(first, "Taro");
        // The code is read from the server so the test can enter both a wrong and a right one.
        String code = AppRun.server().getUserFields(id).get("TRANSFER_CODE");

        AppRun.newDevice(first);
        RootActivityImpl activity = AppRun.launch();
        // The first-run button at index 1 leads to the transfer screen, whose two EditTexts are id
        // then code.
        AppRun.firstRunButton(activity, 1);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_transfer") != null && AppRun.fragment(activity, "fragment_transfer").getView() != null
                && AppRun.views(AppRun.fragment(activity, "fragment_transfer").getView(), EditText.class).size() == 2, 10000);
        List<EditText> boxes = AppRun.views(AppRun.fragment(activity, "fragment_transfer").getView(), EditText.class);
        Button send = AppRun.views(AppRun.fragment(activity, "fragment_transfer").getView(), Button.class).get(0);
        boxes.get(0).setText(id);

        // a wrong code: the transfer error, the button works again, nothing is stored
        boxes.get(1).setText(code.equals("zzzzzz") ? "yyyyyy" : "zzzzzz");
        send.performClick();
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        assertEquals(activity.getString(R.string.dialog_transfer_error), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(send.isClickable());
        // No id is stored after a failed transfer, so the app stays unregistered.
        assertEquals("", AppRun.prefs(activity).getString("USERS_ID", ""));

        boxes.get(1).setText(code);
        send.performClick();
        // INSTALL_TAG reaching "INSTALL_END" marks the finished transfer; the short settle lets
        // the screens swap before they are checked.
        AppRun.waitFor(() -> "INSTALL_END".equals(AppRun.prefs(activity).getString("INSTALL_TAG", "")), 20000);
        AppRun.settle(500);
        assertEquals(id, AppRun.prefs(activity).getString("USERS_ID", ""));
        assertEquals(id, RootActivityImpl.memberInfo.getUserId());
        assertEquals("Taro", RootActivityImpl.memberInfo.getUserName());
        assertTrue(AppRun.fragment(activity, "fragment_top").isVisible());
        assertTrue(AppRun.fragment(activity, "fragment_footer").isVisible());
    }

    @Test
    public void leavingTheTransferScreenBeforeItIsBuiltKeepsTheApp() throws Exception {
        RootActivityImpl activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_registration") != null && AppRun.fragment(activity, "fragment_registration").getView() != null, 20000);
        // The transfer event is sent as the registration screen would send it, then flushed. The
        // pause and resume that follow come before the screen is built.
        activity.logTagged("RegistrationTopFragment", "move_transfer", null);
        activity.getSupportFragmentManager().executePendingTransactions();
        // the app goes to the background before the screen is built, then comes back
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppRun.waitFor(() -> AppRun.views(AppRun.fragment(activity, "fragment_transfer").getView(), EditText.class).size() == 2, 10000);
    }
}
