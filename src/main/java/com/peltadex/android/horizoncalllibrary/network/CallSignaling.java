/*
 * Talks to the VoIP server in plain text lines over TCP. reserve() keeps one connection open and
 * publishes it in activeConnection, so hangup() or release() on another thread can close it. It
 * reads RINGING lines into the ring queue and parses the RESERVED line into CallContext.call,
 * CallDetails, CallContext.account, the Session rates and currentCall. request() and exchange()
 * open a fresh connection per line with a 10-second timeout and close it after the first answer
 * line. readAccount serves both paths, reading the same eleven account words at different offsets.
 */
package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.model.Account;
import com.peltadex.android.horizoncalllibrary.protocol.CallInfo;
import com.peltadex.android.horizoncalllibrary.protocol.CallLeg;
import com.peltadex.android.horizoncalllibrary.protocol.ReserveResult;
import com.peltadex.android.horizoncalllibrary.support.CallDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

/**
 * Call signalling with the VoIP server over TCP, one line per message, at the host and port in
 * settings. Reserving keeps its connection open through the ringing: the server writes RINGING,
 * then RESERVED with the call's routing and the caller's account, or ERR and a ReserveResult name.
 */
public class CallSignaling {

    /** Put on the ringing queue when the far end rings; -1 ends the ringing. */
    public static final int RING = 1;
    public static final int RING_STOP = -1;

    /** The reservation being made; hangup aborts it. */
    public static volatile Connection activeConnection;
    private static volatile CallInfo currentCall;

    /** An open connection to the VoIP server. */
    public static class Connection {
        private final Socket socket;
        /**
         * Set before the HANGUP thread starts, so reserve() can tell a socket closed by hangup
         * from a failure.
         */
        private volatile boolean hungUp;

        Connection(String host, int port) throws IOException {
            socket = new Socket(host, port);
            // After 120 seconds without a line, readLine throws SocketTimeoutException, which
            // reserve() reports as Error unless hangup was called.
            socket.setSoTimeout(120000);
        }

        void write(String line) throws IOException {
            // A new writer for each line, flushed at once, so every line leaves immediately.
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line + "\n");
            out.flush();
        }

