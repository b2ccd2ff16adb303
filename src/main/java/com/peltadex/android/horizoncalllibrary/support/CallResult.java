/*
 * Written by name into each CallLogEntry line.
 */
package com.peltadex.android.horizoncalllibrary.support;

/**
 * How a call in the call log went.
 */
public enum CallResult {
    ANSWERED,
    DIALLED,
    MISSED_OUTBOUND
}
