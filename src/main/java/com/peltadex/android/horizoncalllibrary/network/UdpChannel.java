/*
 * Wraps a non-blocking DatagramChannel bound to an ephemeral local port and aimed at the relay
 * address, turning I/O failures into UncheckedIOException. Sends and receives update packet
 * counters. receive() also bumps receivedSinceLastCheck, which the caller reads and resets through
 * setReceivedCount. receiveAndDiscard() counts only in packetsIn.
 */
package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

/**
 * The call's datagram link to the VoIP server's relay. Receiving never waits: it returns null when
 * nothing is queued. Each received packet has a buffer of its own, exactly its length.
 */
public class UdpChannel {

    private static final int MAX_DATAGRAM = 1500;

    private final DatagramChannel channel;
    private final InetSocketAddress server;
    private volatile int receivedSinceLastCheck;
    private volatile int packetsIn;
    private volatile int packetsOut;

    /** Opens a channel to host:port that buffers about queueLength datagrams. */
    public UdpChannel(String host, int port, int queueLength) {
        try {
            server = new InetSocketAddress(host, port);
            channel = DatagramChannel.open();
            // Requests queueLength * 1500 * 4 bytes, e.g. 50 datagrams give 300000 bytes; the
            // system may grant a different size.
            channel.setOption(StandardSocketOptions.SO_RCVBUF, queueLength * MAX_DATAGRAM * 4);
            channel.configureBlocking(false);
            // null binds to an ephemeral port on any local address.
            channel.bind(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends the first len bytes of buf; the flag is always false in CallTask and has no use here. */
    public void send(byte[] buf, int len, boolean flag) {
        try {
            // Only bytes 0 to len-1 of buf go out; a len larger than buf throws
            // IndexOutOfBoundsException.
            channel.send(ByteBuffer.wrap(buf, 0, len), server);
            packetsOut++;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends a meta datagram: 229 bytes with code first. */
    public void sendCommand(int code) {
        // Every byte after the code stays zero.
        byte[] meta = new byte[MetaCodes.META_LENGTH];
        meta[0] = (byte) code;
        send(meta, meta.length, false);
    }

    public DatagramPacket receive(int max) {
        DatagramPacket packet = read(max);
        if (packet != null) {
            receivedSinceLastCheck++;
        }
        return packet;
    }

    /** Takes a waiting datagram and drops it, as if it had been lost: it is not counted as received. */
    public DatagramPacket receiveAndDiscard(int max) {
        return read(max);
    }

    private DatagramPacket read(int max) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(max);
            // null means no datagram is waiting, since the channel does not block; a datagram
            // longer than max is cut to max bytes and the rest is dropped.
            if (channel.receive(buffer) == null) {
                return null;
            }
            packetsIn++;
            // position is the received length, so the copy holds exactly the datagram, e.g. 160
            // bytes out of a 1500-byte buffer.
            byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
            return new DatagramPacket(data, data.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getReceivedSinceLastCheck() {
        return receivedSinceLastCheck;
    }

    public void setReceivedCount(int count) {
        receivedSinceLastCheck = count;
    }

    public int getPacketsIn() {
        return packetsIn;
    }

    public int getPacketsOut() {
        return packetsOut;
    }

    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
