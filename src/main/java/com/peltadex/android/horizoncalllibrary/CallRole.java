/*
 * Two call roles; their declared order matches the byte values 0 and 1 that a push carries.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * This phone's part in a call; a push carries it as a byte (0 Caller, 1 Callee).
 */
public enum CallRole {
    Caller,
    Callee
}
