/*
 * Each object makes one query. Construct it from the push's fields, call send() to connect over
 * TCP and write the ROUTE line, then call receive() to read and check the reply. receive() closes
 * the socket and tells Session.callHandler the call was offered. The getters parse words of the
 * stored reply, so they only work after receive() has succeeded.
 */
package com.peltadex.android.horizoncalllibrary.routing;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks the routing server named in an incoming-call push where that call runs. The query is one
 * line, "ROUTE conversationId numberDialled"; the reply is one line,
 * "OK callerNumber serverAddress tcpPort udpPort serverName callIndex".
 */
public class ServerRouting {

    private final String host;
    private final short port;
    private final long conversationId;
    private final long numberDialled;
    private Socket socket;
    /**
     * Null until receive() accepts a reply; each getter parses its word on every call, so a
     * non-numeric port or index throws NumberFormatException at that point.
     */
    private String[] reply;

    /** The instruction is the push's; the routing server does not need it. */
    public ServerRouting(byte instruction, String fqdn, long conversationId, long numberDialled, short tcpPort) {
        this.host = fqdn;
        this.port = tcpPort;
        this.conversationId = conversationId;
        this.numberDialled = numberDialled;
    }

    public void send() throws IOException {
        socket = new Socket();
        // Connecting and each read give up after 10 s, so a silent server ends in a timeout
        // exception rather than a blocked thread.
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(10000);
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        out.write("ROUTE " + conversationId + " " + numberDialled + "\n");
        out.flush();
    }

    /** Reads the reply to send(); throws when the server refused the query or the reply is not whole. */
    public void receive() throws IOException {
        // The socket closes whether or not the reply is accepted; the offered notification below
        // runs only after a reply passed the check.
        try (Socket s = socket) {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A stream closed before any line gives null, which is treated as an empty reply and
            // so refused.
            String[] words = line == null ? new String[0] : line.split(" ");
            if (words.length != 7 || !words[0].equals("OK")) {
                throw new IOException("Routing refused conversation " + conversationId + ": " + line);
            }
            reply = words;
        }
        Session.callHandler.offered(conversationId);
    }

    public long getCallerNumber() {
        return Long.parseLong(reply[1]);
    }

    public InetAddress getServerAddress() throws IOException {
        return InetAddress.getByName(reply[2]);
    }

    public int getTcpPort() {
        return Integer.parseInt(reply[3]);
    }

    public int getUdpPort() {
        return Integer.parseInt(reply[4]);
    }

    public String getServerName() {
        return reply[5];
    }

    public int getCallIndex() {
        return Integer.parseInt(reply[6]);
    }
}
