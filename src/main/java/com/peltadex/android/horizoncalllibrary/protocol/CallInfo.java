/*
 * Immutable summary of a reservation, built by CallSignaling.reserved from the RESERVED line: the
 * active flag from word 7, the kind from word 8, and the call's leg.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * A call the VoIP server reserved.
 */
public class CallInfo {

    /** Kinds: a call to an app user, or to a phone line. */
    public static final byte KIND_APP = 0;
    /**
     * Other kind values are kept as given; only KIND_APP turns on showDataUsage.
     */
    public static final byte KIND_LINE = 1;

    private final boolean active;
    private final byte kind;
    private final CallLeg leg;

    public CallInfo(boolean active, byte kind, CallLeg leg) {
        this.active = active;
        this.kind = kind;
        this.leg = leg;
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
