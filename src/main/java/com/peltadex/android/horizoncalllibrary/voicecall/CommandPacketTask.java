/*
 * Sends one meta code on the CallTask's current UDP channel, either run as a Runnable or through
 * the static send; subclasses such as HangupTask fix the code.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.UdpChannel;

/**
 * Sends a meta command on the call's channel.
 */
class CommandPacketTask implements Runnable {

    private final CallTask task;
    private final int code;

    CommandPacketTask(CallTask task, int code) {
        this.task = task;
        this.code = code;
    }

    @Override
    public void run() {
        send(task, code);
    }

    /** Sends code on the task's channel if it still has one; false when it could not. */
    static boolean send(CallTask task, int code) {
        // Read once into a local, so a channel cleared by another thread after the check cannot
        // cause a null dereference here.
        UdpChannel channel = task.udpSocket;
        if (channel == null) {
            return false;
        }
        try {
            channel.sendCommand(code);
            return true;
        } catch (RuntimeException e) {
            Session.logException(CallTask.logTag, "Command " + code + " not sent", e);
            return false;
        }
    }
}
