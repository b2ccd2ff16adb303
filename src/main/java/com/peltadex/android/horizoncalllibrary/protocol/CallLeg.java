/*
 * Immutable copy of the conversation id, sequence number and handshake key that reserved() took
 * from CallContext.call. Because it is a copy, later changes to that shared Call do not alter it.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * This phone's leg of a call on the VoIP server: what a rejoin must present.
 */
public class CallLeg {

    private final long conversationId;
    private final int sequenceNumber;
    private final String handshakeKey;

    public CallLeg(long conversationId, int sequenceNumber, String handshakeKey) {
        this.conversationId = conversationId;
        this.sequenceNumber = sequenceNumber;
        this.handshakeKey = handshakeKey;
    }

    public long getConversationId() {
        return conversationId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getHandshakeKey() {
        return handshakeKey;
    }
}
