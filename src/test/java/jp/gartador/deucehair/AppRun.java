package jp.gartador.deucehair;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.FirebaseApp;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helper: the host's part of a run (the local server, the launch, the system's answers). */
public final class AppRun {

    private static LocalServer server;

    private AppRun() {
    }

    /** The local server of stubs/, started once per JVM with the catalogue and the settings. */
    public static synchronized LocalServer server() throws Exception {
        if (server == null) {
            File dir = new File(System.getProperty("project.dir", "."));
            File settings = new File(dir, "src/main/settings/data.json");
            // the port that the settings' base_url names
            Matcher port = Pattern.compile("^http://127\\.0\\.0\\.1:(\\d+)/").matcher(setting("base_url"));
            server = LocalServer.fromSettings(port.find() ? Integer.parseInt(port.group(1)) : LocalServer.DEFAULT_PORT,
                    new File(dir, "stubs/catalogue.xml"), settings).start();
        }
        return server;
    }

    /** Launches the app as the launcher does, agrees to the permission dialog and grants them. */
    public static RootActivityImpl launch() throws Exception {
        newProcess();
        server();
        // what the device does: the manifest's FirebaseInitProvider runs at process start, and
        // sounds can be decoded
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        RootActivityImpl activity = controller.get();
        idle();
        // the permission explanation, found among the shown dialogs: a progress dialog made after
        // it would be the latest one
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing() && ((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                idle();
                break;
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // the system's permission dialog covers the activity, is answered and goes away
            controller.pause();
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            controller.resume();
        }
        return activity;
    }

    /** Runs the main looper until the condition holds, letting the loaders' threads work. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the app run for a while (delayed posts, loaders). */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment fragment(RootActivityImpl activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Launches the app for a member who registered before: the server holds the user with its
     * transfer code (as the app's registration leaves it) and the prefs hold its id and the install
     * tag INSTALL_END as the app saves them. The user id is then in memberId().
     */
    public static RootActivityImpl launchRegistered() throws Exception {
        endProcess(null);
        memberId = registerMember();
        RootActivityImpl.memberInfo = null; // a new process: the member is read again from these prefs
        return launch();
    }

    private static String memberId;

    /** The id of the member that launchRegistered made. */
    public static String memberId() {
        return memberId;
    }

    /** Every view under root that is an instance of type, in tree order. */
    public static <T extends android.view.View> java.util.List<T> views(android.view.View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first TextView (or Button) under root whose text is the given text. */
    public static android.widget.TextView text(android.view.View root, String text) {
        for (android.widget.TextView v : views(root, android.widget.TextView.class)) {
            if (text.contentEquals(v.getText())) {
                return v;
            }
        }
        return null;
    }

    /** Presses a button of the latest AlertDialog and lets the app run on. */
    public static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Registers a user through the first-run screens as a user does (the register button, the
     * name, the birthday picker, next, start); waits for INSTALL_END and returns the member id.
     */
    public static String register(RootActivityImpl activity, String name) throws Exception {
        return finishRegistration(activity, openRegistration(activity, name));
    }

    /** The first-run screen's register button, step 1 (name, birthday by the picker) and next. */
    public static jp.gartador.deucehair.fragment.registration.RegistrationFragment openRegistration(
            RootActivityImpl activity, String name) throws Exception {
        firstRunButton(activity, 0);
        return fillRegistration(activity, name);
    }

    /** Taps a button of the first-run screen once it shows: 0 register, 1 transfer, 2 invite code. */
    public static void firstRunButton(RootActivityImpl activity, int index) throws Exception {
        Class<jp.gartador.deucehair.fragment.registration.RegistrationTopFragment.RegistrationButton> button =
                jp.gartador.deucehair.fragment.registration.RegistrationTopFragment.RegistrationButton.class;
        waitFor(() -> fragment(activity, "fragment_registration") != null && fragment(activity, "fragment_registration").getView() != null
                && views(fragment(activity, "fragment_registration").getView(), button).size() > index, 20000);
        views(fragment(activity, "fragment_registration").getView(), button).get(index).performClick();
        idle();
    }

    /** Step 1 of the registration form (name, birthday by the picker), then its next button. */
    public static jp.gartador.deucehair.fragment.registration.RegistrationFragment fillRegistration(
            RootActivityImpl activity, String name) throws Exception {
        waitFor(() -> fragment(activity, "fragment_regist_user") != null && fragment(activity, "fragment_regist_user").getView() != null
                && !views(fragment(activity, "fragment_regist_user").getView(), android.widget.EditText.class).isEmpty(), 10000);
        jp.gartador.deucehair.fragment.registration.RegistrationFragment form =
                (jp.gartador.deucehair.fragment.registration.RegistrationFragment) fragment(activity, "fragment_regist_user");
        views(form.getView(), android.widget.EditText.class).get(0).setText(name);
        form.birthBox.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") != null, 5000);
        androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        text(picker.getDialog().getWindow().getDecorView(), activity.getString(R.string.dialog_button_ok)).performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        views(form.getView(), android.widget.ImageButton.class).get(0).performClick();
        settle(500);
        return form;
    }

    /** The start button (the last one on the form), then waits until INSTALL_END is saved. */
    public static String finishRegistration(RootActivityImpl activity,
            jp.gartador.deucehair.fragment.registration.RegistrationFragment form) throws Exception {
        java.util.List<android.widget.ImageButton> buttons = views(form.getView(), android.widget.ImageButton.class);
        buttons.get(buttons.size() - 1).performClick();
        waitFor(() -> "INSTALL_END".equals(prefs(activity).getString("INSTALL_TAG", "")), 20000);
        settle(500);
        return RootActivityImpl.memberInfo.getUserId();
    }

    /** The app's own preferences file (install tag, user id, invite counters). */
    public static android.content.SharedPreferences prefs(RootActivityImpl activity) {
        return activity.getSharedPreferences(jp.gartador.deucehair.data.AppConfig.getInstance().getPrefKey() + "_"
                + jp.gartador.deucehair.data.AppConfig.getInstance().getPalletAppId(), 0);
    }

    /** Another device, a new install: nothing stored (launch() then starts a new process). */
    public static void newDevice(RootActivityImpl activity) {
        prefs(activity).edit().clear().commit();
    }

    /**
     * A new process: the member that the last run kept in memory and the preferences singleton
     * are gone (the app reads them back from its preferences), so that tests and relaunches don't
     * inherit another run's state.
     */
    public static void newProcess() throws Exception {
        RootActivityImpl.memberInfo = null;
        // the preferences singleton holds the last run's files
        java.lang.reflect.Field clock = jp.gartador.deucehair.prefs.ServerClock.class.getDeclaredField("instance");
        clock.setAccessible(true);
        clock.set(null, null);
    }

    /** The page that the web screen (fragment_web) loads once it is built, or null. */
    public static String webPage(RootActivityImpl activity) {
        Fragment web = fragment(activity, "fragment_web");
        if (web == null || web.getView() == null) {
            return null;
        }
        for (android.webkit.WebView view : views(web.getView(), android.webkit.WebView.class)) {
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null) {
                return url;
            }
        }
        return null;
    }


    /** One API request as the app sends it (settings' base_url, APP_BASE user); the reply's text. */
    public static String post(String key, String body) throws Exception {
        String base = setting("base_url");
        String path = setting(key);
        String user = setting("user_id");
        String pass = setting("user_pass");
        if (base.isEmpty() || path.isEmpty() || user.isEmpty()) {
            throw new AssertionError("settings without base_url, " + key + " or APP_BASE user");
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }


    /** The nearest view at or above v that takes taps (the row around a label). */
    public static android.view.View tappable(android.view.View v) {
        while (!v.hasOnClickListeners()) {
            v = (android.view.View) v.getParent();
        }
        return v;
    }

    /** The first shown TextView under root whose text is text, or null. */
    public static android.widget.TextView shownText(android.view.View root, String text) {
        for (android.widget.TextView v : views(root, android.widget.TextView.class)) {
            if (v.isShown() && text.equals(String.valueOf(v.getText()))) {
                return v;
            }
        }
        return null;
    }


    /** A tap on the view, taken by the nearest view that listens for clicks (as a row takes a tap on its text). */
    public static void tap(android.view.View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof android.view.View) {
            view = (android.view.View) view.getParent();
        }
        view.performClick();
        idle();
    }


    /**
     * Ends the run as the system ends the app's process: the activity is destroyed and the static
     * holders that a new process would start without (RootActivityImpl's statics) are emptied, so
     * the next test in this JVM starts as a fresh launch does.
     */
    public static void endProcess(RootActivityImpl activity) throws Exception {
        if (activity != null && !activity.isDestroyed()) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        for (java.lang.reflect.Field f : RootActivityImpl.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isFinal(mod)) {
                continue;
            }
            f.setAccessible(true);
            if (f.getType() == boolean.class) {
                f.set(null, false);
            } else if (!f.getType().isPrimitive()) {
                // a holder made when the class loads is made anew; the others start empty
                Object fresh = null;
                try {
                    fresh = f.get(null) == null ? null : f.getType().getConstructor().newInstance();
                } catch (NoSuchMethodException e) {
                    // no plain constructor: made by the activity when it starts
                }
                f.set(null, fresh);
            }
        }
    }

    /** A setting of the settings file (src/main/settings/data.json), by its key. */
    static String setting(String key) throws Exception {
        File settings = new File(System.getProperty("project.dir", "."), "src/main/settings/data.json");
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : "";
    }

    /**
     * A member who registered before: the user is made on the local server and the install tag and
     * user id stand in the app's preferences as the app saves them at the end of its registration
     * (INSTALL_TAG INSTALL_END, USERS_ID). Returns the user id; launch() then starts as that member.
     */
    public static String registerMember() throws Exception {
        server();
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(post("user_regist_url", ""));
        id.find();
        post("user_update_request", "id=" + id.group(1) + "&USER_NAME=Member&USER_NUMBER=" + id.group(1)
                + "&TRANSFER_CODE=T" + id.group(1).substring(2) + "&device_type=android");
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences(setting("pref_key") + "_" + setting("pallet_app_id"), 0).edit()
                .putString("USERS_ID", id.group(1)).putString("INSTALL_TAG", "INSTALL_END").commit();
        return id.group(1);
    }

    /**
     * Points the touch-stamp SDK's server and the NEC stamp server (settings stampsdk.url and
     * necstamp.url) at the local server, on the port of the settings' base_url.
     */
    public static void stampServersHere() throws Exception {
        System.setProperty("stampsdk.url", setting("base_url") + "stampsdk/");
        System.setProperty("necstamp.url", setting("base_url") + "app/EG1200.action");
    }
}
