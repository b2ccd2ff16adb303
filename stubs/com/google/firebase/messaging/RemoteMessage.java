package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's pushed message: a data map and a notification with a title.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title) {
        this.data = data;
        // Always a Notification; Firebase's getNotification gives null for data-only pushes.
        this.notification = new Notification(title);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The push's notification part. */
    public static class Notification {

        private final String title;

        Notification(String title) {
            this.title = title;
        }

        /** The push title; may be null. */
        public String getTitle() {
            return title;
        }
    }
}
