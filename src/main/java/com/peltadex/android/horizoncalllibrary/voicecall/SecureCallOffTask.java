/*
 * Shows a short toast on the call task's activity saying that encryption is off; it must run on a
 * thread with a Looper, such as the UI thread.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Messages;

/**
 * Tells the call screen the call is no longer encrypted.
 */
class SecureCallOffTask implements Runnable {

    private final CallTask task;

    SecureCallOffTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity, Messages.secureCallOff, Toast.LENGTH_SHORT).show();
    }
}
