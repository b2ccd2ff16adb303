/*
 * Reacts to phone-state broadcasts. A ringing or off-hook state holds the call each time one
 * arrives. Idle resumes the call only when callHeld is set, so an idle broadcast with no hold is
 * ignored.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Holds the call while a phone (GSM) call rings or is taken, and resumes it when that ends.
 */
class IncomingCallReceiver extends BroadcastReceiver {

    private final CallTask task;

    IncomingCallReceiver(CallTask task) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Both states call holdCall, so one phone call may reach it twice, first ringing and then
        // off-hook.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            task.holdCall();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && task.callHeld) {
            // resumeCall waits for the microphone to be free; not on the UI thread.
            new Thread(task::resumeCall).start();
        }
    }
}
