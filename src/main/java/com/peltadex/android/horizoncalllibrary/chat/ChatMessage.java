/*
 * Immutable record of one message. The constructor keeps the number, direction, text, type,
 * timestamp, file path, account id and group flag in package-visible fields, which
 * ConversationStore reads directly, and drops its other arguments. getContent gives what is sent,
 * and AudioMessage overrides it to send the file path.
 */
package com.peltadex.android.horizoncalllibrary.chat;

/**
 * One message of a conversation.
 */
public class ChatMessage {

    /** The remote party, or the group, in "+" form. */
    final String number;
    /** 1 sent by this user, 0 received. */
    final int direction;
    final String text;
    /** A MessageType value. */
    final int type;
    /**
     * Kept as given and written unchanged to the store's timestamp column.
     */
    final String timestamp;
    /**
     * Set for messages that carry a file; AudioMessage sends it in place of the text.
     */
    final String filePath;
    /** The user the message is from when sent, or to when received. */
    final String accountId;
    final boolean group;

    /**
     * status, read, caption, id, attachment and duration belong to the message's display and
     * delivery state, which nothing here keeps.
     */
    public ChatMessage(String number, int direction, String text, int type, String timestamp, int status,
                       boolean read, String filePath, String caption, String accountId, long id, boolean group,
                       Object attachment, int duration) {
        this.number = number;
        this.direction = direction;
        this.text = text;
        this.type = type;
        this.timestamp = timestamp;
        this.filePath = filePath;
        this.accountId = accountId;
        this.group = group;
    }

    /** What is sent: the text. */
    public String getContent() {
        return text;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isGroup() {
        return group;
    }
}
