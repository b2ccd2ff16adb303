/*
 * Drives the app through whole calls under Robolectric against a ServerReplacement from
 * LocalServer. The constructor installs shadows for the microphone (a 440 Hz tone at real pace),
 * for MediaPlayer (each source is recorded) and for the speaker (the loudest sample is tracked).
 * dial and answer start the launcher once, then open the CallActivity from the intent that Android
 * would deliver. Tests wait with waitFor, which steps the main looper one task at a time, and play
 * UDP legs with the static helpers leg, sendMeta, receive and isMeta. stop must run after each
 * test to remove the static speaker listener and shut down the server.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.LocalServer;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.fcm.IncomingCallPushTest;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.model.Account;
import com.peltadex.android.horizoncalllibrary.network.CallContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.CallTable;
import stubserver.ServerReplacement;

/**
 * Calls in Robolectric against the server replacement: a microphone that speaks a tone at real
 * pace, the screens started as Android starts them, and the call screen's instructions as shown.
 */
class CallRig {

    final ServerReplacement server;
    /**
     * Null until start builds the launcher; later dials in the same test reuse it.
     */
    MainActivity main;
    /** Each text the call screen's instruction line showed, in order. */
    final List<String> instructions = new ArrayList<>();
    /** Each media a MediaPlayer was given to play. */
    final List<DataSource> mediaPlayed = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Loudest sample written to the speaker. */
    volatile int loudestPlayed;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        for (int i = 0; i + 1 < data.length; i += 2) {
            // Joins little-endian byte pairs into signed 16-bit samples, the low byte masked and
            // the high byte shifted with its sign; 0x40, 0x1F gives 0x1F40 = 8000. A trailing odd
            // byte is skipped.
            loudestPlayed = Math.max(loudestPlayed, Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))));
        }
    };
    CallActivity screen;

    CallRig() throws Exception {
        server = LocalServer.startForPush();
        // a call that an earlier test left running must not make this phone busy
        Session.setInCall(false);
        server.voip.answerMs = 200;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                try {
                    // Sixteen bytes per millisecond is 8000 samples/s at 2 bytes each, so a
                    // 320-byte read sleeps 20 ms, as long as a real microphone would take.
                    Thread.sleep(length / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns no data instead of throwing.
                    return 0;
                }
                // sample persists across reads, so the sine continues without a jump from one
                // buffer to the next.
                for (int i = 0; i + 1 < length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                return length;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mediaPlayed.add(source);
            // Every source reports a 1000 ms duration and no preparation delay, so players become
            // ready at once.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        // A fresh account and zeroed held rates keep values from earlier tests out of this one.
        CallContext.account = new Account();
        Session.heldRate0 = Session.heldRate1 = Session.heldRate2 = 0;
    }

    /** Opens the launcher, as the user starts the app, once; its registration has read the account. */
    private void start() throws InterruptedException {
        if (main == null) {
            // Clearing the client first makes the wait below see this launcher's registration, not
            // a finished task left by an earlier test.
            CallManager.messagingClient = null;
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            LocalServer.waitFor(() -> {
                // The main looper is drained on each check so that the registration's results are
                // delivered.
                shadowOf(Looper.getMainLooper()).idle();
                return CallManager.messagingClient.getStatus() == android.os.AsyncTask.Status.FINISHED;
            });
        }
    }

    void stop() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        server.stop();
    }

    /** Dials number from the launcher, as the contact screen does. */
    CallActivity dial(String number) throws InterruptedException {
        return dial(number, false);
    }

    CallActivity dial(String number, boolean video) throws InterruptedException {
        start();
        MainActivity.startCall(main, number, video);
        // startCall only records the intent; popping it from the application and building the
        // activity is what opens the call screen.
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Answers call on this phone (the callee): its push rings, and the user accepts on the ringing screen. */
    CallActivity answer(CallTable.Call call) throws Exception {
        start();
        RingingActivity ringing = Robolectric.buildActivity(RingingActivity.class,
                IncomingCallPushTest.push(server, call, "2", "10")).setup().get();
        ringing.findViewById(R.id.buttonAccept).performClick();
        // Accepting on the ringing screen starts the call screen from that activity, so its next
        // started intent is read there.
        return open(shadowOf(ringing).getNextStartedActivity());
    }

    private CallActivity open(Intent intent) {
        screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        return screen;
    }

    /** True when a MediaPlayer was given uri to play. */
    boolean played(String uri) {
        // Compares sources built from parsed URIs, so a resource URI and a file path both match
        // what the provider recorded.
        return mediaPlayed.contains(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(uri)));
    }

    String shown(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** Runs the UI thread's tasks one by one until condition holds, noting each instruction shown. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall time, since the looper's clock does not move while the loop
        // waits.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what + "; instructions " + instructions);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // While the looper is idle, the sleep lets background call threads advance.
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String instruction = shown(R.id.textViewCalling);
                // Only changes are recorded, so instructions lists distinct consecutive texts for
                // the failure message.
                if (instructions.isEmpty() || !instructions.get(instructions.size() - 1).equals(instruction)) {
                    instructions.add(instruction);
                }
            }
        }
    }

    /** Waits until the call's task has finished and its screen closed. */
    void waitForEnd() throws InterruptedException {
        // Both conditions are needed: the task can finish before the screen starts finishing.
        waitFor("the call to end", () -> screen.getCallTask().getStatus() == android.os.AsyncTask.Status.FINISHED
                && screen.isFinishing());
        // Drains the tasks the end posted, so that toasts and started activities are in place for
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the far end's voice has been played. */
    void waitForVoice() throws InterruptedException {
        // The threshold is well below the tone's 8000 amplitude; since loudestPlayed is a maximum,
        // this returns at once once any voice has been heard.
        waitFor("voice", () -> loudestPlayed > 1000);
    }

    /** A phone's leg of call, played by the test: it registers with the relay with its init packet. */
    static DatagramSocket leg(ServerReplacement server, CallTable.Call call, int role) throws Exception {
        // An ephemeral loopback port, with a 5 s timeout so that receive throws instead of
        // hanging.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(5000);
        // The two-byte init packet is the call index followed by the role; it registers this
        // socket as that leg with the relay.
        socket.send(new DatagramPacket(new byte[]{(byte) call.callIndex, (byte) role}, 2,
                InetAddress.getLoopbackAddress(), server.voip.getUdpPort()));
        return socket;
    }

    /** Sends a 229-byte meta datagram starting with code (and then more) on a test leg. */
    static void sendMeta(DatagramSocket socket, ServerReplacement server, byte... meta) throws Exception {
        // copyOf pads with zeros up to 229 bytes and would cut off anything longer.
        byte[] data = java.util.Arrays.copyOf(meta, 229);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), server.voip.getUdpPort()));
    }

    /** Reads datagrams arriving on a test leg until one is wanted. */
    static byte[] receive(DatagramSocket socket, java.util.function.Predicate<byte[]> wanted) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        byte[] buffer = new byte[2048];
        // The 10 s deadline is checked only between packets; a silent leg instead fails after 5 s
        // with the socket's timeout exception.
        while (System.currentTimeMillis() < deadline) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Copying to the received length gives the filter the true size, which metas and the
            // 4-byte datagrams are told apart by.
            byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
            if (wanted.test(data)) {
                return data;
            }
        }
        throw new AssertionError("No wanted datagram");
    }

    static boolean isMeta(byte[] data, int code) {
        // Masking the byte to 0–255 lets codes above 127 match.
        return data.length == 229 && (data[0] & 0xFF) == code;
    }
}
