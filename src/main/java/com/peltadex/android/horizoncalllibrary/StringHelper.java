/*
 * Null-tolerant string checks, which TextUtil inherits. isEmpty treats white space as content,
 * isBlank trims it first, and isNumeric accepts no sign, space or decimal point.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * String tests that accept null.
 */
public class StringHelper {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** True for null or white space only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** True for one or more digits only. */
    public static boolean isNumeric(String value) {
        return isNotEmpty(value) && value.matches("[0-9]+");
    }
}
