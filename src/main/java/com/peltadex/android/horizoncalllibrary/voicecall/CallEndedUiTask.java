/*
 * Logs the session's average packet loss and refreshes the main screen's tabs; the CallTask
 * argument is accepted but not kept.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

/**
 * Brings the launcher screen up to date after a call.
 */
class CallEndedUiTask implements Runnable {

    CallEndedUiTask(CallTask task) {
    }

    @Override
    public void run() {
        Session.logDebug(CallTask.logTag, "Call ended; average packet loss " + Session.averagePacketLoss);
        MainActivity.refreshTabs();
    }
}
