/*
 * Runs on a timer during the call: it cancels itself once the call is ending, refreshes the
 * display, and ends the call when the starting credit minus the units consumed reaches zero.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import java.util.TimerTask;

/**
 * Charges a unit each unit interval and ends the call when the credit has run out.
 */
class UnitChargeTimerTask extends TimerTask {

    private final CallTask task;

    UnitChargeTimerTask(CallTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.callEnding) {
            cancel();
            return;
        }
        task.refreshDisplay();
        float remaining = task.startingCreditBalance - task.totalUnitsConsumed;
        if (task.sponsoredCall) {
            task.remainingSponsorCredit = remaining;
        }
        // With 5.00 credit and 5.25 consumed, remaining is -0.25; the timer is cancelled before
        // the call is ended, so it does not fire again.
        if (remaining <= 0) {
            cancel();
            task.endCallOutOfCredit();
        }
    }
}
