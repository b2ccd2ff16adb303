/*
 * Speaks a one-line text protocol with the messaging server and turns relayed messages into stored
 * conversations. Every request goes through request(), which reads host and port from settings on
 * each call and returns the data that follows a leading OK. Running the task registers the user
 * and then fetches the account. prepare() must run before processMessage, which adds to the store
 * that prepare opens, then refreshes the message list, fills the push preview and may post a
 * notification.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.StringHelper;
import com.peltadex.android.horizoncalllibrary.chat.ChatMessage;
import com.peltadex.android.horizoncalllibrary.chat.ConversationStore;
import com.peltadex.android.horizoncalllibrary.fcm.NotificationPreviewSource;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.model.Account;
import com.peltadex.android.horizoncalllibrary.model.MessageType;
import com.peltadex.android.horizoncalllibrary.network.CallSignaling;
import com.peltadex.android.horizoncalllibrary.notification.MessageNotifier;
import com.peltadex.android.horizoncalllibrary.protocol.ProtocolMessage;
import com.peltadex.android.horizoncalllibrary.protocol.UpdateType;
import com.peltadex.android.horizoncalllibrary.support.StatusData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the messaging server. Each request is one line over TCP to the host and port in
 * settings; the server answers with one line, "OK" followed by its data, or an error.
 */
public class MessagingClient extends CallAsyncTask {

    private static final String logTag = MessagingClient.class.getName();

    /**
     * Null until prepare() runs; processMessage uses it for every message that is not progress
     * media.
     */
    private ConversationStore store;

    /** Started: registers this user with the server, so that it knows the client runs. */
    @Override
    protected Object doInBackground(Object[] params) {
        // A failed registration is only logged, so the task ends with a null result whether or not
        // the server accepted it.
        try {
            register();
        } catch (IOException e) {
            Session.logError(logTag, "Registration failed", e);
        }
        return null;
    }

    /** Tells the server about a change of this user's state; throws when the server has not taken it. */
    public static void sendUpdate(UpdateType type) {
        try {
            switch (type) {
                case PushNotificationToken:
                    // The token is read here, not from settings: it is stored only after this returns.
                    request("TOKEN " + AppSettings.getString(SettingKey.UserExt) + " "
                            + FirebaseInstanceId.getInstance().getToken());
                    break;
            }
        } catch (IOException e) {
            // A refused or unreachable server reaches the caller as an UncheckedIOException that
            // wraps the original cause.
            throw new UncheckedIOException(e);
        }
    }

    /** Registers this user with the server, and learns its account from the VoIP server. */
    public static void register() throws IOException {
        request("REGISTER " + AppSettings.getString(SettingKey.UserExt));
        CallSignaling.requestAccount();
    }

    /** Sends one request line and returns what follows "OK" in the reply. */
    static String request(String line) throws IOException {
        String reply = CallSignaling.exchange(AppSettings.getString(SettingKey.MessagingServerHost),
                AppSettings.getInt(SettingKey.MessagingServerPort), line);
        // Accepts exactly "OK" or "OK " followed by data: "OK 42" passes, while "OKAY", an error
        // line or a null reply is refused.
        if (reply == null || !(reply.equals("OK") || reply.startsWith("OK "))) {
            // The message names only the command word, such as STATUS, and not the whole request
            // line.
            throw new IOException("Messaging server refused " + line.split(" ")[0] + ": " + reply);
        }
        // Drops the two letters OK and the blanks around the data: "OK 42" gives "42", and a bare
        // "OK" gives an empty string.
        return reply.substring(2).trim();
    }

    /** Opens the conversation store that processMessage adds to. */
    public void prepare() {
        store = new ConversationStore(Session.getContext());
    }

