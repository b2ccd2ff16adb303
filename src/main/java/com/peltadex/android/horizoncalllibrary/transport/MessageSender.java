/*
 * For text, the content string itself is sent as UTF-8; for any other type, content is a file path
 * and the file's bytes are read whole. The normalised number loses a leading 00, the bytes are
 * encoded by ProtocolMessage.encodePayload, and the result goes to MessagingClient.sendMessage
 * under the message's account. Read or send failures are only logged, so callers cannot tell
 * success. The context, conversation id and retries are accepted but not kept.
 */
package com.peltadex.android.horizoncalllibrary.transport;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.chat.ChatMessage;
import com.peltadex.android.horizoncalllibrary.model.MessageType;
import com.peltadex.android.horizoncalllibrary.protocol.ProtocolMessage;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sends one chat message to its number through the messaging server. A message other than text (a
 * voice message, a picture or a file) goes with its file's bytes, so that the far side has them.
 * Network I/O: call send() off the UI thread.
 */
public class MessageSender {

    private static final String logTag = MessageSender.class.getName();

    private final ChatMessage message;
    private final String content;
    private final boolean useData;

    /** The context and conversation id are the sending screen's; retries counts earlier attempts. */
    public MessageSender(Context context, long conversationId, ChatMessage message, String content, boolean useData,
                         int retries) {
        this.message = message;
        this.content = content;
        this.useData = useData;
    }

    /** Sends the message over data; nothing is sent when data is off for the number. */
    public void send() {
        if (!useData) {
            Session.logDebug(logTag, "Data is off for " + message.getNumber() + ", message not sent");
            return;
        }
        try {
            byte[] bytes;
            String fileName = "";
            if (message.getType() != MessageType.Text.getValue()) {
                File file = new File(content);
                // A missing file has length 0, and opening it then throws FileNotFoundException,
                // which the outer catch logs.
                bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }
                fileName = file.getName();
            } else {
                bytes = content.getBytes(StandardCharsets.UTF_8);
            }
            // Only a 00 at the very start is removed, and only once: 00123 becomes 123, and 000123
            // becomes 0123.
            String to = Session.normaliseNumber(message.getNumber()).replaceFirst("^00", "");
            // For a group, the number is also carried inside the payload; for a one-to-one message
            // that field is the empty string.
            String payload = ProtocolMessage.encodePayload(message.getType(), message.isGroup() ? to : "",
                    message.getTimestamp(), fileName, bytes);
            MessagingClient.sendMessage(message.getAccountId(), to, payload);
        } catch (IOException e) {
            Session.logError(logTag, "Sending to " + message.getNumber() + " failed", e);
        }
    }
}
