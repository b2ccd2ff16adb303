/*
 * Keeps the app's shared messaging client in a static field and clears what the last call left
 * behind: prepareCall resets CallDetails, sets its initPacketId to -1 and zeroes Session's three
 * call-quality figures.
 */
package com.peltadex.android.horizoncalllibrary;

import com.peltadex.android.horizoncalllibrary.support.CallDetails;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

/**
 * Holds the app's running clients.
 */
public class CallManager {

    public static MessagingClient messagingClient;

    public static boolean hasMessagingClient() {
        return messagingClient != null;
    }

    /** Clears what the last call left before an outbound call is set up. */
    public static void prepareCall() {
        CallDetails.reset();
        CallDetails.initPacketId = -1;
        Session.callQuality = 0;
        Session.callQualityAverage = 0;
        Session.callQualityPeak = 0;
    }
}
