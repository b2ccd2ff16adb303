/*
 * Sends RING, RING_TRANSFER or DECLINE lines to a VoIP server and maps the one-line answer to a
 * CallResult. Each ring first clears the remembered server and returns Busy without any request
 * when the phone is already in a call. Otherwise it records host, port and call index before
 * sending, so that decline() reaches the server that rang last. A successful ring stores the
 * conversation id, and any key in the reply, in CallContext.
 */
package com.peltadex.android.horizoncalllibrary.voip;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.network.CallSignaling;
import com.peltadex.android.horizoncalllibrary.protocol.TransferRouting;

import java.io.IOException;

/**
 * Tells the VoIP server about the call that a push offered: that this phone rings for it, or that
 * the user declined it. Each request is one line over TCP and the server answers with one line.
 */
public class CallRinger {

    private static final String logTag = CallRinger.class.getName();

    /**
     * Volatile so that a decline on another thread sees the values the last ring wrote.
     */
    private volatile long offeredConversationId;
    private volatile String host;
    private volatile int port;
    private volatile int callIndex;

    /** Keeps the conversation of the call that routing has just described, for ring(). */
    public void offered(long conversationId) {
        offeredConversationId = conversationId;
    }

    /** Rings for the call held in CallState, at its server's signalling port. */
    public CallResult ring() {
        // Cleared first, so decline() after a Busy result here returns Error instead of reaching
        // an older server.
        host = null;
        if (isBusy()) {
            // CallState may still describe the call in progress: leave the server alone.
            return CallResult.Busy;
        }
        CallResult result = request("RING", CallState.getServerAddress(), CallState.getPort(), CallState.callIndex);
        if (result == CallResult.OK) {
            // Set only on OK; a Busy or Error ring leaves the call's conversation id unchanged.
            CallContext.call.conversationId = offeredConversationId;
        }
        return result;
    }

    /** Rings for a call handed over to this phone, at the server and port the transfer names. */
    public CallResult ringTransfer(TransferRouting routing) {
        host = null;
        if (isBusy()) {
            return CallResult.Busy;
        }
        // The server address still comes from CallState; only the port and the call index come
        // from the transfer.
        CallResult result = request("RING_TRANSFER", CallState.getServerAddress(), routing.getTcpPort(), routing.getCallIndex());
        if (result == CallResult.OK) {
            CallContext.call.conversationId = routing.getConversationId();
            CallState.transferQuality = routing.getQuality();
        }
        return result;
    }

    /**
     * Tells the server that rang last that the user declined the call; Error when the last ring
     * reached no server. Network I/O, so off the UI thread.
     */
    public CallResult decline() {
        String host = this.host;
        // The field is read once into a local, so a ring that clears it concurrently cannot null
        // it between the check and the request.
        return host == null ? CallResult.Error : request("DECLINE", host, port, callIndex);
    }

    private static boolean isBusy() {
        TelephonyManager mgr = (TelephonyManager) Session.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Busy when the app already has a call or a ringing call, or when the phone's telephony
        // state is not idle, as during a cellular call.
        return Session.isInCall() || Session.isRinging() || mgr.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /** Sends "command callIndex"; the answer "OK" (with a ringing call's key) is OK, "BUSY" is Busy, anything else Error. */
    private CallResult request(String command, String host, int port, int callIndex) {
        // Stored before the exchange, so even a ring that fails with an exception leaves decline
        // aimed at this server.
        this.host = host;
        this.port = port;
        this.callIndex = callIndex;
        try {
            String reply = CallSignaling.exchange(host, port, command + " " + callIndex);
            Session.logDebug(logTag, command + " " + callIndex + ": " + reply);
            // String.valueOf turns a null reply into "null", which maps to Error. "OK k1" gives OK
            // and stores key k1, and "BUSY" gives Busy.
            String[] words = String.valueOf(reply).split(" ");
            if (words[0].equals("OK") && words.length > 1) {
                // a call that rings: the key to rejoin it with
                CallContext.call.handshakeKey = words[1];
            }
            return words[0].equals("OK") ? CallResult.OK : words[0].equals("BUSY") ? CallResult.Busy : CallResult.Error;
        } catch (IOException | RuntimeException e) {
            Session.logError(logTag, command + " failed", e);
            return CallResult.Error;
        }
    }
}
