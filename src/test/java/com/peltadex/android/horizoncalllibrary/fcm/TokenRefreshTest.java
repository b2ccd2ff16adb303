/*
 * Checks what MyInstanceIDListenerService does when the push token is refreshed, with the stub
 * server up or down. It reads the stored token and the push flags from AppSettings, and it reads
 * the server's token table and registered set. The assertions follow startCommand directly, so
 * these tests depend on the service finishing its exchange with the server inside that call. The
 * down cases stop the stub server first. In one the token was stored by an earlier successful
 * refresh, and in the other no token exists.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.LocalServer;
import com.peltadex.android.horizoncalllibrary.SettingKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    private ServerReplacement server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Each call starts a new service instance, as the system would for every token event.
     */
    private void refreshToken() {
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    @Test
    public void newTokenReachesServerAndIsStored() {
        refreshToken();

        String token = AppSettings.getString(SettingKey.PushNotificationToken);
        // The server must hold for this user exactly the token saved locally.
        assertEquals(token, server.messaging.tokens.get("4471001"));
        assertTrue(server.messaging.registered.contains("4471001"));
        assertTrue(AppSettings.getBoolean(SettingKey.UsingPushNotifications));
        assertTrue(AppSettings.getBoolean(SettingKey.PushNotificationTokenSent));
        assertTrue(AppSettings.getBoolean(SettingKey.RegisterRefreshCompleted));
    }

    @Test
    public void serverDownKeepsEarlierTokenAndItsFlags() throws Exception {
        // A successful refresh first stores a token and sets the flags that the failed refresh
        // must leave alone.
        refreshToken();
        String token = AppSettings.getString(SettingKey.PushNotificationToken);
        server.stop();

        refreshToken();

        assertEquals(token, AppSettings.getString(SettingKey.PushNotificationToken));
        assertTrue(AppSettings.getBoolean(SettingKey.UsingPushNotifications));
        // Only the completion flag drops, so a later refresh knows that the last one did not reach
        // the server.
        assertFalse(AppSettings.getBoolean(SettingKey.RegisterRefreshCompleted));
    }

    @Test
    public void serverDownWithNoEarlierTokenClearsFlags() throws Exception {
        // The flags are set by hand with no token stored, which is the case where a failed refresh
        // clears them.
        AppSettings.putBoolean(SettingKey.UsingPushNotifications, true);
        AppSettings.putBoolean(SettingKey.PushNotificationTokenSent, true);
        server.stop();

        refreshToken();

        assertFalse(AppSettings.getBoolean(SettingKey.UsingPushNotifications));
        assertFalse(AppSettings.getBoolean(SettingKey.PushNotificationTokenSent));
    }
}
