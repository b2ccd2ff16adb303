/*
 * Drains a shared frame queue into a file every 100 ms and stops after the first pass that begins
 * once the call is ending.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * Writes a queue of 20 ms frames (8 kHz, 16-bit little-endian, mono PCM) to a file in the call's
 * recording folder until the call ends.
 */
abstract class RecordingTask implements Runnable {

    private final CallTask task;
    private final Queue queue;
    private final File file;

    RecordingTask(CallTask task, Queue queue, String directory, String fileName) {
        this.task = task;
        this.queue = queue;
        this.file = new File(directory, fileName);
    }

    @Override
    public void run() {
        // Opened for appending, so a later task writing to the same folder continues the file
        // instead of overwriting it.
        try (OutputStream out = new FileOutputStream(file, true)) {
            while (true) {
                // The flag is read before draining, so frames queued before the call ended are
                // still written in the final pass.
                boolean ending = task.callEnding;
                ByteBuffer frame;
                while ((frame = (ByteBuffer) queue.poll()) != null) {
                    out.write(frame.array(), frame.arrayOffset(), frame.limit());
                }
                out.flush();
                if (ending) {
                    return;
                }
                // At 20 ms per frame, about five frames of 320 bytes each (160 samples of two
                // bytes) queue up between passes.
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            Session.logException(CallTask.logTag, "Recording to " + file + " stopped", e);
        }
    }
}
