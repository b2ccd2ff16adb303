/*
 * Starts the test server replacement and writes its loopback address, its two ports and a fixed
 * user extension into the app settings, so the app's messaging and VoIP requests reach it.
 */
package com.peltadex.android.horizoncalllibrary;

import java.net.BindException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubserver.ServerReplacement;

/**
 * Starts the server replacement on free loopback ports and points the app's settings at it.
 */
public class LocalServer {

    public static ServerReplacement start() throws Exception {
        // Port 0 is passed to ServerReplacement.start, which picks the ports itself.
        return pointAt(ServerReplacement.start(0));
    }

    private static ServerReplacement pointAt(ServerReplacement server) {
        AppSettings.putString(SettingKey.UserExt, "4471001");
        AppSettings.putString(SettingKey.MessagingServerHost, "127.0.0.1");
        AppSettings.putInt(SettingKey.MessagingServerPort, server.getMessagingPort());
        AppSettings.putString(SettingKey.VoipServerHost, "127.0.0.1");
        AppSettings.putInt(SettingKey.VoipServerPort, server.getVoipPort());
        return server;
    }

    /**
     * As start(), on ports below 32768: a push gives ports as signed shorts, so larger ones do not
     * parse.
     */
    public static ServerReplacement startForPush() throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                // Picks a base from 20000 to 31999 (nextInt(12000) gives 0 to 11999), which stays
                // below 32768. A taken port throws BindException and another base is tried, up to
                // 20 attempts in all.
                return pointAt(ServerReplacement.start(20000 + new Random().nextInt(12000)));
            } catch (BindException e) {
                if (attempt == 20) {
                    throw e;
                }
            }
        }
    }

    /** Waits up to ten seconds for condition, then fails. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // 200 polls of 50 ms make the ten seconds; the final check lets a condition that became
        // true during the last sleep pass.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 10 s");
        }
    }
}
