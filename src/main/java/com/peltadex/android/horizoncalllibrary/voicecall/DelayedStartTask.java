/*
 * Checks callEnding at run time, so a call that ended during the delay is never marked active.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

/**
 * Marks the call active once its voice has run for a moment.
 */
class DelayedStartTask implements Runnable {

    private final CallTask task;

    DelayedStartTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.callEnding) {
            CallTask.setCallActive(true);
        }
    }
}
