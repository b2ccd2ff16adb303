/*
 * Two static helpers that put numbers into the forms the screens use: normalise hands the number
 * to Session, and formatPrefix puts "00" in front of a network prefix.
 */
package com.peltadex.android.horizoncalllibrary.common.util;

import com.peltadex.android.horizoncalllibrary.Session;

/**
 * Number forms for the screens.
 */
public class NumberHelper {

    /** The app's one number form (Session.normaliseNumber). */
    public static String normalise(String number) {
        return Session.normaliseNumber(number);
    }

    /** A network prefix in dialling form, "44" as "0044"; empty for none. */
    public static String formatPrefix(String prefix) {
        // Null and empty both give "", so callers can concatenate the result without a check.
        return prefix == null || prefix.isEmpty() ? "" : "00" + prefix;
    }
}
