/*
 * Refreshes the display through the task on each run; once callEnding is set, the next run cancels
 * this timer task instead, so repeats stop on their own.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import java.util.TimerTask;

/**
 * Each second, shows the data the call has used; nothing is charged.
 */
class DataDisplayTimerTask extends TimerTask {

    private final CallTask task;

    DataDisplayTimerTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.callEnding) {
            cancel();
            return;
        }
        task.refreshDisplayNoCharge();
    }
}
