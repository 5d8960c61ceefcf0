/*
 * Runs the whole path once in host order: launch from a tap, Unity's calls, one reported page,
 * hide, then one Firebase message. It prints instead of asserting, so only an exception can make
 * it fail. The WebView lookup and the message bundle match those used in MainMeTest and
 * FBaseModuleTest.
 */
package com.rentelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the hosts' part, and no more. Android launches MainMe from a tapped
 * notification, Unity's scripts call it, the WebView reports one page, and Firebase delivers one
 * message; then it prints what Unity received and the notification that was posted.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // Android's runtime sets the system user agent; a plain JVM does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Intent tapped = new Intent(Intent.ACTION_MAIN).putExtra(FBaseModule.EXTRA_PARAM_URL, "https://example.com/offer");
        // setup() runs create, start and resume, so MainMe reads the tapped intent's extra before
        // the calls below.
        MainMe player = Robolectric.buildActivity(MainMe.class, tapped).setup().get();

        System.out.println("GetShowpoint: " + player.GetShowpoint());
        System.out.println("verMe: " + player.verMe() + ", uaMe: " + player.uaMe());
        player.ShowMe("https://example.com/page", "WebObject", "OnPage");

        ViewGroup content = player.findViewById(android.R.id.content);
        // The same lookup as show() in MainMeTest, resting on the layout being the content view's
        // last child.
        WebMe web = (WebMe) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.com/page", null);
        client.onPageFinished(web, "https://example.com/page");
        // Hidden after the page reports, so the WebView is destroyed before the message arrives.
        player.HideMe();

        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("title", "Daily bonus");
        message.putString("body", "Your reward is waiting");
        message.putString("click_action", "https://example.com/bonus");
        // A single complete action, so one button is expected.
        message.putString("actions", "[{\"title\":\"Open\",\"icon\":\"btn_ok\",\"action\":\"https://example.com/open\"}]");
        Robolectric.buildService(FBaseModule.class).create().get().onMessageReceived(new RemoteMessage(message));
        // Runs queued main-thread work before reading; with no image there is no network wait, so
        // unlike FBaseModuleTest there is no polling.
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] m : UnityPlayer.received) {
            System.out.println("Unity received: " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
        NotificationManager manager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", channel " + n.getChannelId()
                    + ", " + (n.actions == null ? 0 : n.actions.length) + " button(s)");
        }
    }
}
