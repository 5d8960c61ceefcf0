/*
 * Each test hands a RemoteMessage built from key/value pairs to a freshly created FBaseModule,
 * then inspects what the shadowed NotificationManager holds. A local HttpServer on a free port
 * serves a PNG for the image case and counts hits on a tracking path. posted() polls and idles the
 * main looper, because the notification can appear after receive() returns. The test cancels the
 * first notification before a second receive in the same test, since posted() demands exactly one.
 */
package com.rentelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Firebase hands FBaseModule real RemoteMessages; the test reads what NotificationManager holds. */
@RunWith(RobolectricTestRunner.class)
public class FBaseModuleTest {

    private NotificationManager manager;
    private HttpServer server;
    /**
     * Counts every hit on /track, so the test can prove the open was tracked once and not
     * repeated.
     */
    private final AtomicInteger trackRequests = new AtomicInteger();
    /**
     * Released on the first /track hit; the test awaits it because the request arrives on another
     * thread.
     */
    private final CountDownLatch tracked = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The path is relative to the working directory, so the tests must run from the module
        // root. These bytes are served as the notification image.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/btn_ok.png"));
        // Port 0 lets the system pick a free port; url() reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.createContext("/track", exchange -> {
            trackRequests.incrementAndGet();
            // The declared length of 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
            // Counted down only after the exchange is closed, so a passing await means the
            // response was fully sent.
            tracked.countDown();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void receive(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // Arguments are read as key, value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // A new service instance per message means no service object is shared between two
        // receives.
        Robolectric.buildService(FBaseModule.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted() throws InterruptedException {
        // Up to 250 tries of 20 ms, about 5 seconds; each idle runs main-thread work queued
        // meanwhile.
        for (int i = 0; i < 250 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one notification must be present, which is why tests cancelAll before a second
        // message.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(0);
    }

    private static String opens(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        // Fails unless the intent targets MainMe, then yields the URL extra that MainMe later
        // reads.
        assertEquals(MainMe.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(FBaseModule.EXTRA_PARAM_URL);
    }

    @Test
    public void aMessageIsNotifiedOnTheAppsChannelAndItsTapOpensMainMeWithClickAction() throws Exception {
        // A message with only a sender and no fields must post nothing.
        receive();
        assertEquals(0, shadowOf(manager).size());

        receive("title", "Bonus", "body", "Collect it", "click_action", "https://example.com/bonus",
                "google.original_priority", "high");
        Notification n = posted();
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collect it", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(FBaseModule.CHANNEL_ID, n.getChannelId());
        assertNotNull(manager.getNotificationChannel(FBaseModule.CHANNEL_ID));
        assertTrue(n.getSmallIcon().getResId() != 0);
        assertEquals("https://example.com/bonus", opens(n.contentIntent));
    }

    @Test
    public void eachActionIsAButtonOpeningItsUrlUntilBadJsonOrAMissingKey() throws Exception {
        // The third action has no "action" key; the fourth is valid but must still be dropped, so
        // parsing stops at the first incomplete entry.
        receive("title", "Bonus", "click_action", "https://example.com/bonus", "actions",
                "[{\"title\":\"Play\",\"icon\":\"btn_ok\",\"action\":\"https://example.com/play\"},"
                        + "{\"title\":\"Shop\",\"icon\":\"btn_ok\",\"action\":\"https://example.com/shop\"},"
                        + "{\"title\":\"Broken\",\"icon\":\"btn_ok\"},"
                        + "{\"title\":\"Never\",\"icon\":\"btn_ok\",\"action\":\"https://example.com/never\"}]");
        Notification n = posted();
        assertEquals(2, n.actions.length);
        assertEquals("Play", n.actions[0].title.toString());
        assertEquals(0x7f060053, n.actions[0].getIcon().getResId());
        assertEquals("https://example.com/play", opens(n.actions[0].actionIntent));
        assertEquals("https://example.com/shop", opens(n.actions[1].actionIntent));
        assertEquals("https://example.com/bonus", opens(n.contentIntent));

        manager.cancelAll();
        // Unparsable actions still post the notification, only without buttons.
        receive("title", "Bonus", "actions", "not json");
        assertNull(posted().actions);
    }

    @Test
    public void theImageBecomesTheBigPictureOrIsLeftOutAndTrackOpenIsRequestedOnce() throws Exception {
        receive("title", "Bonus", "image", url("/image.png"), "track_open", url("/track"));
        Notification n = posted();
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // Waits at most 5 seconds for the tracking request sent off the calling thread.
        assertTrue(tracked.await(5, TimeUnit.SECONDS));
        assertEquals(1, trackRequests.get());

        manager.cancelAll();
        // The server has no handler for this path, so it answers 404; the notification must still
        // post, with no big picture.
        receive("title", "Missing", "image", url("/missing.png"));
        n = posted();
        assertEquals("Missing", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aRefreshedTokenIsLogged() {
        // The new token is expected in a log entry tagged with the class's canonical name.
        Robolectric.buildService(FBaseModule.class).create().get().onNewToken("token-123");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(FBaseModule.class.getCanonicalName());
        assertTrue(logs.stream().anyMatch(item -> item.msg.contains("token-123")));
    }
}
