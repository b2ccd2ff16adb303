/*
 * Numbers the kinds of chat message; the number is what ProtocolMessage.encodePayload writes as
 * the payload's first header line.
 */
package com.peltadex.android.horizoncalllibrary.model;

/**
 * What a chat message carries; getValue() is its number in a message payload.
 */
public enum MessageType {
    Text(1),
    /** A sound the callee chose for the caller to hear while the phone rings. */
    ProgressMedia(2),
    /** A recorded voice message. */
    Audio(3),
    /** A picture from the camera. */
    Picture(4),
    /** A picked file. */
    File(5);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with this value, or null. */
    public static MessageType fromValue(int value) {
        // Linear scan over the five constants; a value such as 0 or 6 matches none and yields
        // null.
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
