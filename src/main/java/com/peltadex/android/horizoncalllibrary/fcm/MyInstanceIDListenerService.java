/*
 * Handles push token refreshes: it fetches the new token, reports it through the messaging client
 * and a registration refresh, and then records in settings that push is in use, together with the
 * token. The settings are written only after the send returns. On failure they are cleared only
 * when no earlier token is stored, so a device with a saved token keeps push enabled.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.StringHelper;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.protocol.UpdateType;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d("MyInstanceIDLS", "Refreshed token received");
            sendTokenToServer(token);
            AppSettings.putBoolean(SettingKey.UsingPushNotifications, true);
            AppSettings.putBoolean(SettingKey.PushNotificationTokenSent,true);
            AppSettings.putString(SettingKey.PushNotificationToken,token);
        } catch (Exception e) {
            Session.logError("MyInstanceIDLS", "Failed to complete token refresh", e);

            if(StringHelper.isEmpty(AppSettings.getString(SettingKey.PushNotificationToken))){
                AppSettings.putBoolean(SettingKey.UsingPushNotifications,false);
                AppSettings.putBoolean(SettingKey.PushNotificationTokenSent,false);
            }
        }
    }
    private void sendTokenToServer(String token) {
        Session.logDebug("MyInstanceIDLS", "Sending token to server.");
        // RegisterRefreshCompleted is cleared before the update is sent, so it reads false until
        // code outside this method sets it again.
        AppSettings.putBoolean(SettingKey.RegisterRefreshCompleted, false);

        MessagingClient.sendUpdate(UpdateType.PushNotificationToken);

        MainActivity.refreshRegistration();
    }
}
