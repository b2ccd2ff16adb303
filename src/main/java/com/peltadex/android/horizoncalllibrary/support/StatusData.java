/*
 * An immutable-looking pair of status and last-seen time; getLastSeen returns the stored Calendar
 * itself, so a caller changing it changes this object's value.
 */
package com.peltadex.android.horizoncalllibrary.support;

import java.util.Calendar;

/**
 * A user's state on the messaging server: status 1 is online, 0 offline; lastSeen may be null.
 */
public class StatusData {

    private final int status;
    private final Calendar lastSeen;

    public StatusData(int status, Calendar lastSeen) {
        this.status = status;
        this.lastSeen = lastSeen;
    }

    public int getStatus() {
        return status;
    }

    public Calendar getLastSeen() {
        return lastSeen;
    }
}
