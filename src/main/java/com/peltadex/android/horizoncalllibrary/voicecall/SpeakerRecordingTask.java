/*
 * Ties the call's speaker queue to a RecordingTask that appends it to speaker.pcm.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

/**
 * Records the frames played to the speaker as speaker.pcm.
 */
class SpeakerRecordingTask extends RecordingTask {

    SpeakerRecordingTask(CallTask task, String directory) {
        super(task, task.speakerQueue, directory, "speaker.pcm");
    }
}
