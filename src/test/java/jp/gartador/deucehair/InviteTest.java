/*
 * Drives the first-run invite-code dialog through the app and checks on the local server what an
 * invite records. sendInvite types a number into the dialog and confirms it. It returns null when
 * the app moves on to registration without a new alert, or else the text of the alert that
 * replaced the dialog. Each test registers an inviter on one device, then switches to a fresh
 * device with AppRun.newDevice and launches again, so the invite comes from a new user.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** The first-run screen's invite-code button, the number typed into its dialog, send; the answer's message. */
    private static String sendInvite(RootActivityImpl activity, String number) throws Exception {
        AppRun.firstRunButton(activity, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(number);
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        // Either outcome ends the wait, for up to 10000 ms: a different latest alert means the
        // number was answered with a message, and the registration fragment means the app went on
        // to registration.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog || AppRun.fragment(activity, "fragment_regist_user") != null, 10000);
        // The dialog is still the latest alert only on the registration path, so there is no
        // answer message to read.
        if (ShadowAlertDialog.getLatestAlertDialog() == dialog) {
            return null;
        }
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Dismisses the answer's alert so that a following call, as in the lock test's loop,
        // starts from the first-run screen again.
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void aValidMemberNumberRecordsTheInviteAndBothGetTheReferralCoupon() throws Exception {
        RootActivityImpl first = AppRun.launch();
        String inviter = AppRun.register(first, "Ichiro");
        AppRun.newDevice(first);
        RootActivityImpl activity = AppRun.launch();

        assertEquals(null, sendInvite(activity, inviter));
        assertEquals(1, AppRun.server().getInvites(inviter));
        String id = AppRun.finishRegistration(activity, AppRun.fillRegistration(activity, "Jiro"));
        // The new device registers as a separate member, not as the inviter.
        assertTrue(!id.equals(inviter));
        assertTrue(AppRun.server().getCouponIds(id).contains("6"));
        assertTrue(AppRun.server().getCouponIds(inviter).contains("6"));
    }

    @Test
    public void fiveUnknownNumbersLockTheInviteCode() throws Exception {
        RootActivityImpl first = AppRun.launch();
        String inviter = AppRun.register(first, "Saburo");
        AppRun.newDevice(first);
        RootActivityImpl activity = AppRun.launch();

        // Five attempts with a number that no registered member has; each one must get the
        // not-found message.
        for (int i = 0; i < 5; i++) {
            assertEquals(activity.getString(R.string.dialog_invite_notfound), sendInvite(activity, "9999999"));
        }
        // After those five failures, even the real inviter's number gets the dialog_invite_enabled
        // message, and the server counts no invite.
        assertEquals(activity.getString(R.string.dialog_invite_enabled), sendInvite(activity, inviter));
        assertEquals(0, AppRun.server().getInvites(inviter));
    }
}
