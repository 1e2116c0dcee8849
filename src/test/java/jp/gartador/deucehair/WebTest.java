/*
 * Robolectric tests of the in-app browser, opened with a "MOVE_URL" bundle as the home screen's
 * reserve button sends it. The reserve URL gets the member id appended, and other pages load
 * unchanged. The WebViewClient keeps local links in place, hands other schemes to the system and
 * rewrites a LINE intent link either to its store page or to a line: intent. The WebChromeClient's
 * file chooser round-trips a picked file or, on cancel, null back to the page's callback.
 */
package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /** Opens the in-app browser on the URL as Home's reserve button sends it. */
    static WebView open(RootActivityImpl activity, String url) throws Exception {
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        activity.logTagged("TopFragment", "move_web", bundle);
        HomeTest.assertScreen(activity, "fragment_web");
        return AppRun.fragment(activity, "fragment_web").getView().findViewById(R.id.webView1);
    }

    @Test
    public void theReservePageGetsTheMemberIdItsLinksLeaveAndAFilePickedGoesBackToThePage() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        String reserve = jp.gartador.deucehair.data.AppConfig.getInstance().getSmartReserveUrl();
        WebView web = open(activity, reserve);
        // The member id is zero-padded to seven digits. For example, id "42" loads reserve +
        // "?members=0000042".
        assertEquals(reserve + "?members=" + String.format("%07d", Integer.parseInt(AppRun.memberId())), shadowOf(web).getLastLoadedUrl());

        // links: the page's own load in place; another scheme goes to the system; LINE, absent,
        // to its store page
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // A false return lets the WebView load the same-host link itself.
        assertEquals(false, client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18765/web/menu"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:shop@example.com"));
        assertEquals("mailto:shop@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // With no LINE package installed, the intent link opens LINE's market details page
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://msg/text/hi#Intent;scheme=line;package=jp.naver.line.android;end"));
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(activity).getNextStartedActivity().getDataString());

        // the page's file input: the picker, and its answer handed back to the page
        Uri[][] got = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> got[0] = uris, null);
        AppRun.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started with request code 1002 and wraps the GET_CONTENT intent in
        // EXTRA_INTENT; the result goes back under the chooser's intent.
        assertEquals(1002, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A9");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, got[0][0]);

        // a second file input, cancelled: the page is told there is none
        got[0] = new Uri[0];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> got[0] = uris, null);
        AppRun.idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void aPageOutsideTheMemberListGetsNoMemberIdAndALineLinkOpensLineWhenPresent() throws Exception {
        RootActivityImpl activity = AppRun.launchRegistered();
        // This URL is not the reserve page, so no members parameter is added.
        WebView web = open(activity, "http://127.0.0.1:18765/campaign?x=1");
        assertEquals("http://127.0.0.1:18765/campaign?x=1", shadowOf(web).getLastLoadedUrl());

        android.content.pm.PackageInfo line = new android.content.pm.PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new android.content.pm.ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        // Registers a LINE package so the same intent link now resolves to LINE itself.
        shadowOf(activity.getPackageManager()).installPackage(line);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://msg/text/hi#Intent;scheme=line;package=jp.naver.line.android;end"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent link is rewritten to its line: scheme and path, aimed at the LINE package
        // with the BROWSABLE category.
        assertEquals("line://msg/text/hi", intent.getDataString());
        assertEquals("jp.naver.line.android", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
