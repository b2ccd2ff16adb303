/*
 * Each result carries a fixed numeric code from 0 to 2, returned by getCode.
 */
package com.peltadex.android.horizoncalllibrary.voip;

/**
 * What the VoIP server said when told that this phone rings.
 */
public enum CallResult {
    OK(0),
    Busy(1),
    Error(2);

    private final int code;

    CallResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
