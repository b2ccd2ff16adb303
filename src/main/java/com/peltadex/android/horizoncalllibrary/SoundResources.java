/*
 * Exposes two raw resource ids as plain int constants for code that plays sounds by id.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * Raw sounds the call engine plays: a warning before a charged call and the hold tone.
 */
public class SoundResources {

    public static final int signal_warning = R.raw.signal_warning;
    public static final int voice_quality = R.raw.voice_quality;
}
