package stubserver;

import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The VoIP server's side of the server replacement: call signalling over TCP (reserve with its
 * ringing, hang-up, rejoin, charge) and the UDP relay on the same port number.
 * The relay joins a call's two legs, each registered by its init packet {call index, role};
 * with one leg it plays the far end: it sends the audio back, and sends CONTROL figures to
 * each leg from what it counted.
 */
public class VoipSide extends LineServer {

    /** A user's account with the VoIP server. */
    public static class Account {
        public volatile float balance;
        public volatile boolean inboundCharged;
        public volatile int startUnitSeconds = 60;
        public volatile int unitSeconds = 60;
        /** Per-minute rates by quality level: held for outbound calls, active for inbound ones. */
        public final float[] heldRates = new float[3];
        public final float[] activeRates = new float[3];

        String line() {
            return "1 " + balance + " " + (inboundCharged ? 1 : 0) + " " + startUnitSeconds + " " + unitSeconds
                    + " " + heldRates[0] + " " + heldRates[1] + " " + heldRates[2]
                    + " " + activeRates[0] + " " + activeRates[1] + " " + activeRates[2];
        }
    }

    private static final String NO_ACCOUNT = "0 0 0 60 60 0 0 0 0 0 0";

    /** Phone lines this server reaches: reserved at once, they answer (or are busy) answerMs after the caller joins. */
    public final Set<String> lines = ConcurrentHashMap.newKeySet();
    /** Accounts by user extension; a user without one pays nothing. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public volatile long answerMs = 1000;
    /** How long an app user's phone rings before reserving fails with NoAnswer. */
    public volatile long noAnswerMs = 60000;
    /** Datagrams sent to a leg between two CONTROL packets to it. */
    public volatile int controlEvery = 50;
    /** As on a bad network, every loseEvery-th audio datagram to a leg is lost (0: none). */
    public volatile int loseEvery;

