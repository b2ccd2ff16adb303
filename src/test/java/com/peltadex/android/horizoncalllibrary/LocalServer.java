package com.peltadex.android.horizoncalllibrary;

import stubserver.ServerReplacement;

/**
 * Starts the server replacement on free loopback ports and points the app's settings at it.
 */
public class LocalServer {

    public static ServerReplacement start() throws Exception {
        ServerReplacement server = ServerReplacement.start(0);
        AppSettings.putString(SettingKey.UserExt, "4471001");
        AppSettings.putString(SettingKey.MessagingServerHost, "127.0.0.1");
        AppSettings.putInt(SettingKey.MessagingServerPort, server.getMessagingPort());
        AppSettings.putString(SettingKey.VoipServerHost, "127.0.0.1");
        AppSettings.putInt(SettingKey.VoipServerPort, server.getVoipPort());
        return server;
    }
}
