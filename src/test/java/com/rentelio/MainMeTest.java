/*
 * MainMe is launched through Robolectric with a fixed system user agent, then driven the way
 * Unity's scripts would drive it. ShowMe adds a layout whose first child is the WebMe, and show()
 * digs it out. The tests then call the WebView's clients directly, as the WebView would, and read
 * UnityPlayer.received, the static record of every message sent to Unity. Key handling is checked
 * through keysToPlayer, which collects only the keys MainMe passes to its superclass.
 */
package com.rentelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Unity's scripts drive MainMe; the test plays the WebView's part through the clients ShowMe set. */
@RunWith(RobolectricTestRunner.class)
public class MainMeTest {

    /**
     * The value that uaMe and the WebView's settings must both report back unchanged.
     */
    private static final String UA = "Dalvik/2.1.0 (Linux; U; Android 15; test)";
    private static final String PAGE = "https://example.com/page";

    private ActivityController<MainMe> controller;
    private MainMe player;

    @Before
    public void launch() {
        // received is static, so without clearing it, messages from an earlier test would leak
        // into this one.
        UnityPlayer.received.clear();
        // Set before the activity is built, since the tests expect uaMe to return this value from
        // launch on.
        System.setProperty("http.agent", UA);
        controller = Robolectric.buildActivity(MainMe.class, new Intent(Intent.ACTION_MAIN)).setup();
        player = controller.get();
    }

    private WebMe show() {
        player.ShowMe(PAGE, "WebObject", "OnPage");
        ViewGroup content = player.findViewById(android.R.id.content);
        // This relies on ShowMe adding its layout last to the content view, with the WebMe as its
        // first child; any view added after it would break the cast.
        return (WebMe) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    private List<String> messagesTo(String object, String method) {
        List<String> messages = new ArrayList<>();
        // Every recorded message must target WebObject.OnPage; a message to any other target fails
        // the test rather than being skipped.
        for (String[] m : UnityPlayer.received) {
            assertEquals(object, m[0]);
            assertEquals(method, m[1]);
            messages.add(m[2]);
        }
        return messages;
    }

    @Test
    public void launchIsTheUnityPlayerWithHardwareAccelerationAndTheSystemUserAgent() {
        // The parent activity sets currentActivity in onCreate, so this passes only if MainMe
        // calls through to it.
        assertSame(player, UnityPlayer.currentActivity);
        int flags = player.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
        assertEquals(UA, player.uaMe());
    }

    @Test
    public void showpointIsTheLaunchUrlOrEmpty() {
        // Without the URL extra the showpoint is an empty string, not null.
        assertEquals("", player.GetShowpoint());
        Intent tapped = new Intent(Intent.ACTION_MAIN).putExtra(FBaseModule.EXTRA_PARAM_URL, "https://example.com/offer");
        MainMe opened = Robolectric.buildActivity(MainMe.class, tapped).setup().get();
        assertEquals("https://example.com/offer", opened.GetShowpoint());
    }

    @Test
    public void deviceInfoIsTheSdkLevelAndTheKeptUserAgent() {
        assertEquals(Build.VERSION.SDK_INT, player.verMe());
        assertEquals(UA, player.uaMe());
    }

    @Test
    public void showLaysAFullScreenWebViewLoadingTheUrlWithTheUserAgentAndClients() {
        WebMe web = show();
        ShadowWebView shadow = shadowOf(web);
        View layout = (View) web.getParent();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertEquals(UA, web.getSettings().getUserAgentString());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getWebViewClient() instanceof ClientMe);
        assertTrue(shadow.getWebChromeClient() instanceof ChromeMe);
    }

    @Test
    public void pageStartAndFinishAreReportedAndUdidOnlyWithTheCookie() {
        WebMe web = show();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        // Without the cookie, start and finish each report only the URL.
        assertEquals(List.of(PAGE, PAGE), messagesTo("WebObject", "OnPage"));

        UnityPlayer.received.clear();
        // With a _udid cookie set, one finish sends the URL and then "udid".
        CookieManager.getInstance().setCookie(PAGE, "_udid=abc123");
        client.onPageFinished(web, PAGE);
        assertEquals(List.of(PAGE, "udid"), messagesTo("WebObject", "OnPage"));
    }

    @Test
    public void aNorestaboveUrlIsNotLoadedButReportedAndItsFinishIsNot() {
        WebMe web = show();
        WebViewClient client = shadowOf(web).getWebViewClient();
        String kept = "https://example.com/norestabove?x=1";
        // True means the WebView does not load the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(web, kept));
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE));
        client.onPageStarted(web, kept, null);
        client.onPageFinished(web, kept);
        // Three calls for the kept URL give two messages, and nothing carries PAGE, so the false
        // override sent nothing.
        assertEquals(List.of(kept, kept), messagesTo("WebObject", "OnPage"));
    }

    /** PermissionRequest is abstract: this one records the answer. */
    private static class Request extends PermissionRequest {
        /**
         * Parsed once; this is the origin the chrome client judges.
         */
        final Uri origin;
        /**
         * Stays null until grant or deny runs, so a null answer means the request was left
         * unanswered.
         */
        String answer;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // Always asks for video capture alone.
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            // Records only the first granted resource.
            answer = "granted " + resources[0];
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }

    @Test
    public void permissionIsGrantedToTheFileOriginAloneAndTheFileChooserAsksUnityForAPhoto() {
        WebMe web = show();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A file origin must be granted and a web origin denied for the same resource.
        Request local = new Request("file:///");
        Request remote = new Request("https://example.com");
        chrome.onPermissionRequest(local);
        chrome.onPermissionRequest(remote);
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, local.answer);
        assertEquals("denied", remote.answer);

        // Called with null callback and params, it returns false, so the WebView waits on no file;
        // the request goes to Unity as "load_photo".
        assertFalse(chrome.onShowFileChooser(web, null, null));
        assertEquals(List.of("load_photo"), messagesTo("WebObject", "OnPage"));
    }

    @Test
    public void backGoesBackInThePageAndAfterHideToUnity() {
        WebMe web = show();
        // With history reported, back must move the page rather than reach the player.
        shadowOf(web).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The key was consumed here and never reached the superclass.
        assertTrue(player.keysToPlayer.isEmpty());

        player.HideMe();
        // Once hidden, the back count stays at 1 and the key goes to the superclass.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(List.of(back), player.keysToPlayer);
    }

    @Test
    public void hideHidesTheLayoutAndDestroysTheWebView() {
        WebMe web = show();
        View layout = (View) web.getParent();
        player.HideMe();
        assertEquals(View.GONE, layout.getVisibility());
        // HideMe destroys the WebView rather than keeping it for the next ShowMe.
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void anOpenedNotificationIsForwardedToFirebaseAsReceive() {
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/deep"))
                .putExtra(FBaseModule.EXTRA_PARAM_URL, "https://example.com/bonus");
        // newIntent delivers onNewIntent to the activity that is already running.
        controller.newIntent(opened);
        Intent forwarded = shadowOf(player.getApplication()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        // Forwarded as a receive action, carrying both the URL extra and the intent's data.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("https://example.com/bonus", forwarded.getStringExtra(FBaseModule.EXTRA_PARAM_URL));
        assertEquals(Uri.parse("https://example.com/deep"), forwarded.getData());
        // The new intent also replaces the showpoint read at launch.
        assertEquals("https://example.com/bonus", player.GetShowpoint());
    }
}
