/*
 * Decides one device difference from the platform API level: API 10 and below answer true, API 11
 * and above false.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.os.Build;

/**
 * Differences between devices that the call engine works around.
 */
public class DeviceQuirks {

    /** Before API 11 there is no MODE_IN_COMMUNICATION, so calls use MODE_IN_CALL. */
    public static boolean useInCallMode() {
        return Build.VERSION.SDK_INT < 11;
    }
}
