/*
 * Passes the permission's name to AppSettings.getBoolean(String), whose default is true, so a
 * permission that was never stored counts as held.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * Tells whether the account holds a permission; one holds unless the store has it switched off.
 */
public class Permissions {

    public static boolean isAllowed(Permission permission) {
        return AppSettings.getBoolean(permission.name());
    }
}
