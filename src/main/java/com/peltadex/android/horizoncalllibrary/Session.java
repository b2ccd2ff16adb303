package com.peltadex.android.horizoncalllibrary;

import android.content.Context;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.voip.CallRinger;

/**
 * State shared by the whole app for the running process. All members are static.
 */
public class Session {

    private static Context context;
    private static volatile boolean inCall;
    private static volatile boolean ringing;

    /** Figures of the current call; reset when a new call is set up. */
    public static float callQuality, callQualityAverage, callQualityPeak;

    /** -1 turns off sending progress media to a caller. */
    public static int progressMediaState;

    public static Context getContext() {
        return context;
    }

    static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static boolean isInCall() {
        return inCall;
    }

    public static void setInCall(boolean value) {
        inCall = value;
    }

    public static boolean isRinging() {
        return ringing;
    }

    public static void setRinging(boolean value) {
        ringing = value;
    }

    /**
     * The one number form of the app: digits only, a leading "+" written as "00".
     */
    public static String normaliseNumber(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        return trimmed.startsWith("+") ? "00" + digits : digits;
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void logException(String tag, String msg, Throwable e) {
        logError(tag, msg, e);
    }

    /** Rings for the calls that pushes offer. */
    public static final CallRinger callHandler = new CallRinger();

    /** Whether messages to number go over data: on unless switched off for it ("UseData" + normalised number). */
    public static boolean useDataForNumber(String number) {
        return AppSettings.getBoolean("UseData" + normaliseNumber(number));
    }

    /** An international "00" number in its shorter "+" form; any other number unchanged. */
    public static String shortenNumber(String number) {
        return number != null && number.startsWith("00") ? "+" + number.substring(2) : number;
    }
}
