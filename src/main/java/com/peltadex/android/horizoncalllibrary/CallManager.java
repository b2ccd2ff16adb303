package com.peltadex.android.horizoncalllibrary;

import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

/**
 * Holds the app's running clients.
 */
public class CallManager {

    public static MessagingClient messagingClient;

    public static boolean hasMessagingClient() {
        return messagingClient != null;
    }
}
