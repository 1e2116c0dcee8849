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
            Matcher port = Pattern.compile("\"base_url\"\\s*:\\s*\"http://127\\.0\\.0\\.1:(\\d+)/")
                    .matcher(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
            server = LocalServer.fromSettings(port.find() ? Integer.parseInt(port.group(1)) : LocalServer.DEFAULT_PORT,
                    new File(dir, "stubs/catalogue.xml"), settings).start();
        }
        return server;
    }

    /** Launches the app as the launcher does, agrees to the permission dialog and grants them. */
    public static RootActivityImpl launch() throws Exception {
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
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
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
     * Reaches Home as a registered member: a member is made on the server (USER_REGIST, then the
     * fields a finished registration stores: TRANSFER_CODE, USER_NUMBER) and the app finds what a
     * finished registration leaves in its prefs (INSTALL_TAG INSTALL_END, USERS_ID); then the app
     * is launched as the launcher does, in a fresh process (see {@link #endProcess}). The member's
     * id is left in {@link #userId}.
     */
    public static RootActivityImpl launchRegistered() throws Exception {
        endProcess(null);
        server();
        Matcher id = Pattern.compile("<id>([^<]*)</id>").matcher(post("user_regist_url", ""));
        if (!id.find()) {
            throw new AssertionError("no member made");
        }
        userId = id.group(1);
        post("user_update_request", "id=" + userId + "&TRANSFER_CODE=t" + userId.substring(2) + "&USER_NUMBER=" + userId);
        Application app = RuntimeEnvironment.getApplication();
        jp.gartador.deucehair.data.AppConfig.initialize(app);
        jp.gartador.deucehair.data.AppConfig config = jp.gartador.deucehair.data.AppConfig.getInstance();
        app.getSharedPreferences(config.getPrefKey() + "_" + config.getPalletAppId(), 0).edit()
                .putString("INSTALL_TAG", "INSTALL_END").putString("USERS_ID", userId).commit();
        return launch();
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

    /** The id of the member that {@link #launchRegistered()} made last. */
    public static String userId;

    /** One API request as the app sends it (settings' base_url, APP_BASE user); the reply's text. */
    public static String post(String key, String body) throws Exception {
        File settings = new File(System.getProperty("project.dir", "."), "src/main/settings/data.json");
        String json = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("\"base_url\"\\s*:\\s*\"([^\"]*)\"[\\s\\S]*\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        Matcher user = Pattern.compile("\"user_id\"\\s*:\\s*\"([^\"]*)\"[\\s\\S]*?\"user_pass\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!url.find() || !user.find()) {
            throw new AssertionError("settings without base_url, " + key + " or APP_BASE user");
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url.group(1) + url.group(2)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString((user.group(1) + ":" + user.group(2)).getBytes(StandardCharsets.UTF_8)));
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The first shown TextView under root whose text is text, or null. */
    public static android.widget.TextView text(android.view.View root, String text) {
        for (android.widget.TextView v : views(root, android.widget.TextView.class)) {
            if (v.isShown() && text.equals(String.valueOf(v.getText()))) {
                return v;
            }
        }
        return null;
    }

    /** The views of that type under root, in layout order. */
    public static <T extends android.view.View> java.util.List<T> views(android.view.View root, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(views(group.getChildAt(i), type));
            }
        }
        return out;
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
}
