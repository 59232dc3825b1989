/*
 * Turns each incoming Firebase data message into a system notification that opens Main with the
 * message's url as an extra. onMessageReceived reads the title, body, url, image and id keys from
 * the data payload and hands them to sendNotification. That method builds the notification and, on
 * Android 8.0 and later, creates the "epoch_news" channel before posting. When an image URL is
 * given, a background thread downloads it and posts the notification itself, so the method returns
 * before the notification appears; otherwise it posts at once.
 */
package com.lanteren.tw.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Incremented on each sendNotification call made on this service instance.
     */
    private int msgTag = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Keys missing from the payload come back as null and are passed on unchanged to the
        // builder.
        String messageBody = remoteMessage.getData().get("message");
        String messageUrl = remoteMessage.getData().get("url");
        String messageTitle = remoteMessage.getData().get("title");
        String imageUrl = remoteMessage.getData().get("image");
        String messageId =  remoteMessage.getData().get("id");

        // Stays 0 when the id is absent or not an integer, so "abc" logs an error and sends 0.
        int messageIdInt = 0;
        if (messageId != null) {
            try {
                messageIdInt = Integer.parseInt(messageId);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid ID format: " + messageId);
            }
        }

        sendNotification(messageTitle, messageBody, messageUrl, imageUrl, messageIdInt);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
    }

    public void sendNotification(String title, String messageBody, String url, String imageUrl, int id) {
        msgTag++;
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        Intent intent = new Intent(context, Main.class);
        // Used, cast to int, as both the PendingIntent request code and the notification id, so
        // calls a millisecond or more apart usually get different ids and do not replace each
        // other.
        long time = System.currentTimeMillis();
        intent.putExtra("type", "message");
        intent.putExtra("url", url);
        // With CLEAR_TOP and SINGLE_TOP, an existing Main instance in the task receives the intent
        // instead of a new one being stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent with the same request
        // code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) time, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "epoch_news")
                .setContentTitle(title)
                .setContentText(messageBody)
                .setSmallIcon(R.drawable.small_icon)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setSound(defaultSoundUri)
                .setTicker(messageBody)
                .setWhen(System.currentTimeMillis())
                .setColor(0x0D56BA)
                .setAutoCancel(true);

        // The channel has to exist before a notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = NotificationChannelHelper.create("epoch_news", "範例新聞", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(defaultSoundUri, null);
            notificationManager.createNotificationChannel(mChannel);
            builder.setChannelId("epoch_news");
        }

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // If imageUrl is present, download the image to use it in the notification.
            new Thread(() -> {
                try (InputStream imageStream = new URL(imageUrl).openConnection().getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    // decodeStream returns null for data it cannot decode, and the plain
                    // notification is posted instead.
                    if (bitmap != null) {
                        builder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon((Bitmap) null));
                    }
                    notificationManager.notify((int) time, builder.build());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Fallback to basic notification if image fails to load
                    notificationManager.notify((int) time, builder.build());
                }
            }).start();
        } else {
            // If no image is present, just send the basic notification.
            notificationManager.notify((int) time, builder.build());
        }
    }
}
