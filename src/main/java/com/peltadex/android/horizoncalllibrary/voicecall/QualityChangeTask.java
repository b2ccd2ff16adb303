package com.peltadex.android.horizoncalllibrary.voicecall;

/**
 * Tells the far end the quality level chosen for the call.
 */
class QualityChangeTask implements Runnable {

    private final CallTask task;
    private final int quality;

    QualityChangeTask(CallTask task, int quality) {
        this.task = task;
        this.quality = quality;
    }

    @Override
    public void run() {
        CommandPacketTask.send(task, quality);
    }
}
