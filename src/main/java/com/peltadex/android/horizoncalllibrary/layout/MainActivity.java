package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

import java.io.IOException;

/**
 * The launcher screen.
 */
public class MainActivity extends Activity {

    public static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.main);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Registers with the messaging server again; RegisterRefreshCompleted is set once it has. */
    public static void refreshRegistration() {
        try {
            MessagingClient.register();
            AppSettings.putBoolean(SettingKey.RegisterRefreshCompleted, true);
        } catch (IOException e) {
            Session.logError("MainActivity", "Registration refresh failed", e);
        }
    }
}
