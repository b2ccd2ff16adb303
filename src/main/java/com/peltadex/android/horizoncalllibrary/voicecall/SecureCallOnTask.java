package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.Messages;

/**
 * Tells the call screen the call is now encrypted.
 */
class SecureCallOnTask implements Runnable {

    private final CallTask task;

    SecureCallOnTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showMessage(Messages.secureCallOn);
    }
}
