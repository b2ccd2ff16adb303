/*
 * Consumes ring signals from the queue that signalling fills, blocking between them; the hangup
 * timeout is scheduled before the first wait. The task ends on RING_STOP or on an interrupt.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.network.CallSignaling;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs while an outbound call is reserved: arms the line-call prompt, and when the server says
 * the far end rings, shows "Ringing" and plays the ring tone, until RING_STOP (-1) comes.
 */
class RingingTask implements Runnable {

    private final CallTask task;
    /**
     * Plays the ring tone; progress messages go to task instead.
     */
    private final CallTask tones;
    private final LinkedBlockingQueue queue;
    private final boolean skipPrompt;

    RingingTask(CallTask task, CallTask tones, LinkedBlockingQueue queue, boolean skipPrompt) {
        this.task = task;
        this.tones = tones;
        this.queue = queue;
        this.skipPrompt = skipPrompt;
    }

    @Override
    public void run() {
        task.scheduleHangupTimeout();
        boolean ringing = false;
        try {
            while (true) {
                // take blocks until a signal arrives; signals other than RING and RING_STOP are
                // ignored.
                Object signal = queue.take();
                if (signal.equals(CallSignaling.RING_STOP)) {
                    // Reserving has ended; the prompt armed above may have come after its cancelling.
                    task.uiHandler.removeMessages(CallHandler.SHOW_LINE_CALL_PROMPT);
                    return;
                }
                // ringing keeps a repeated RING from restarting the tone: only the first RING
                // shows Ringing and starts the tone.
                if (signal.equals(CallSignaling.RING) && !ringing) {
                    ringing = true;
                    task.progress(new String[]{"InstructionSetRinging"});
                    tones.playRingtone(true, skipPrompt, false);
                    if (queue.contains(CallSignaling.RING_STOP)) {
                        // Reserving ended while the tone was starting: the call's stopTones may have come first.
                        CallTask.stopTones();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the code running this thread can see why the
            // task stopped.
            Thread.currentThread().interrupt();
        }
    }
}
