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
            CallTask.setCallActive(true);
        } catch (RuntimeException e) {
            com.peltadex.android.horizoncalllibrary.Session.logException(CallTask.logTag, "Rejoin failed", e);
        }
    }
}
