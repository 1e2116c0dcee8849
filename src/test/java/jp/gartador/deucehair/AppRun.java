package jp.gartador.deucehair;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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

    /** A setting of the settings file (src/main/settings/data.json), by its key. */
    static String setting(String key) throws Exception {
        File settings = new File(System.getProperty("project.dir", "."), "src/main/settings/data.json");
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : "";
    }

    /** One API request to the local server as the app sends it (POST, Basic auth); the XML reply. */
    public static String post(String api, String params) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(setting("base_url") + "api/" + api + "/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                (setting("user_id") + ":" + setting("user_pass")).getBytes(StandardCharsets.UTF_8)));
        c.getOutputStream().write(params.getBytes(StandardCharsets.UTF_8));
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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
        // the system starts the app's content providers before its activity (Firebase's init provider)
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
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
