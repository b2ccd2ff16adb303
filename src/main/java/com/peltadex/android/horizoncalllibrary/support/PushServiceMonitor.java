/*
 * A static holder for the latest conference invite's raw number. Each set overwrites the last, and
 * the volatile field lets a screen on another thread see the newest value, or null before any
 * invite.
 */
package com.peltadex.android.horizoncalllibrary.support;

/**
 * Keeps what a push leaves for the screen it opens: the raw number of a conference invite.
 */
public class PushServiceMonitor {

    private static volatile String conferenceNumber;

    /**
     * Called when a push arrives. The app runs no fallback for missing pushes, so there is nothing
     * to stop.
     */
    public static void stop() {
    }

    /** Keeps the raw conference number of the latest invite. */
    public static void setConferenceNumber(String number) {
        conferenceNumber = number;
    }

    public static String getConferenceNumber() {
        return conferenceNumber;
    }
}
