/*
 * Sends the init packet on the new channel, waits until the call loop clears rejoinPending or the
 * call ends, then marks the call active; failures are logged.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

/**
 * Registers the call's new channel with the relay, and marks the call active again.
 */
class RejoinTask implements Runnable {

    private final CallTask task;

    RejoinTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.sendInitPacket();
            // The call loop marks the call inactive after it has opened this channel: wait for that.
            while (CallTask.rejoinPending && !task.callEnding) {
                // Polls every 10 ms, with no time limit other than the call ending.
                Thread.sleep(10);
            }
            CallTask.setCallActive(true);
        } catch (RuntimeException | InterruptedException e) {
            com.peltadex.android.horizoncalllibrary.Session.logException(CallTask.logTag, "Rejoin failed", e);
        }
    }
}
