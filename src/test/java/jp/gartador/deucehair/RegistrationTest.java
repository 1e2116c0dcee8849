/*
 * Robolectric tests of first-run registration against the local server that AppRun runs. They
 * cover a full registration with attributes and a favourite shop, and a home-key pause before the
 * first-run screen has built its buttons. They also cover required attributes refusing an empty
 * form, and a relaunch resuming a registration cut off when the server went away.
 * fillAttributesAndFavourite fills step 2 for the first and third tests. After each registration
 * the test reads the stored user fields back from the server by member id.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.gartador.deucehair.common.dialog.InputBoxView;
import jp.gartador.deucehair.fragment.registration.RegistrationFragment;
import jp.gartador.deucehair.fragment.registration.RegistrationTopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void firstRunRegistersNameBirthdayAttributesAndShopThenOpensTheGuide() throws Exception {
        // AppRun.launch() starts the app without a member, so the registration flow is shown.
        RootActivityImpl activity = AppRun.launch();
        RegistrationFragment form = AppRun.openRegistration(activity, "Hanako");
        fillAttributesAndFavourite(form);
        // finishRegistration returns the new member's id, which is then used to read the server's
        // record.
        String id = AppRun.finishRegistration(activity, form);

        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_first_guide") != null, 5000);
        Map<String, String> user = AppRun.server().getUserFields(id);
        assertEquals("Hanako", user.get("USER_NAME"));
        // The server's birthday must equal the one the app holds in its static memberInfo.
        assertEquals(RootActivityImpl.memberInfo.getBirthday(), user.get("USER_BIRTHDAY"));
        // Index 1 is expected because fillAttributesAndFavourite picks the second entry of every
        // list.
        assertEquals(RootActivityImpl.appSettings.getUsersPropertyParam1Values().get(1), user.get("property_param1"));
        assertNotNull(user.get("gender"));
        // The server is expected to issue a transfer code of exactly six characters.
        assertEquals(6, user.get("TRANSFER_CODE").length());
        assertEquals(id, user.get("USER_NUMBER"));
        // Exactly one favourite is expected, since only the first shop's switch is slid on.
        assertEquals(1, AppRun.server().getFavorites(id).size());
    }

    /** The user leaves the first-run screen the moment it shows, before its buttons are built, and finds them on coming back. */
    @Test
    public void leavingTheFirstRunScreenBeforeItsButtonsAreBuiltAndComingBackShowsThem() throws Exception {
        RootActivityImpl activity = AppRun.launch();
        // Instrumentation lets the test pause and resume the activity directly, as the home key
        // and a return would.
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // A one-element array lets the callback below change the flag from inside its anonymous
        // class.
        boolean[] left = {false};
        // false means only fragments of the activity's own manager are watched, not nested ones.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(androidx.fragment.app.FragmentManager manager, androidx.fragment.app.Fragment shown) {
                if (shown instanceof RegistrationTopFragment && !left[0]) {
                    left[0] = true;
                    // the home key, pressed ahead of the screen's own build
                    new android.os.Handler(android.os.Looper.getMainLooper()).postAtFrontOfQueue(() -> system.callActivityOnPause(activity));
                }
            }
        }, false);
        // The wait ends once the pause has reached the registration fragment, that is, it is no
        // longer resumed.
        AppRun.waitFor(() -> left[0] && !AppRun.fragment(activity, "fragment_registration").isResumed(), 20000);
        system.callActivityOnResume(activity);
        // After the resume the first-run button at index 0 must be there and tappable for
        // registration to go on.
        AppRun.firstRunButton(activity, 0);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_regist_user") != null, 10000);
    }

    /** Step 2: each attribute box opens its list, the user picks the second entry; the first shop's switch slid on. */
    private static void fillAttributesAndFavourite(RegistrationFragment form) {
        // Only chooser-style boxes are clicked: a text box that is enabled, has a click listener
        // and has no edit box. The name box and disabled boxes are skipped.
        for (InputBoxView box : AppRun.views(form.getView(), InputBoxView.class)) {
            TextView text = box.getTextBox();
            if (text != null && text.isEnabled() && box.getEditBox() == null && text.hasOnClickListeners()) {
                text.performClick();
                AppRun.idle();
                // Item 1 is the second entry of the list that the box opened.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
                AppRun.idle();
            }
        }
        SeekBar favourite = AppRun.views(form.getView(), SeekBar.class).get(0);
        // Moving to max slides the switch fully on. setProgress does not call onStopTrackingTouch,
        // so the next line calls it by hand, as letting go of the thumb would.
        favourite.setProgress(favourite.getMax());
        shadowOf(favourite).getOnSeekBarChangeListener().onStopTrackingTouch(favourite);
    }

    /** With the attributes required, an empty attribute box is refused; the filled form registers. */
    @Test
    public void requiredAttributesRefuseAnEmptyBoxAndRegisterAFilledForm() throws Exception {
        // The setting is changed before launch so that the app reads it at start. The finally
        // block resets it because the server is shared with the other tests.
        AppRun.server().setAppValue("users_property_require", "1");
        try {
            RootActivityImpl activity = AppRun.launch();
            RegistrationFragment form = AppRun.openRegistration(activity, "Jiro");
            List<ImageButton> buttons = AppRun.views(form.getView(), ImageButton.class);
            // The last ImageButton in the form is the one that submits step 2.
            buttons.get(buttons.size() - 1).performClick();
            AppRun.idle();
            assertEquals(activity.getString(R.string.dialog_attribute_notenter),
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            AppRun.answer(DialogInterface.BUTTON_POSITIVE);
            // The install tag must not have reached INSTALL_END, so the refused form did not
            // complete registration.
            assertTrue(!"INSTALL_END".equals(AppRun.prefs(activity).getString("INSTALL_TAG", "")));

            fillAttributesAndFavourite(form);
            Map<String, String> user = AppRun.server().getUserFields(AppRun.finishRegistration(activity, form));
            assertEquals("Jiro", user.get("USER_NAME"));
            // The second attribute is checked here, since the first test already checks the first.
            assertEquals(RootActivityImpl.appSettings.getUsersPropertyParam2Values().get(1), user.get("property_param2"));
        } finally {
            AppRun.server().setAppValue("users_property_require", "0");
        }
    }

    @Test
    public void aRestartResumesTheRegistrationFromTheSavedInstallTag() throws Exception {
        RootActivityImpl activity = AppRun.launch();
        RegistrationFragment form = AppRun.openRegistration(activity, "Goro");
        // The count is taken before submitting, to prove later that the relaunch added no second
        // member.
        int users = AppRun.server().getUserCount();
        java.util.List<android.widget.ImageButton> buttons = AppRun.views(form.getView(), android.widget.ImageButton.class);
        buttons.get(buttons.size() - 1).performClick();
        // the server goes away once the member and its transfer code are stored
        AppRun.waitFor(() -> "STAMP_FIRST".equals(AppRun.prefs(activity).getString("INSTALL_TAG", "")), 20000);
        // The server is stopped once the tag reads STAMP_FIRST and kept down for 1 s while the app
        // keeps going, then started again for the relaunch.
        AppRun.server().stop();
        AppRun.settle(1000);
        AppRun.server().start();
        String tag = AppRun.prefs(activity).getString("INSTALL_TAG", "");
        assertTrue(!tag.equals("INSTALL_END"));
        // The member id was assigned before the server went away. The relaunch must finish
        // registration under this same id.
        String id = RootActivityImpl.memberInfo.getUserId();

        RootActivityImpl restarted = AppRun.launch();
        assertEquals(id, AppRun.finishRegistration(restarted, AppRun.openRegistration(restarted, "Goro")));
        AppRun.waitFor(() -> AppRun.fragment(restarted, "fragment_first_guide") != null, 5000);
        // Exactly one new user across both launches shows that the restart resumed the
        // registration instead of creating another member.
        assertEquals(users + 1, AppRun.server().getUserCount());
        assertEquals("Goro", AppRun.server().getUserFields(id).get("USER_NAME"));
    }
}