        BufferedReader reader() throws IOException {
            // Take this once per connection: a second BufferedReader would not see bytes the first
            // had already buffered.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Tells the server the caller hung up, and closes; off the calling (UI) thread. */
        public void hangup() {
            hungUp = true;
            new Thread(() -> {
                try {
                    write("HANGUP");
                } catch (IOException e) {
                    // closing anyway
                }
                close();
            }).start();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Reserves a call to number and waits through its ringing. On success CallContext.call holds
     * the relay's address and the call's ids, CallDetails.initPacketId the call's index, and the
     * account and rates are updated. On failure RING_STOP goes on ringQueue.
     */
    public static ReserveResult reserve(String number, boolean skipPrompt, BlockingQueue ringQueue, boolean secure,
                                        String sponsorId, boolean standardPrompt) {
        // Stays Error unless a branch below sets it, which includes a RuntimeException or an
        // interruption stopping the exchange.
        ReserveResult result = ReserveResult.Error;
        Connection connection = null;
        try {
            connection = new Connection(AppSettings.getString(SettingKey.VoipServerHost),
                    AppSettings.getInt(SettingKey.VoipServerPort));
            // Published before the first write so that a hangup during the ringing can reach this
            // socket.
            activeConnection = connection;
            // Words in order: RESERVE, user extension, number, secure flag, sponsor id or "-" when
            // empty, standard-prompt flag, skip-prompt flag.
            connection.write("RESERVE " + Account.getCurrentId() + " " + number + " " + flag(secure) + " "
                    + (sponsorId.isEmpty() ? "-" : sponsorId) + " " + flag(standardPrompt) + " " + flag(skipPrompt));
            BufferedReader in = connection.reader();
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.split(" ");
                if (words[0].equals("RINGING")) {
                    // put can block on a bounded queue; an interruption there ends the reservation
                    // as Error.
                    ringQueue.put(RING);
                } else if (words[0].equals("RESERVED")) {
                    reserved(number, words);
                    result = ReserveResult.Reserved;
                    break;
                } else {
                    // Any other first word, such as ERR, ends the wait; the name is the second
                    // word, or "" when the line has only one word.
                    result = ReserveResult.fromName(words.length > 1 ? words[1] : "");
                    break;
                }
            }
            // The server closed the stream without answering: the result is Cancelled if the
            // caller had hung up, otherwise it stays Error.
            if (line == null && connection.hungUp) {
                result = ReserveResult.Cancelled;
            }
        } catch (IOException e) {
            // hangup's close makes the blocked readLine throw, so on a hung-up connection the
            // exception becomes Cancelled.
            result = connection != null && connection.hungUp ? ReserveResult.Cancelled : ReserveResult.Error;
            Session.logException("CallSignaling", "Reserve failed", e);
        } catch (RuntimeException | InterruptedException e) {
            Session.logException("CallSignaling", "Reserve failed", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
            // Cleared on every path so that release() and hangup never act on a finished
            // reservation.
            activeConnection = null;
        }
        if (result != ReserveResult.Reserved) {
            // offer rather than put, so a full queue cannot block here; the ringing is ended this
            // way only on failure.
            ringQueue.offer(RING_STOP);
        }
        return result;
    }

    /**
     * w holds the RESERVED line: 1 host, 2 port, 3 packet index, 4 conversation id, 5 sequence
     * number, 6 handshake key, 7 active flag, 8 kind, then the account words from 9, twenty words
     * in all.
     */
    private static void reserved(String number, String[] w) {
        CallContext.Call call = CallContext.call;
        call.setUdpHost(w[1]);
        call.setUdpPort(Integer.parseInt(w[2]));
        // Narrowed to a byte, so 200 becomes -56; larger values keep only their low eight bits.
        CallDetails.initPacketId = (byte) Integer.parseInt(w[3]);
        call.conversationId = Long.parseLong(w[4]);
        call.sequenceNumber = Integer.parseInt(w[5]);
        call.handshakeKey = w[6];
        byte kind = Byte.parseByte(w[8]);
        call.setConversationNumber(number);
        // Data use is shown only when the kind equals KIND_APP.
        call.showDataUsage = kind == CallInfo.KIND_APP;
        readAccount(w, 9);
        // Built last, so getCurrentCall() keeps returning the previous call until the whole line
        // has parsed.
        currentCall = new CallInfo(w[7].equals("1"), kind,
                new CallLeg(call.conversationId, call.sequenceNumber, call.handshakeKey));
    }

    /** Reads the account line from words[i] into CallContext.account and the rates. */
    private static void readAccount(String[] w, int i) {
        // Words i to i+4 are the charges flag, balance, inbound-charged flag, start unit interval
        // and unit interval; i+5 to i+7 are the held rates and i+8 to i+10 the active rates, 0 to
        // 2 each.
        CallContext.account.update(w[i].equals("1"), Float.parseFloat(w[i + 1]), w[i + 2].equals("1"),
                Integer.parseInt(w[i + 3]), Integer.parseInt(w[i + 4]));
        Session.heldRate0 = Float.parseFloat(w[i + 5]);
        Session.heldRate1 = Float.parseFloat(w[i + 6]);
        Session.heldRate2 = Float.parseFloat(w[i + 7]);
        Session.activeRate0 = Float.parseFloat(w[i + 8]);
        Session.activeRate1 = Float.parseFloat(w[i + 9]);
        Session.activeRate2 = Float.parseFloat(w[i + 10]);
    }

    /** Asks the VoIP server for this user's account line, as a reservation carries it. */
    public static void requestAccount() throws IOException {
        // The reply's word 0 is OK, so the account words start at 1 and the reply needs twelve
        // words.
        readAccount(request("ACCOUNT " + Account.getCurrentId()), 1);
    }

    /** Sends one request line to the VoIP server in settings and returns the answer's words; throws unless OK. */
    public static String[] request(String line) throws IOException {
        return request(AppSettings.getString(SettingKey.VoipServerHost), AppSettings.getInt(SettingKey.VoipServerPort),
                line);
    }

    /** Sends one request line to the VoIP server at host:port; throws unless the answer is OK. */
    public static String[] request(String host, int port, String line) throws IOException {
        String reply = exchange(host, port, line);
        // A closed connection (null) and any reply not starting with OK both throw, naming the
        // request's first word.
        if (reply == null || !reply.startsWith("OK")) {
            throw new IOException("VoIP server refused " + line.split(" ")[0] + ": " + reply);
        }
        return reply.split(" ");
    }

    /** Sends one request line to the server at host:port and returns its one answer line, or null. */
    public static String exchange(String host, int port, String line) throws IOException {
        Connection connection = new Connection(host, port);
        try {
            // Overrides the constructor's 120-second timeout, so an unanswered request fails after
            // 10 seconds.
            connection.socket.setSoTimeout(10000);
            connection.write(line);
            return connection.reader().readLine();
        } finally {
            connection.close();
        }
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    public static CallInfo getCurrentCall() {
        return currentCall;
    }

    /** Ends what is left of the signalling when a call finishes. */
    public static void release() {
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // close.
        Connection connection = activeConnection;
        if (connection != null) {
            connection.close();
        }
        activeConnection = null;
    }
}
