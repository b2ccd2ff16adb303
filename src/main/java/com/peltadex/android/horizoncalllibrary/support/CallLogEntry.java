/*
 * An immutable log line whose toString is its stored form; for example ANSWERED, "123", 65 s, 12
 * cents and 4096 bytes give "ANSWERED\t123\t65\t12\t4096".
 */
package com.peltadex.android.horizoncalllibrary.support;

/**
 * One line of the app's call log.
 */
public class CallLogEntry {

    private final CallResult result;
    private final String number;
    private final int seconds;
    private final int chargeCents;
    private final int bytes;

    public CallLogEntry(CallResult result, String number, int seconds, int chargeCents, int bytes) {
        this.result = result;
        this.number = number;
        this.seconds = seconds;
        this.chargeCents = chargeCents;
        this.bytes = bytes;
    }

    /** Tab-separated: result, number, seconds, charge in cents, bytes. */
    @Override
    public String toString() {
        // The result is written by its enum name, so renaming a CallResult constant changes the
        // stored text.
        return result + "\t" + number + "\t" + seconds + "\t" + chargeCents + "\t" + bytes;
    }
}
