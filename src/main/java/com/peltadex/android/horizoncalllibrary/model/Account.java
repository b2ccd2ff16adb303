package com.peltadex.android.horizoncalllibrary.model;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.SettingKey;

/**
 * This user's account.
 */
public class Account {

    /** This user's extension. */
    public static String getCurrentId() {
        return AppSettings.getString(SettingKey.UserExt);
    }
}
