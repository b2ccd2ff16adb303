/*
 * Builds one 229-byte little-endian meta datagram holding the code, host number, remote id and
 * host balance, with the rest zero. It sends the datagram if a channel remains, then always sets
 * callEnding, so the call loop winds down even when sending failed.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.UdpChannel;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Leaves the call for a conference: sends CONFERENCE (host number, remote id, host balance) to
 * the far end, then ends the call.
 */
class ConferenceHangupTask implements Runnable {

    private final CallTask task;
    private final long remoteId;
    private final long hostNumber;
    private final float hostBalance;

    ConferenceHangupTask(CallTask task, long remoteId, long hostNumber, float hostBalance) {
        this.task = task;
        this.remoteId = remoteId;
        this.hostNumber = hostNumber;
        this.hostBalance = hostBalance;
    }

    @Override
    public void run() {
        ByteBuffer meta = ByteBuffer.allocate(MetaCodes.META_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 0 is CONFERENCE, bytes 1-8 hostNumber, 9-16 remoteId and 17-20 the float balance;
        // the far end must read the same order and byte order.
        meta.put((byte) MetaCodes.CONFERENCE).putLong(hostNumber).putLong(remoteId).putFloat(hostBalance);
        UdpChannel channel = task.udpSocket;
        try {
            if (channel != null) {
                channel.send(meta.array(), MetaCodes.META_LENGTH, false);
            }
        } catch (RuntimeException e) {
            Session.logException(CallTask.logTag, "Conference hang-up not sent", e);
        }
        task.callEnding = true;
    }
}
