/*
 * Behaves exactly like HangupTask, sending REMOTE_END once per run.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

/**
 * Sends the hang-up again in case it was lost, while the call still has its channel.
 */
class HangupRepeatTask extends HangupTask {

    HangupRepeatTask(CallTask task) {
        super(task);
    }
}
