/*
 * When the credit is exhausted, first sends the REMOTE_END command packet to the far end, then
 * asks the call task to show the out-of-credit message.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

/**
 * Ends the call at the far end because the credit has run out, and says so on the call screen.
 */
class OutOfCreditTask implements Runnable {

    private final CallTask task;

    OutOfCreditTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CommandPacketTask.send(task, MetaCodes.REMOTE_END);
        task.progress(new String[]{"ShowMessage", Messages.outOfCredit});
    }
}
