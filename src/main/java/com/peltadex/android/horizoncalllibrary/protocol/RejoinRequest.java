/*
 * Sends one REJOIN request through CallSignaling with the conversation, sequence number, handshake
 * key and this phone's role. When the server agrees, it stores the relay it names in the shared
 * CallContext.call, so later UDP traffic goes there.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.network.CallSignaling;

import java.io.IOException;

/**
 * Asks the VoIP server to let this phone take up its leg of a call again from a new address.
 */
public class RejoinRequest {

    /**
     * Sent as its ordinal, so reordering CallRole's constants changes what the server receives.
     */
    private final CallRole role;

    public RejoinRequest(CallRole role) {
        this.role = role;
    }

    /** True when the server agreed; CallContext.call then holds the relay to use. */
    public boolean send(long conversationId, int sequenceNumber, String handshakeKey) {
        try {
            String[] answer = CallSignaling.request("REJOIN " + conversationId + " " + sequenceNumber + " "
                    + handshakeKey + " " + role.ordinal());
            // The answer's second and third words are host and port; a short answer or a
            // non-numeric port throws here and counts as a refusal.
            CallContext.call.setUdpHost(answer[1]);
            CallContext.call.setUdpPort(Integer.parseInt(answer[2]));
            return true;
        } catch (IOException | RuntimeException e) {
            Session.logException("RejoinRequest", "Rejoin refused", e);
            return false;
        }
    }
}
