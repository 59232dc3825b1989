/*
 * Builds a NotificationChannel from the given id, name and importance.
 */
package com.lanteren.tw.android;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
