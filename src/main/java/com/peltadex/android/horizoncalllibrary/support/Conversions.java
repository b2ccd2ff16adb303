/*
 * Stateless static helpers: widening a byte to unsigned, and two timestamp formats, one shared
 * with DateFormatter and one for file names.
 */
package com.peltadex.android.horizoncalllibrary.support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Small conversions for the call engine.
 */
public class Conversions {

    public static int toUnsigned(byte value) {
        // Masking with 0xFF maps a signed byte to 0-255; for example (byte) -56 becomes 200.
        return value & 0xFF;
    }

    public static String toTimestamp(Calendar calendar) {
        return DateFormatter.format(calendar);
    }

    /** A timestamp fit for a file name: yyyyMMdd_HHmmss. */
    public static String toFileTimestamp(Calendar calendar) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(calendar.getTime());
    }
}