    /**
     * Decodes a message the server relayed (payload as ProtocolMessage describes it). A text is
     * stored in its conversation and becomes the preview; a group message also sets the group and
     * its number. A voice message, picture or file is written to the app's files and stored as its
     * kind and file name. An open conversation lists it. Progress media is written to a local file
     * for the ringing call.
     * notify posts the notification here; a push handler that posts its own passes false.
     */
    public void processMessage(ProtocolMessage message, boolean notify, NotificationPreviewSource preview)
            throws IOException {
        // Payload field 0 holds the numeric type, field 1 the group (empty for a direct message),
        // field 2 the timestamp and, for media, field 3 the file name.
        String group = message.getPayloadField(1);
        String timestamp = message.getPayloadField(2);
        byte[] content = message.getPayloadContent();
        // A non-numeric type field throws NumberFormatException here; when fromValue yields null
        // for an unknown number, the IOException below is thrown.
        MessageType type = MessageType.fromValue(Integer.parseInt(message.getPayloadField(0)));
        if (type == null) {
            throw new IOException("Unknown message type " + message.getPayloadField(0));
        }
        String filePath = null;
        if (type != MessageType.Text) {
            Context context = Session.getContext();
            // Progress media goes to the cache folder and everything else to the files folder;
            // getName keeps only the last path part, so "a/b/tone.wav" is written as tone.wav,
            // replacing any earlier file of that name.
            File file = new File(type == MessageType.ProgressMedia ? context.getCacheDir() : context.getFilesDir(),
                    new File(message.getPayloadField(3)).getName());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
            // Progress media stops here: it is played for the ringing call and is never stored,
            // listed or notified.
            if (type == MessageType.ProgressMedia) {
                CallTask.playCustomTone(file.getPath());
                return;
            }
            filePath = file.getPath();
        }
        // Text bytes are decoded as UTF-8; a media message is stored as the type's string form, a
        // colon and the file name.
        String text = filePath == null ? new String(content, StandardCharsets.UTF_8)
                : type + ": " + new File(filePath).getName();
        boolean isGroup = StringHelper.isNotEmpty(group);
        // The conversation key is "+" and the group for a group message, else "+" and the sender's
        // extension, so sender 4470002 gives "+4470002".
        String number = "+" + (isGroup ? group : String.valueOf(message.getSenderUserExt()));
        store.add(new ChatMessage(number, 0, text, type.getValue(), timestamp, 0, false, filePath, "",
                Account.getCurrentId(), 0L, isGroup, null, 0));
        MessagesActivity.refresh();
        preview.setPreview(text);
        if (isGroup) {
            preview.setGroup(true);
            preview.setGroupNumber(group);
        }
        if (notify) {
            // substring(1) drops the leading "+", so the notifier gets the bare group or
            // extension.
            MessageNotifier.show(Session.getContext(), number.substring(1), text, null);
        }
    }

    /** Sends a chat message (payload as ProtocolMessage describes it); returns its id at the server. */
    public static String sendMessage(String from, String to, String payload) throws IOException {
        // The data after OK in the reply is returned as the message id; a refusal throws
        // IOException.
        return request("MSG " + from + " " + to + " " + payload);
    }

    // contact screen

    /**
     * The state of the users with these ids (numbers in the app's form read as longs). The server
     * answers "id:status:lastSeenMillis" for each id that is a user (-1: never seen).
     */
    public static Map<Long, StatusData> requestStatus(Collection<Long> ids) throws IOException {
        // Ids 5 and 7 give "STATUS 5 7"; an empty collection sends a bare "STATUS".
        StringBuilder line = new StringBuilder("STATUS");
        for (Long id : ids) {
            line.append(' ').append(id);
        }
        Map<Long, StatusData> users = new HashMap<>();
        // The reply "OK 5:1:1000 7:0:-1" maps 5 to status 1, last seen at 1000 ms, and 7 to status
        // 0 with a null last-seen. Ids the server omits are missing from the map. A bare "OK"
        // splits into one empty string, which is skipped, so the map is empty.
        for (String user : request(line.toString()).split(" ")) {
            if (!user.isEmpty()) {
                String[] fields = user.split(":");
                Calendar lastSeen = null;
                if (!fields[2].equals("-1")) {
                    lastSeen = Calendar.getInstance();
                    lastSeen.setTimeInMillis(Long.parseLong(fields[2]));
                }
                users.put(Long.parseLong(fields[0]), new StatusData(Integer.parseInt(fields[1]), lastSeen));
            }
        }
        return users;
    }

    /** Moves cents of this user's credit to the user to; returns this user's balance after, in cents. */
    public static long transferCredit(String to, long cents) throws IOException {
        // The reply data must be a whole number of cents; anything else throws
        // NumberFormatException after the server has already answered.
        return Long.parseLong(request("TRANSFER " + Account.getCurrentId() + " " + to + " " + cents));
    }
}
