/*
 * Removes the ongoing-call notification by its fixed id; it only matches a notification posted
 * with ID 1001 and no tag.
 */
package com.peltadex.android.horizoncalllibrary.notify;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The ongoing-call notification.
 */
public class CallNotification {

    public static final int ID = 1001;

    public static void cancel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(ID);
        }
    }
}
