/*
 * A stopwatch started by the first tick after a reset and timed on the monotonic elapsedRealtime
 * clock. Later ticks don't restart it, so expiry counts from the first empty receive.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.os.SystemClock;

/**
 * Expires when ticks (empty receives) have gone on for the given milliseconds without a reset.
 */
public class PacketTimeout {

    private final long timeoutMs;
    /**
     * -1 means stopped; tick sets it to the current clock reading.
     */
    private long firstTickMs = -1;

    public PacketTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void tick() {
        if (firstTickMs < 0) {
            firstTickMs = SystemClock.elapsedRealtime();
        }
    }

    public boolean isRunning() {
        return firstTickMs >= 0;
    }

    public boolean isExpired() {
        return isRunning() && SystemClock.elapsedRealtime() - firstTickMs >= timeoutMs;
    }

    public void reset() {
        firstTickMs = -1;
    }
}
