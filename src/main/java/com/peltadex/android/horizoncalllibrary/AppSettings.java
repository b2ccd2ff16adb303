/*
 * Wraps one SharedPreferences file named "settings", taken from the Session context, and reads and
 * writes values under each SettingKey's constant name or under a string key built at run time.
 * Every write goes through commit, so the value is on disk before the call returns. Boolean and
 * integer reads fall back to a resource of the same name, looked up at each call. getLong also
 * accepts a digit string stored under the key. Session.getContext must return a context before any
 * method here runs, which HorizonApplication.onCreate sees to.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store, kept in SharedPreferences and keyed by SettingKey names; a key not
 * stored reads as the bool or integer resource of its name (res/values/settings.xml), else false or 0.
 * Settings and common.util.AppSettings reach the same store through this class.
 */
public class AppSettings {

    private static SharedPreferences store() {
        // Mode 0 is Context.MODE_PRIVATE; the preferences object is asked for afresh on every read
        // and write.
        return Session.getContext().getSharedPreferences("settings", 0);
    }

    /** Returns null when the setting is not stored. */
    public static String getString(SettingKey key) {
        return store().getString(key.name(), null);
    }

    public static void putString(SettingKey key, String value) {
        store().edit().putString(key.name(), value).commit();
    }

    public static boolean getBoolean(SettingKey key) {
        int id = shipped(key, "bool");
        // The resource is read only when getIdentifier found one, because Resources.getBoolean
        // with id 0 throws Resources.NotFoundException.
        return store().getBoolean(key.name(), id != 0 && Session.getContext().getResources().getBoolean(id));
    }

    /** The id of the resource of type named after key, or 0. */
    private static int shipped(SettingKey key, String type) {
        Context context = Session.getContext();
        // getIdentifier resolves the name at run time and returns 0 when the package has no
        // resource of that name and type; both callers test for 0 before reading.
        return context.getResources().getIdentifier(key.name(), type, context.getPackageName());
    }

    /** For keys built at run time, such as "NotificationsEnabled00999123"; on unless stored off. */
    public static boolean getBoolean(String key) {
        // The key is used exactly as given and is not normalised; callers build it, as
        // Session.useDataForNumber does with "UseData" and a normalised number.
        return store().getBoolean(key, true);
    }

    public static void putBoolean(SettingKey key, boolean value) {
        store().edit().putBoolean(key.name(), value).commit();
    }

    public static int getInt(SettingKey key) {
        int id = shipped(key, "integer");
        // As with booleans, getInteger is called only for a found id; with id 0 the default is 0.
        return store().getInt(key.name(), id == 0 ? 0 : Session.getContext().getResources().getInteger(id));
    }

    public static void putInt(SettingKey key, int value) {
        store().edit().putInt(key.name(), value).commit();
    }

    /** Text holding digits (such as UserExt) reads as its number. */
    public static long getLong(SettingKey key) {
        Object value = store().getAll().get(key.name());
        // A value stored as text, for example "12345", is parsed to 12345; any other stored value,
        // or none, goes to getLong with default 0.
        return value instanceof String ? Long.parseLong((String) value) : store().getLong(key.name(), 0L);
    }
}
