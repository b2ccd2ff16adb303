package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * A call the VoIP server reserved.
 */
public class CallInfo {

    /** Kinds: a call to an app user, or to a phone line. */
    public static final byte KIND_APP = 0;
    public static final byte KIND_LINE = 1;

    private final String number;
    private final boolean active;
    private final byte kind;
    private final CallLeg leg;

    public CallInfo(String number, boolean active, byte kind, CallLeg leg) {
        this.number = number;
        this.active = active;
        this.kind = kind;
        this.leg = leg;
    }

    public String getNumber() {
        return number;
    }

    /** True when the far end has answered; otherwise charging waits for START_COUNTING. */
    public boolean isActive() {
        return active;
    }

    public byte getKind() {
        return kind;
    }

    public CallLeg getLeg() {
        return leg;
    }
}
