/*
 * Robolectric tests for the introduce screen. It shows the shop, an explanation and the app name,
 * copies that text on a long press, and has three share buttons: LINE, Twitter and Facebook. Each
 * button either asks the user to install the app or shares and opens it. "Installing" an app means
 * registering a launcher ResolveInfo with Robolectric's package manager. The Twitter path goes
 * through the "share" dialog and a sign-in web view, then checks the tweet the local server
 * received and the 140-character limit. Another test calls OAuthPostLoader.fetchResponse directly
 * against a throwaway HttpServer, and another checks that a tap is ignored while an install notice
 * is open.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroduceTest {

    /** An app on the device's launcher under the given label. */
    static void install(RootActivityImpl activity, String pkg, String label) {
        // The ResolveInfo carries the package, an activity name of pkg + ".Main" and a label. It
        // is attached to the launcher MAIN intent, so queries for launcher activities return it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    static Intent nextView(RootActivityImpl activity) {
        // Pops started activities in order and discards anything that is not a VIEW intent.
        // Returns null once the queue is empty.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void theTextIsCopiedAndTheButtonsShareToTheAppsOrAskForThem() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        Fragment introduce = openIntroduce(activity);

        // the introduction: the shop, its explanation and the app's name; a long press copies it
        TextView text = introduce.getView().findViewById(R.id.txt_introduce);
        String shown = text.getText().toString();
        // The shown text must contain the shop name, and also the app name followed directly by
        // the dialog_introduce_last string.
        assertTrue(shown.contains(RootActivityImpl.favoriteData.getShopName()));
        assertTrue(shown.contains(RootActivityImpl.appSettings.getAppName() + activity.getString(R.string.dialog_introduce_last)));
        // The long click copies the text and opens an alert. idle lets both happen before the
        // clipboard and the dialog are read.
        text.performLongClick();
        AppRun.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.dialog_copy_box), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);

        // ImageButtons are found in layout order: 0 is LINE, 1 is Twitter and 2 is Facebook,
        // matching the missing array.
        java.util.List<ImageButton> buttons = AppRun.views(introduce.getView(), ImageButton.class);
        int[] missing = {R.string.dialog_install_line, R.string.dialog_install_twitter, R.string.dialog_install_facebook};
        // none of the apps on the device: each button says so, and nothing is opened
        for (int i = 0; i < 3; i++) {
            buttons.get(i).performClick();
            AppRun.idle();
            assertEquals(activity.getString(missing[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // answer presses the alert's positive button, so the next tap starts from a closed
            // notice.
            AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        }
        // No VIEW intent was queued, so none of the three taps opened an app.
        assertNull(nextView(activity));

        // with the apps installed: LINE gets the introduction, Twitter and Facebook open
        install(activity, "jp.naver.line.android", "LINE");
        install(activity, "com.twitter.android", "Twitter");
        install(activity, "com.facebook.katana", "Facebook");
        buttons.get(0).performClick();
        assertEquals("line://msg/text/?" + Uri.encode(shown), nextView(activity).getDataString());
        // Only LINE and Facebook are checked here, because the Twitter button opens the share
        // dialog instead.
        buttons.get(2).performClick();
        assertEquals("fb://profile/", nextView(activity).getDataString());
    }

    /** The share dialog's buttons: 0 cancel, 1 share. */
    /** Points Twitter's endpoints at the local server's stand-in, on the port that the settings name; they are read once per run. */
    static String twitterAtTheLocalServer() {
        // AppConfig is initialized first so getBaseUrl can be read. Both Twitter properties get
        // the same "twitter/" path on that base, and the return value lets callers check URL
        // prefixes.
        jp.gartador.deucehair.data.AppConfig.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        String twitter = jp.gartador.deucehair.data.AppConfig.getInstance().getBaseUrl() + "twitter/";
        System.setProperty("twitter.api", twitter);
        System.setProperty("twitter.web", twitter);
        return twitter;
    }

    static ImageButton dialogButton(RootActivityImpl activity, int index) {
        // Looks up the "share" DialogFragment and returns the ImageButton at the given index in
        // its window. The tests use index 1 to send.
        androidx.fragment.app.DialogFragment share = (androidx.fragment.app.DialogFragment) AppRun.fragment(activity, "share");
        java.util.List<ImageButton> found = AppRun.views(share.getDialog().getWindow().getDecorView(), ImageButton.class);
        return found.get(index);
    }

    @Test
    public void twitterSharesTheEditedIntroductionWithThePinOfTheSignInPage() throws Exception {
        String twitter = twitterAtTheLocalServer();
        localserver.LocalServer server = AppRun.server();
        // The server's tweet list is counted first, so the test only checks tweets added after
        // this point.
        int before = server.getTweets().size();
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        ImageButton twitterButton = AppRun.views(openIntroduce(activity).getView(), ImageButton.class).get(1);
        install(activity, "com.twitter.android", "Twitter");

        // the share dialog: the app, its introduction page and the member, editable
        twitterButton.performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "share") != null, 5000);
        jp.gartador.deucehair.fragment.SnsDialogFragment share = (jp.gartador.deucehair.fragment.SnsDialogFragment) AppRun.fragment(activity, "share");
        // The prefilled message starts with the app name and contains the introduction URL. The
        // test edits it so it can prove that the edited text is what gets sent.
        String message = share.getMessage();
        assertTrue(message.startsWith(RootActivityImpl.appSettings.getAppName()));
        assertTrue(message.contains(RootActivityImpl.appSettings.getIntroductionUrl()));
        android.widget.EditText box = AppRun.views(share.getDialog().getWindow().getDecorView(), android.widget.EditText.class).get(0);
        box.setText(message + " #hair");
        dialogButton(activity, 1).performClick();

        // the sign-in page in the app's web view; the page's alert gives the PIN
        android.webkit.WebView auth = activity.findViewById(R.id.link_web);
        // The sign-in page is loaded into link_web. The test waits until the page is visible and a
        // URL has been loaded.
        AppRun.waitFor(() -> auth.getVisibility() == android.view.View.VISIBLE && shadowOf(auth).getLastLoadedUrl() != null, 10000);
        assertTrue(shadowOf(auth).getLastLoadedUrl().startsWith(twitter + "oauth/authorize?oauth_token=request"));
        // Calls the web view's chrome client directly, as if the page had raised an alert with the
        // PIN. The JsResult is passed as null.
        shadowOf(auth).getWebChromeClient().onJsAlert(auth, shadowOf(auth).getLastLoadedUrl(), "1000123", null);
        AppRun.waitFor(() -> server.getTweets().size() == before + 1, 10000);
        // The tweet the local server received must equal the edited box text exactly.
        assertEquals(message + " #hair", server.getTweets().get(before));
        // Waits for a showing alert whose message is sns_share_success, then closes it.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(R.string.sns_share_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);

        // signed in now: a text over 140 characters is refused with its count, nothing is sent
        twitterButton.performClick();
        // A new "share" fragment must appear, different from the first one, because the old
        // fragment can still be found by tag.
        AppRun.waitFor(() -> AppRun.fragment(activity, "share") != null && AppRun.fragment(activity, "share") != share, 5000);
        // new char[141] is filled with '\0'. Replacing each one gives 141 'a' characters, one more
        // than the 140 allowed.
        String longText = new String(new char[141]).replace('\0', 'a');
        AppRun.views(((androidx.fragment.app.DialogFragment) AppRun.fragment(activity, "share")).getDialog().getWindow().getDecorView(), android.widget.EditText.class).get(0).setText(longText);
        dialogButton(activity, 1).performClick();
        AppRun.idle();
        // The error shows the twitter_share_error text, followed by a line with the count, 141.
        assertEquals(activity.getString(R.string.twitter_share_error) + "\n文字数:141", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.settle(500);
        // The 500 ms wait gives a late send time to reach the server, and the count must still be
        // before + 1.
        assertEquals(before + 1, server.getTweets().size());
    }

    @Test
    public void aTweetRefusedForItsLengthLeavesTheButtonsWorking() throws Exception {
        twitterAtTheLocalServer();
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        // signed in to Twitter before
        AppRun.prefs(activity).edit().putString("OAUTH_TOKEN", "token").putString("OAUTH_TOKEN_SECRET", "secret").commit();
        ImageButton twitterButton = AppRun.views(openIntroduce(activity).getView(), ImageButton.class).get(1);
        install(activity, "com.twitter.android", "Twitter");
        twitterButton.performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "share") != null, 5000);
        Fragment share = AppRun.fragment(activity, "share");
        AppRun.views(((androidx.fragment.app.DialogFragment) share).getDialog().getWindow().getDecorView(), android.widget.EditText.class).get(0)
                .setText(new String(new char[141]).replace('\0', 'a'));
        dialogButton(activity, 1).performClick();
        AppRun.idle();
        // Closes the length error's alert before the next tap.
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        // the next tap opens the share dialog again
        twitterButton.performClick();
        // A new instance of the share fragment proves the refusal did not leave the button
        // blocked.
        AppRun.waitFor(() -> AppRun.fragment(activity, "share") != null && AppRun.fragment(activity, "share") != share, 5000);
    }

    /** A tweet's load run again sends the same signature and status; a run that reads nothing returns null, not the last reply. */
    @Test
    public void aTweetLoadStartedAgainIsSignedAsTheFirstAndOneThatReadsNothingReturnsNothing() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        // Twitter's status endpoint, standing in as one that keeps each request's signature and status
        java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // Port 0 binds any free port. Each request records its Authorization header and raw query,
        // and the reply {"id":n} uses the list size after adding, so it is 1 and then 2.
        com.sun.net.httpserver.HttpServer twitter = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        twitter.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestURI().getRawQuery());
            byte[] reply = ("{\"id\":" + requests.size() + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        twitter.start();
        android.os.Bundle tweet = new android.os.Bundle();
        tweet.putString("url", "http://127.0.0.1:" + twitter.getAddress().getPort() + "/1.1/statuses/update.json");
        tweet.putString("REQUEST", "SEND_MESSAGE");
        // onCreateLoader receives the url and REQUEST SEND_MESSAGE and is expected to return an
        // OAuthPostLoader for "Hello #hair".
        jp.gartador.deucehair.network.oauth.OAuthPostLoader loader = (jp.gartador.deucehair.network.oauth.OAuthPostLoader)
                new jp.gartador.deucehair.network.oauth.TwitterSender(activity, "Hello #hair").onCreateLoader(0, tweet);

        // the load, and the same load started again (the app back in front while it ran)
        assertEquals("{\"id\":1}", loader.fetchResponse());
        assertEquals("{\"id\":2}", loader.fetchResponse());
        // The status is sent percent-encoded: "Hello #hair" becomes "Hello%20%23hair". The
        // assertion message is the request itself.
        assertTrue(requests.get(0), requests.get(0).contains("oauth_signature=") && requests.get(0).endsWith("status=Hello%20%23hair"));
        // Both runs send the same header, signature included, and the same query.
        assertEquals(requests.get(0), requests.get(1));

        // Twitter out of reach: the run reads nothing and returns nothing
        twitter.stop(0);
        assertNull(loader.fetchResponse());
    }

    @Test
    public void aSecondTapWhileTheInstallNoticeIsOpenDoesNothing() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        java.util.List<ImageButton> buttons = AppRun.views(openIntroduce(activity).getView(), ImageButton.class);
        // LINE is not installed, so its tap opens an install notice. The test keeps that notice to
        // compare against after the Twitter tap.
        buttons.get(0).performClick();
        AppRun.idle();
        android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        install(activity, "com.twitter.android", "Twitter");
        buttons.get(1).performClick();
        AppRun.idle();
        // With Twitter installed but the notice still open, the Twitter tap neither shows a new
        // alert nor starts a VIEW intent.
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextView(activity));
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        buttons.get(1).performClick();
        AppRun.idle();
        // Once the notice is answered, the same tap opens the share dialog.
        assertTrue(AppRun.fragment(activity, "share") != null);
    }

    /** The drawer's introduction row; the screen once its three share buttons are built. */
    private static Fragment openIntroduce(RootActivityImpl activity) throws Exception {
        // Logs the drawer's move_introduce event through logTagged. The wait then requires
        // fragment_introduce to have a view containing three ImageButtons, within 10000 ms.
        activity.logTagged("Drawer", "move_introduce", null);
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_introduce") != null && AppRun.fragment(activity, "fragment_introduce").getView() != null
                && AppRun.views(AppRun.fragment(activity, "fragment_introduce").getView(), ImageButton.class).size() == 3, 10000);
        return AppRun.fragment(activity, "fragment_introduce");
    }
}
