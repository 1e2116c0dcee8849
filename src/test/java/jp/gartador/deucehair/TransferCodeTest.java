/*
 * Robolectric tests of the transfer-code settings. One test covers the own-code screen, which
 * shows the member id and code and copies the code with a tap, and the change screen, which
 * refuses a short code and stores a new six-character one. The other checks that a pause and
 * resume before the change screen is built still lets it appear. Both screens use the tag
 * "fragment_changetrans" but are different classes in the settingtransfer and transfer packages,
 * so shown waits on the expected class as well as a view with at least one Button.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferCodeTest {

    /**
     * Polls for up to 10000 ms for a fragment under the tag that is an instance of the given type,
     * has a view and has at least one Button, then returns it.
     */
    private static Fragment shown(RootActivityImpl activity, String tag, Class<?> type) throws Exception {
        AppRun.waitFor(() -> type.isInstance(AppRun.fragment(activity, tag)) && AppRun.fragment(activity, tag).getView() != null
                && !AppRun.views(AppRun.fragment(activity, tag).getView(), Button.class).isEmpty(), 10000);
        return AppRun.fragment(activity, tag);
    }

    @Test
    public void ownCodeIsShownCopiedAndChangedToANewSixCharacterCode() throws Exception {
        RootActivityImpl activity = AppRun.launch();
        String id = AppRun.register(activity, "Jiro");
        // The code the server assigned at registration is the value both screens are checked
        // against.
        String code = AppRun.server().getUserFields(id).get("TRANSFER_CODE");

        // Settings (as the drawer's row sends it), then its transfer-code row
        activity.logTagged("Drawer", "move_setting", null);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_setting") != null && AppRun.fragment(activity, "fragment_setting").getView() != null
                && AppRun.text(AppRun.fragment(activity, "fragment_setting").getView(), activity.getString(R.string.setting_transcode_change_tag)) != null, 10000);
        AppRun.tappable(AppRun.text(AppRun.fragment(activity, "fragment_setting").getView(), activity.getString(R.string.setting_transcode_change_tag))).performClick();
        Fragment own = shown(activity, "fragment_changetrans", jp.gartador.deucehair.fragment.settingtransfer.SettingTransferFragment.class);
        assertTrue(AppRun.text(own.getView(), id) != null);
        // The code's own TextView is used to reach the tappable parent that copies it.
        TextView shownCode = AppRun.text(own.getView(), code);
        AppRun.tappable(shownCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The first Button on the own-code screen opens the change screen, which is the
        // transfer-package class under the same tag.
        AppRun.views(own.getView(), Button.class).get(0).performClick();
        Fragment change = shown(activity, "fragment_changetrans", jp.gartador.deucehair.fragment.transfer.SettingTransferFragment.class);
        EditText box = AppRun.views(change.getView(), EditText.class).get(0);
        Button send = AppRun.views(change.getView(), Button.class).get(0);

        // a short code: the change-code error, nothing sent
        box.setText("AB12");
        send.performClick();
        AppRun.idle();
        assertEquals(activity.getString(R.string.dialog_change_code_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(code, AppRun.server().getUserFields(id).get("TRANSFER_CODE"));

        // Picks one of two fixed six-character codes, whichever differs from the current one, so a
        // stored change can be seen.
        String fresh = code.equals("Nw2026") ? "Nw2027" : "Nw2026";
        box.setText(fresh);
        send.performClick();
        // A successful change updates the in-memory member info and returns to the own-code screen
        // class.
        AppRun.waitFor(() -> fresh.equals(RootActivityImpl.memberInfo.getTransferCode())
                && AppRun.fragment(activity, "fragment_changetrans") instanceof jp.gartador.deucehair.fragment.settingtransfer.SettingTransferFragment, 10000);
        assertEquals(fresh, AppRun.server().getUserFields(id).get("TRANSFER_CODE"));
    }

    @Test
    public void leavingTheCodeChangeScreenBeforeItIsBuiltKeepsTheApp() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        // Navigation is queued and flushed, then the activity is paused and resumed before the
        // screen is built; the test passes only if the change screen still appears with its
        // Button.
        activity.logTagged("SettingTransferFragment", "move_changetrans", null);
        activity.getSupportFragmentManager().executePendingTransactions();
        // the app goes to the background before the screen is built, then comes back
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shown(activity, "fragment_changetrans", jp.gartador.deucehair.fragment.transfer.SettingTransferFragment.class);
    }
}
