/*
 * Settings reads for the contact screen, layered on the library's own AppSettings store: a build
 * switch for credit transfer, a lookup of a feature flag by its key, and the account name.
 */
package com.peltadex.android.horizoncalllibrary.common.util;

import com.peltadex.android.horizoncalllibrary.SettingKey;

/**
 * The app's settings store, with the account and feature switches the contact screen reads.
 */
public class AppSettings extends com.peltadex.android.horizoncalllibrary.AppSettings {

    /** This build offers credit transfer; the feature flag and the server may still refuse it. */
    public static boolean creditTransferEnabled = true;

    /** On unless the store has it switched off. */
    public static boolean isFeatureEnabled(String key) {
        return getBoolean(key);
    }

    /** The account is named by this user's extension. */
    public static String getAccountName() {
        // The account name is the stored UserExt value, read from the inherited store on every
        // call.
        return getString(SettingKey.UserExt);
    }
}
