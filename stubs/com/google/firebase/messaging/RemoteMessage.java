package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's pushed message: a data map and a title.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final String title;

    public RemoteMessage(Map<String, String> data, String title) {
        this.data = data;
        this.title = title;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The sender's id; the stand-in has none. */
    public String a() {
        return null;
    }

    /** The push title; may be null. */
    public String c() {
        return title;
    }
}