    private final ServerReplacement server;
    private final DatagramSocket udp;
    private final Map<Long, Relay> relays = new ConcurrentHashMap<>();
    private final Map<SocketAddress, Leg> legs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "VoipSide timer");
        thread.setDaemon(true);
        return thread;
    });

    private static class Relay {
        final CallTable.Call call;
        final boolean line;
        final Leg[] legs = new Leg[2];
        volatile boolean farEndAnswered;
        volatile boolean ended;
        volatile boolean answerScheduled;
        volatile int quality;

        Relay(CallTable.Call call, boolean line) {
            this.call = call;
            this.line = line;
            farEndAnswered = !line;
        }
    }

    private static class Leg {
        final Relay relay;
        final int role;
        volatile SocketAddress address;
        int sent;
        int sentBytes;
        int receivedBytes;

        Leg(Relay relay, int role) {
            this.relay = relay;
            this.role = role;
        }
    }

    VoipSide(int port, ServerReplacement server) throws IOException {
        super(port);
        this.server = server;
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort()));
        } catch (SocketException e) {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }
        udp = socket;
        Thread relay = new Thread(this::relayLoop, "VoipSide relay");
        relay.setDaemon(true);
        relay.start();
    }

    /** The relay's UDP port (the TCP port's number when it was free). */
    public int getUdpPort() {
        return udp.getLocalPort();
    }

    @Override
    void close() throws IOException {
        super.close();
        udp.close();
        timer.shutdownNow();
    }

    @Override
    void serve(BufferedReader in, Writer out) throws IOException {
        String line = in.readLine();
        if (line == null) {
            return;
        }
        String[] words = line.split(" ", -1);
        if (words[0].equals("RESERVE")) {
            reserve(words, in, out);
        } else {
            out.write(answer(words) + "\n");
            out.flush();
        }
    }

    /**
     * REJOIN conversationId sequence key role: accepted while the call lasts and the key is its own.
     * ACCOUNT user: the user's account line. CHARGE user amount: takes a finished call's charge from
     * the user's account.
     */
    @Override
    String answer(String[] words) {
        switch (words[0]) {
            case "RING":
            case "RING_TRANSFER":
            case "DECLINE":
                return ringing(words[0], Integer.parseInt(words[1]));
            case "REJOIN": {
                Relay relay = relays.get(Long.parseLong(words[1]));
                if (relay == null || relay.ended || !relay.call.handshakeKey.equals(words[3])) {
                    return "ERR Refused";
                }
                return "OK " + udpHost() + " " + getUdpPort();
            }
            case "ACCOUNT":
                return "OK " + accountLine(words[1]);
            case "CHARGE": {
                Account account = accounts.get(words[1]);
                if (account != null) {
                    account.balance -= Float.parseFloat(words[2]);
                }
                return "OK";
            }
            default:
                return "ERR unknown request " + words[0];
        }
    }

    /**
     * A phone rings for a call (RING: a new call; RING_TRANSFER: one handed over to it) or declines
     * it. Ringing needs a call that no phone rings for and that was not declined.
     */
    private String ringing(String command, int callIndex) {
        CallTable.Call call = server.calls.byIndex(callIndex);
        if (call == null) {
            return "ERR no call " + callIndex;
        }
        synchronized (call) {
            if (command.equals("DECLINE")) {
                call.state = "DECLINED";
                return "OK";
            }
            boolean free = command.equals("RING") ? call.state.equals("RESERVED")
                    : !call.state.equals("RINGING") && !call.state.equals("DECLINED");
            if (!free) {
                return "BUSY";
            }
            call.state = "RINGING";
            return "OK " + call.handshakeKey;
        }
    }

    /**
     * RESERVE caller number secure sponsor standardPrompt skipPrompt. A line is reserved at once and
     * answers later over UDP; an app user's call waits until the callee's leg joins (answered), its
     * state turns DECLINED, the caller sends HANGUP, or noAnswerMs pass. This replacement plays no
     * prompts, and it takes no notice of the secure flag or the sponsor.
     */
    private void reserve(String[] words, BufferedReader in, Writer out) throws IOException {
        String caller = words[1];
        // users and lines as the messaging side names them: digits, no leading zeros
        String number = words[2].replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        boolean line = lines.contains(number);
        if (!line && !server.messaging.registered.contains(number)) {
            reply(out, "ERR NotFound");
            return;
        }
        if (!line && inCall(number)) {
            reply(out, "ERR Busy");
            return;
        }
        CallTable.Call call = server.calls.add(caller, number);
        Relay relay = new Relay(call, line);
        relays.put(call.conversationId, relay);
        reply(out, "RINGING");
        long deadline = System.currentTimeMillis() + noAnswerMs;
        while (!line && relay.legs[1] == null) {
            String outcome = null;
            if ("DECLINED".equals(call.state)) {
                outcome = "ERR Declined";
            } else if (System.currentTimeMillis() > deadline) {
                outcome = "ERR NoAnswer";
            } else if (in.ready()) {
                in.readLine();
                call.state = "CANCELLED";
            }
            if (outcome != null || "CANCELLED".equals(call.state)) {
                end(relay);
                if (outcome != null) {
                    reply(out, outcome);
                }
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        reply(out, "RESERVED " + udpHost() + " " + getUdpPort() + " " + call.callIndex + " " + call.conversationId
                + " 1 " + call.handshakeKey + " " + (line ? "0 1 " : "1 0 ") + accountLine(caller));
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    private String udpHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private String accountLine(String user) {
        Account account = accounts.get(user);
        return account == null ? NO_ACCOUNT : account.line();
    }

    private boolean inCall(String number) {
        for (Relay relay : relays.values()) {
            if (!relay.ended && relay.farEndAnswered
                    && (number.equals(relay.call.callerNumber) || number.equals(relay.call.calleeNumber))) {
                return true;
            }
        }
        return false;
    }

    private void relayLoop() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (data.length == 2) {
                join(data[0], data[1], packet.getSocketAddress());
            } else {
                relay(data, packet.getSocketAddress());
            }
        }
    }

    /** An init packet: the leg of role (0 caller, 1 callee) in call callIndex is at address. */
    private void join(int callIndex, int role, SocketAddress address) {
        CallTable.Call call = server.calls.byIndex(callIndex);
        if (call == null || role < 0 || role > 1) {
            return;
        }
        Relay relay = relays.computeIfAbsent(call.conversationId, id -> new Relay(call, lines.contains(call.calleeNumber)));
        if (relay.ended) {
            return;
        }
        Leg leg = relay.legs[role];
        if (leg == null) {
            leg = new Leg(relay, role);
            relay.legs[role] = leg;
        } else {
            legs.remove(leg.address);
        }
        leg.address = address;
        legs.put(address, leg);
        if (role == 1 && !relay.line) {
            call.state = "ANSWERED";
        }
        if (relay.line && role == 0 && !relay.answerScheduled) {
            relay.answerScheduled = true;
            Leg caller = leg;
            timer.schedule(() -> lineAnswers(relay, caller), answerMs, TimeUnit.MILLISECONDS);
        }
    }

    /** The line picks up, or is busy when another call holds it. */
    private void lineAnswers(Relay relay, Leg caller) {
        if (relay.ended) {
            return;
        }
        if (inCall(relay.call.calleeNumber)) {
            sendMeta(caller, MetaCodes.BUSY);
            end(relay);
        } else {
            relay.farEndAnswered = true;
            relay.call.state = "ANSWERED";
            sendMeta(caller, MetaCodes.START_COUNTING);
        }
    }

    private void relay(byte[] data, SocketAddress from) {
        Leg leg = legs.get(from);
        if (leg == null) {
            return;
        }
        Relay relay = leg.relay;
        leg.receivedBytes += data.length;
        Leg other = relay.legs[1 - leg.role];
        if (data.length == MetaCodes.META_LENGTH) {
            int code = data[0] & 0xFF;
            if (code <= MetaCodes.LAST_QUALITY) {
                relay.quality = code;
            }
            if (other != null) {
                send(other, data);
            } else if (code == MetaCodes.VIDEO_INIT && relay.farEndAnswered) {
                send(leg, data);
            }
            if (code == MetaCodes.REMOTE_END || code == MetaCodes.CONFERENCE) {
                end(relay);
            }
        } else if (other != null) {
            send(other, data);
        } else if (relay.farEndAnswered) {
            send(leg, data);
        }
    }

    private void end(Relay relay) {
        relay.ended = true;
        relay.call.state = "ENDED";
        for (Leg leg : relay.legs) {
            if (leg != null) {
                legs.remove(leg.address);
            }
        }
    }

    private void sendMeta(Leg leg, int code) {
        byte[] meta = new byte[MetaCodes.META_LENGTH];
        meta[0] = (byte) code;
        send(leg, meta);
    }

    /** Sends to a leg and, after each controlEvery datagrams, a CONTROL with the leg's figures. */
    private synchronized void send(Leg leg, byte[] data) {
        if (loseEvery == 0 || (leg.sent + 1) % loseEvery != 0 || data.length == MetaCodes.META_LENGTH) {
            transmit(leg, data);
        }
        leg.sent++;
        leg.sentBytes += data.length;
        if (leg.sent % controlEvery == 0) {
            ByteBuffer control = ByteBuffer.allocate(MetaCodes.META_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
            control.put((byte) MetaCodes.CONTROL).putInt(controlEvery).putInt(leg.sent)
                    .put((byte) leg.relay.quality).putInt(leg.sentBytes).putInt(leg.receivedBytes);
            transmit(leg, control.array());
        }
    }

    private void transmit(Leg leg, byte[] data) {
        try {
            udp.send(new DatagramPacket(data, data.length, leg.address));
        } catch (IOException e) {
            // the leg's phone has gone; the call's drop timeout deals with it
        }
    }
}
