package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

/**
 * Sends the hang-up again in case it was lost, while the call still has its channel.
 */
class HangupRepeatTask implements Runnable {

    private final CallTask task;

    HangupRepeatTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CommandPacketTask.send(task, MetaCodes.REMOTE_END);
    }
}
