/*
 * Checks a phone number in two steps: a pattern test on its characters, then a digit count of
 * Session's normalised form.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * Tells whether text is a phone number the app can use.
 */
public class NumberValidator {

    /** Digits with an optional leading "+" and the usual separators; 3 to 17 digits in the app's form. */
    public static boolean isValid(String number) {
        if (number == null || !number.trim().matches("\\+?[0-9 ()./-]+")) {
            return false;
        }
        // Normalising drops the separators and turns "+" into "00", so "+12 345" becomes "0012345"
        // and counts 7.
        int length = Session.normaliseNumber(number).length();
        return length >= 3 && length <= 17;
    }
}
