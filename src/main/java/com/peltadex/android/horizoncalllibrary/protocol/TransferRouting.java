/*
 * An immutable value holding where a transferred call runs. Its constructor is package-private, so
 * only code in this package, such as RoutingFactory, builds one; everything else reads it through
 * the getters.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.CallRole;

/**
 * Where a call handed over to this phone runs, as a transfer push gives it.
 */
public class TransferRouting {

    private final String serverName;
    /**
     * Ports are kept as signed shorts, so a port above 32767 reads back negative; for example
     * 50000 comes back as -15536, and value & 0xFFFF recovers it.
     */
    private final short tcpPort;
    private final short udpPort;
    /**
     * A signed byte as received, so an index above 127 reads back negative.
     */
    private final byte callIndex;
    private final long conversationId;
    /**
     * Holds the push's caller id, whichever role this phone takes.
     */
    private final long remoteNumber;
    private final CallRole callRole;
    private final byte quality;

    TransferRouting(String serverName, short tcpPort, short udpPort, byte callIndex, long conversationId,
                    long remoteNumber, CallRole callRole, byte quality) {
        this.serverName = serverName;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        this.callIndex = callIndex;
        this.conversationId = conversationId;
        this.remoteNumber = remoteNumber;
        this.callRole = callRole;
        this.quality = quality;
    }

    /** The quality level the call runs at. */
    public byte getQuality() {
        return quality;
    }

    /** The VoIP server's name without its domain. */
    public String getServerName() {
        return serverName;
    }

    public short getTcpPort() {
        return tcpPort;
    }

    public short getUdpPort() {
        return udpPort;
    }

    public byte getCallIndex() {
        return callIndex;
    }

    public long getConversationId() {
        return conversationId;
    }

    /** The party on the other end of the handed-over call. */
    public long getRemoteNumber() {
        return remoteNumber;
    }

    /** The part this phone takes in the call. */
    public CallRole getCallRole() {
        return callRole;
    }
}
