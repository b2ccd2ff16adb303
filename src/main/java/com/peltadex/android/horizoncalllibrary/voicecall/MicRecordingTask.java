/*
 * Ties the call's microphone queue to a RecordingTask that appends it to microphone.pcm in the
 * given folder.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

/**
 * Records the microphone's frames as microphone.pcm.
 */
class MicRecordingTask extends RecordingTask {

    MicRecordingTask(CallTask task, String directory) {
        super(task, task.micQueue, directory, "microphone.pcm");
    }
}
