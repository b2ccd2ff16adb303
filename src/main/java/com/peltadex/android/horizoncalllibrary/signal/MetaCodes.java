/*
 * Integer constants for the first byte of a meta datagram. Codes 0-3 are quality levels, 4-199 are
 * reserved, and 200-206 are commands such as REMOTE_END and CONFERENCE.
 */
package com.peltadex.android.horizoncalllibrary.signal;

/**
 * Codes in the first byte of a 229-byte meta datagram. Codes up to LAST_QUALITY are the call's
 * quality levels themselves (0 is the default level).
 */
public class MetaCodes {

    public static final int QUALITY_MEDIUM = 0;
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_HIGH = 2;
    public static final int QUALITY_VIDEO = 3;
    public static final int LAST_QUALITY = 3;
    /**
     * Codes from LAST_QUALITY + 1 up to this value, that is 4 to 199, have no meaning assigned
     * here.
     */
    public static final int LAST_RESERVED = 199;

    /** Link figures from the server: packets a period, packets sent, quality, bytes sent, bytes received. */
    public static final int CONTROL = 200;
    public static final int REMOTE_END = 201;
    public static final int START_COUNTING = 202;
    public static final int STANDBY = 203;
    public static final int BUSY = 204;
    /** Host number, remote id (0: hang-up) and host balance follow. */
    public static final int CONFERENCE = 205;
    public static final int VIDEO_INIT = 206;

    /** Length of a meta datagram. */
    public static final int META_LENGTH = 229;
}
