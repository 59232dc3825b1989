/*
 * Robolectric tests that hand push messages straight to MessagingService.onMessageReceived and
 * read back what it posts through the shadow NotificationManager. receive fixes the title, text
 * and url of each message and lets the test choose the id and image. A message with an image
 * fetches it from LocalServer before posting, so those tests wait on the main looper. The tapped
 * notification's intent is launched into Main to show its url reaches the WebView.
 */
package com.lanteren.tw.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own service and starts with
     * no posted notifications.
     */
    private final MessagingService service = Robolectric.setupService(MessagingService.class);

    private List<Notification> posted() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * A null image is stored as a null value, which is the no-picture path of the first test.
     */
    private void receive(String id, String image) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "颱風消息");
        data.put("message", "颱風明日登陸");
        data.put("url", "https://mobile.newsportal.example/n42");
        data.put("id", id);
        data.put("image", image);
        service.onMessageReceived(new RemoteMessage("/topics/news", data));
    }

    @Test
    public void messageBecomesANotificationThatOpensItsUrl() {
        receive("42", null);
        // Read with no wait, so a message without an image is posted before onMessageReceived
        // returns.
        Notification notification = posted().get(0);
        assertEquals("epoch_news", notification.getChannelId());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("epoch_news").getSound());
        assertEquals("颱風消息", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("颱風明日登陸", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.small_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(0xFF0D56BA, notification.color);

        // The intent saved in the content PendingIntent is launched as Main's start intent.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Main main = Robolectric.buildActivity(Main.class, tapped).setup().get();
        WebView web = main.findViewById(R.id.webView);
        assertEquals("https://mobile.newsportal.example/n42", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void imageIsDownloadedAndAFailedOneStillPosts() throws Exception {
        // Read by a path relative to the module, so the test must run with the module root as
        // working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        HttpServer server = LocalServer.serve(Collections.singletonMap("/photo.png", png));
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            receive("7", base + "/photo.png");
            LocalServer.await(() -> posted().size() == 1);
            assertTrue(posted().get(0).extras.containsKey(Notification.EXTRA_PICTURE));

            // A missing image gets a 404 and a non-numeric id. The message is still posted,
            // without a picture, and the last MyFirebaseMsgService log reports the id.
            receive("abc", base + "/missing.png");
            LocalServer.await(() -> posted().size() == 2);
            assertEquals(1, posted().stream().filter(n -> n.extras.containsKey(Notification.EXTRA_PICTURE)).count());
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MyFirebaseMsgService");
            assertEquals("Invalid ID format: abc", logs.get(logs.size() - 1).msg);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-1");
        assertEquals("token-1", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }
}
