/*
 * Drives one conversation screen. onCreate records the number in static fields that other code
 * reads, lists the stored messages and, for the voicemail, camera or file types, starts a host app
 * for a result. onActivityResult copies the returned content into the cache directory on a worker
 * thread and passes it to send, just as the send button passes typed text. send hands the message
 * to MessageSender, stores it in ConversationStore and lists again on the UI thread; refresh lets
 * other threads relist the screen created last. onDestroy clears the shared number fields.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.chat.AudioMessage;
import com.peltadex.android.horizoncalllibrary.chat.ChatMessage;
import com.peltadex.android.horizoncalllibrary.chat.ConversationStore;
import com.peltadex.android.horizoncalllibrary.model.Account;
import com.peltadex.android.horizoncalllibrary.model.MessageType;
import com.peltadex.android.horizoncalllibrary.support.ConversationType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.transport.MessageSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * A conversation with one number, started with "PhoneNumber": it lists the messages and sends a
 * typed text. Started with "Type" VOICEMAIL, CAMERA or FILE, it first asks the host's sound
 * recorder, camera or file picker for a file and sends that.
 */
public class MessagesActivity extends Activity {

    /** True while the screen is in front. */
    public static volatile boolean isActive;
    /** The open conversation's number, digits only; "" when none is open. */
    public static volatile String tempRemoteUser = "";
    private static volatile String remoteUser;
    /** The conversation last opened, which refresh() lists again. */
    private static volatile MessagesActivity current;

    private String number;

    /** The open conversation's number in Session.normaliseNumber form, or null. */
    public static String getRemoteUser() {
        return remoteUser;
    }

    /** Lists the open conversation's messages again; from any thread. */
    public static void refresh() {
        MessagesActivity activity = current;
        if (activity != null) {
            // current is read once, so a screen cleared in the meantime is not dereferenced as
            // null.
            activity.runOnUiThread(activity::list);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        number = getIntent().getStringExtra("PhoneNumber");
        remoteUser = Session.normaliseNumber(number);
        tempRemoteUser = remoteUser;
        current = this;
        setContentView(R.layout.messages);
        ((TextView) findViewById(R.id.textViewMessagesNumber)).setText(CallState.formatNumber(remoteUser));
        list();
        EditText input = findViewById(R.id.editTextMessage);
        findViewById(R.id.linearLayoutSendButton).setOnClickListener(v -> {
            String text = input.getText().toString();
            // The box is cleared at once, before the send finishes, and empty text is never sent.
            input.setText("");
            if (!text.isEmpty()) {
                new Thread(() -> send(MessageType.Text, text, null)).start();
            }
        });
        // The request code carries the MessageType value, which onActivityResult turns back into a
        // kind. Any other Type, or none, starts no host app.
        Object type = getIntent().getSerializableExtra("Type");
        if (type == ConversationType.VOICEMAIL) {
            startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), MessageType.Audio.getValue());
        } else if (type == ConversationType.CAMERA) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), MessageType.Picture.getValue());
        } else if (type == ConversationType.FILE) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), MessageType.File.getValue());
        }
    }

    /** The host's answer: the file its Uri names is sent as the kind the request code gives. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick sends nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri = data.getData();
        new Thread(() -> {
            // The copy is named after the Uri's last path segment, so a later file with the same
            // segment overwrites it in the cache directory.
            File file = new File(getCacheDir(), uri.getLastPathSegment());
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the n bytes read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Session.logError("MessagesActivity", "Reading " + uri + " failed", e);
                // Nothing is sent when the copy fails.
                return;
            }
            MessageType kind = MessageType.fromValue(requestCode);
            // Example: a camera result arrives with requestCode MessageType.Picture.getValue(), so
            // kind is Picture and the text is kind's string form followed by ": " and the file
            // name.
            send(kind, kind + ": " + file.getName(), file.getPath());
        }).start();
    }

    /**
     * Sends a text (filePath null) or a file to the number, stores it in the conversation and
     * lists it; network I/O, so off the UI thread.
     */
    private void send(MessageType kind, String text, String filePath) {
        String now = DateFormatter.format(Calendar.getInstance());
        // Audio uses the AudioMessage subclass; every other kind is a plain ChatMessage with the
        // same arguments.
        ChatMessage message = kind == MessageType.Audio
                ? new AudioMessage(number, 1, text, kind.getValue(), now, 0, true, filePath, "", Account.getCurrentId(),
                        0L, false, null, 0)
                : new ChatMessage(number, 1, text, kind.getValue(), now, 0, true, filePath, "", Account.getCurrentId(),
                        0L, false, null, 0);
        // MessageSender gets the text itself for a text message and the file path for a file.
        new MessageSender(this, 0L, message, filePath == null ? text : filePath, Session.useDataForNumber(number), 0)
                .send();
        try (ConversationStore store = new ConversationStore(this)) {
            store.add(message);
        }
        // list touches views, so it is posted to the UI thread.
        runOnUiThread(this::list);
    }

    private void list() {
        // Messages are looked up by the normalised number, the same form that is kept in
        // remoteUser.
        try (ConversationStore store = new ConversationStore(this)) {
            ((ListView) findViewById(R.id.listViewMessages)).setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, store.messages(Session.normaliseNumber(number))));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only the screen that is still current clears it, so a newer screen stays reachable by
        // refresh.
        if (current == this) {
            current = null;
        }
        remoteUser = null;
        tempRemoteUser = "";
        super.onDestroy();
    }
}
