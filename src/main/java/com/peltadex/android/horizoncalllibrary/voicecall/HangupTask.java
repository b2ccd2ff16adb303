/*
 * Sends REMOTE_END through CommandPacketTask; when the task has no channel left, the hang-up is
 * simply not sent.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

/**
 * Tells the far end this side hung up. The call loop closes the channel when it ends.
 */
class HangupTask extends CommandPacketTask {

    HangupTask(CallTask task) {
        super(task, MetaCodes.REMOTE_END);
    }
}
