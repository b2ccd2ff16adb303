/*
 * An immutable pair of a number, kept as a string, and whether it is active; CallDetails keeps its
 * list.
 */
package com.peltadex.android.horizoncalllibrary.signal;

/**
 * A number taking part in the current call session.
 */
public class Participant {

    public final String number;
    public final boolean active;

    public Participant(String number, boolean active) {
        this.number = number;
        this.active = active;
    }
}
