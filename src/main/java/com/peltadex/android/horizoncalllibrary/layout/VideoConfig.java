/*
 * Holds the meta limit that video datagrams are checked against. The private constructor leaves
 * create() as the only way to build one, and create() always sets the limit to 32.
 */
package com.peltadex.android.horizoncalllibrary.layout;

/**
 * How video rides in a call's datagrams. A video-only datagram starts with its chunk index, which
 * stays below the meta limit, then a byte, then a JPEG (0xFF 0xD8 ...).
 */
public class VideoConfig {

    private final int metaLimit;

    private VideoConfig(int metaLimit) {
        this.metaLimit = metaLimit;
    }

    public static VideoConfig create() {
        return new VideoConfig(32);
    }

    public int getMetaLimit() {
        return metaLimit;
    }
}
