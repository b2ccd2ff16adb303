package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

/**
 * Tells the far end this side hung up. The call loop closes the channel when it ends.
 */
class HangupTask implements Runnable {

    private final CallTask task;

    HangupTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CommandPacketTask.send(task, MetaCodes.REMOTE_END);
    }
}
