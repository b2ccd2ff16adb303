/*
 * Callback run on the player thread once the last loop ends without stop().
 */
package com.peltadex.android.horizoncalllibrary.playback;

/**
 * Told when a SpeexFilePlayer has played its file to the end.
 */
public interface PlaybackListener {
    void onPlaybackFinished();
}
