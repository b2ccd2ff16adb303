/*
 * Formats a Calendar in the app's pattern and turns such a string back into time elapsed until
 * now. A fresh SimpleDateFormat is built on every call, since that class is not thread-safe.
 */
package com.peltadex.android.horizoncalllibrary.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Timestamps in the app's one pattern, "yyyy-MM-dd HH-mm-ss", and their relative form.
 */
public class DateFormatter {

    private static final String PATTERN = "yyyy-MM-dd HH-mm-ss";

    public static String format(Calendar calendar) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(calendar.getTime());
    }

    /** "just now", "5 minutes ago", "3 hours ago" or "2 days ago". */
    public static String formatRelative(String timestamp) throws ParseException {
        // Integer division truncates, so 119 minutes gives "1 hour ago" and 47 hours gives "1 day
        // ago"; a timestamp in the future gives negative minutes and so "just now".
        long minutes = (System.currentTimeMillis()
                - new SimpleDateFormat(PATTERN, Locale.US).parse(timestamp).getTime()) / 60000;
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }
}
