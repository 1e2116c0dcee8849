/*
 * Opens the settings screen through the drawer as a registered member and sets the birthday
 * through its date dialog twice. The first attempt declines the confirmation, and the server must
 * still hold no USER_BIRTHDAY field. The second attempt accepts it, and the server,
 * RootActivityImpl.memberInfo and the field must then all agree on the same date.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {

    @Test
    public void theBirthdayPickedInTheSettingsIsSavedAndSent() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        // Drawer row 10 is expected to lead to SettingFragment, which the wait below checks by
        // simple class name.
        DrawerTest.openRow(activity, 10);
        AppRun.waitFor(() -> DrawerTest.shown(activity).getClass().getSimpleName().equals("SettingFragment")
                && DrawerTest.shown(activity).isVisible(), 10000);
        AppRun.settle(700);
        // The field is found by its hint, with a null hint read as an empty string. The first
        // TextView whose hint equals R.string.birthday_hint wins, and get() fails if none matches.
        TextView birthday = AppRun.views(DrawerTest.shown(activity).getView(), TextView.class).stream()
                .filter(v -> activity.getString(R.string.birthday_hint).contentEquals(v.getHint() == null ? "" : v.getHint())).findFirst().get();
        birthday.performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "Tag") != null, 5000);
        DialogFragment picker = (DialogFragment) AppRun.fragment(activity, "Tag");
        android.view.View window = picker.getDialog().getWindow().getDecorView();
        // DatePicker months are zero-based, so 1990, 4, 7 is 7 May 1990, which is the "1990/5/7"
        // checked at the end.
        AppRun.views(window, DatePicker.class).get(0).updateDate(1990, 4, 7);
        // no at the confirmation: nothing is sent
        AppRun.text(window, activity.getString(R.string.dialog_button_ok)).performClick();
        AppRun.idle();
        // The picker's OK raises a confirmation. BUTTON_NEGATIVE answers it with no, and the
        // assertion after the pause requires the field to stay unset on the server.
        AppRun.answer(DialogInterface.BUTTON_NEGATIVE);
        AppRun.settle(500);
        assertNull(AppRun.server().getUserFields(AppRun.memberId()).get("USER_BIRTHDAY"));
        birthday.performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "Tag") != null, 5000);
        // The dialog is fetched again under the "Tag" tag after the second click, so the date and
        // OK go to the dialog now shown.
        DialogFragment again = (DialogFragment) AppRun.fragment(activity, "Tag");
        window = again.getDialog().getWindow().getDecorView();
        AppRun.views(window, DatePicker.class).get(0).updateDate(1990, 4, 7);
        AppRun.text(window, activity.getString(R.string.dialog_button_ok)).performClick();
        AppRun.idle();
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        localserver.LocalServer server = AppRun.server();
        AppRun.waitFor(() -> server.getUserFields(AppRun.memberId()).get("USER_BIRTHDAY") != null, 10000);
        // sent as y/M/d; the screen shows it as yyyy/MM/dd
        assertEquals("1990/5/7", server.getUserFields(AppRun.memberId()).get("USER_BIRTHDAY"));
        assertEquals("1990/5/7", RootActivityImpl.memberInfo.getBirthday());
        assertEquals("1990/05/07", birthday.getText().toString());
    }
}
