/*
 * A ChatMessage whose content for sending is the file path rather than the text; everything else
 * is inherited. ConversationStore.add stores the inherited text, not the path.
 */
package com.peltadex.android.horizoncalllibrary.chat;

/**
 * A message that carries a sound file.
 */
public class AudioMessage extends ChatMessage {

    public AudioMessage(String number, int direction, String text, int type, String timestamp, int status,
                        boolean read, String filePath, String caption, String accountId, long id, boolean group,
                        Object attachment, int duration) {
        super(number, direction, text, type, timestamp, status, read, filePath, caption, accountId, id, group,
                attachment, duration);
    }

    /** What is sent: the path of the sound file. */
    @Override
    public String getContent() {
        return filePath;
    }
}
