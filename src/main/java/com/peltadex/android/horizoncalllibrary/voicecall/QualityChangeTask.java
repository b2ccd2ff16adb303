/*
 * Sends the chosen quality level to the far end as a command packet.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

/**
 * Tells the far end the quality level chosen for the call.
 */
class QualityChangeTask extends CommandPacketTask {

    QualityChangeTask(CallTask task, int quality) {
        super(task, quality);
    }
}
