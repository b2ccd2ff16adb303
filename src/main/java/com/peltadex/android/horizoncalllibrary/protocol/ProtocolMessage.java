/*
 * Carries a message's header ids from the push together with its decoded payload bytes.
 * setPayload() must run before the payload accessors, which find the header lines by scanning for
 * '\n' from the start on every call. encodePayload() builds the same layout for sending.
 * toString() prints every header field plus route, description and payload length, but not the
 * payload bytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.routing.RouteInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A message of the messaging protocol: its header, as a push carries it, and its payload.
 * <p>
 * The payload (push key 42) is Base64 of four header lines, each ended by '\n' (message type,
 * group number or "", timestamp, file name or ""), followed by the content: UTF-8 text, or the
 * bytes of a file. MessageSender writes it, the messaging server relays it, processMessage reads it.
 */
public class ProtocolMessage {

    private final long recipientUserExt;
    private final long senderUserExt;
    private final long headerId;
    private final long messageId;
    private final long cdrToken;
    private final int senderNodeId;
    private final int recipientNodeId;
    private final String subject;
    /**
     * Empty until setPayload() runs, so on a message without a payload the field accessors throw.
     */
    private byte[] payload = new byte[0];
    private int payloadLength;
    private RouteInfo route;
    private String description;

    public ProtocolMessage(long recipientUserExt, long senderUserExt, long headerId, long messageId, long cdrToken,
                           int senderNodeId, int recipientNodeId, String subject) {
        this.recipientUserExt = recipientUserExt;
        this.senderUserExt = senderUserExt;
        this.headerId = headerId;
        this.messageId = messageId;
        this.cdrToken = cdrToken;
        this.senderNodeId = senderNodeId;
        this.recipientNodeId = recipientNodeId;
        this.subject = subject;
    }

    /** The payload in its pushed form. */
    public static String encodePayload(int type, String groupNumber, String timestamp, String fileName, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No header value may contain '\n', or every later line would shift; the type is written
        // as decimal digits, e.g. "4\n".
        byte[] header = (type + "\n" + groupNumber + "\n" + timestamp + "\n" + fileName + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(header, 0, header.length);
        out.write(content, 0, content.length);
        // NO_WRAP keeps the Base64 on one line; setPayload's DEFAULT decoding also accepts wrapped
        // input.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Takes the payload in its pushed form. */
    public void setPayload(String encoded) {
        payload = Base64.decode(encoded, Base64.DEFAULT);
    }

    public byte[] getPayload() {
        return payload;
    }

    /** Header line of the payload: 0 type, 1 group number, 2 timestamp, 3 file name. */
    public String getPayloadField(int index) {
        int start = headerEnd(index);
        // The length runs to just before the next '\n': for "1\n\n17\n...", field 1 starts at 2
        // with length 0 and is "", and field 2 starts at 3 with length 2 and is "17".
        return new String(payload, start, headerEnd(index + 1) - 1 - start, StandardCharsets.UTF_8);
    }

    /** The content after the payload's header. */
    public byte[] getPayloadContent() {
        // Starts after the fourth '\n', so the content itself may contain newlines.
        return Arrays.copyOfRange(payload, headerEnd(4), payload.length);
    }

    /** Where header line index starts (index 4: where the content starts). */
    private int headerEnd(int index) {
        int position = 0;
        for (int line = 0; line < index; line++) {
            // With fewer than index newlines the scan runs past the end and throws
            // ArrayIndexOutOfBoundsException.
            while (payload[position] != '\n') {
                position++;
            }
            position++;
        }
        return position;
    }

    public long getSenderUserExt() {
        return senderUserExt;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public void setRoute(RouteInfo route) {
        this.route = route;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "ProtocolMessage{recipient=" + recipientUserExt + ", sender=" + senderUserExt + ", headerId=" + headerId
                + ", messageId=" + messageId + ", cdrToken=" + cdrToken + ", senderNode=" + senderNodeId
                + ", recipientNode=" + recipientNodeId + ", subject='" + subject + "', payloadLength=" + payloadLength
                + ", route=" + route + ", description='" + description + "'}";
    }
}
