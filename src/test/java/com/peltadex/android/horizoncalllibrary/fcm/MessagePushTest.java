/*
 * Runs chat traffic end to end through the stub server: messages are sent from the app's own
 * screens or from a MessageSender. The pushes the server recorded are then fed back through
 * MyFcmListenerService. sendFrom produces a push from another user, and push delivers one. push
 * waits until the main screen's conversation list installs a new adapter, which is the sign that
 * the message was handled. lines, tap and text read conversations and notifications. The tests
 * check delivered text and files, notification rules, and what the main list and open
 * conversations show.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.HostContacts;
import com.peltadex.android.horizoncalllibrary.LocalServer;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.ViewIds;
import com.peltadex.android.horizoncalllibrary.chat.ChatMessage;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivityTest;
import com.peltadex.android.horizoncalllibrary.model.MessageType;
import com.peltadex.android.horizoncalllibrary.support.ConversationType;
import com.peltadex.android.horizoncalllibrary.transport.MessageSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {

    private ServerReplacement server;
    /**
     * Built in setup so the service has a live main screen whose conversation list can be watched
     * for refreshes.
     */
    private MainActivity main;
    private ListView conversations;

    @Before
    public void start() throws Exception {
        server = LocalServer.startForPush();
        // Cleared before the main screen is built, so each test starts without a messaging client
        // left by an earlier one.
        CallManager.messagingClient = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        conversations = main.findViewById(R.id.contactsListView);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Sends text to this user from another one, as that user's phone does; returns the push relaying it. */
    private Map<String, String> sendFrom(String userExt, String text) {
        // The sender ext goes into the message, so the server records a push that appears to come
        // from that user to this one.
        ChatMessage message = new ChatMessage("+4471001", 1, text, MessageType.Text.getValue(), "2026-01-02 10-11-12",
                0, false, null, "", userExt, 0L, false, null, 0);
        // Sending goes through the stub server, whose messaging log then gains the push that would
        // be relayed.
        new MessageSender(main, 0L, message, message.getContent(), true, 0).send();
        List<Map<String, String>> messages = server.messaging.messages;
        // The last logged message is the one just sent, since sends append to the log in order.
        return messages.get(messages.size() - 1);
    }

    /** Delivers the push and waits until the main screen's list is refreshed. */
    private void push(Map<String, String> data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Each map entry becomes a string extra; the service sees only what the server recorded.
        data.forEach(intent::putExtra);
        // The adapter instance from before the push is kept for comparison. The refresh installs a
        // new adapter rather than changing the old one, so comparing instances detects the
        // refresh.
        ListAdapter before = conversations.getAdapter();
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        LocalServer.waitFor(() -> {
            // Idling the main looper runs the UI work the service posted; without it the adapter
            // would never change and the wait would time out.
            shadowOf(Looper.getMainLooper()).idle();
            return conversations.getAdapter() != before;
        });
    }

    private static String text(Notification notification) {
        // Fails with a NullPointerException if the notification has no text extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The conversation's lines without their timestamps, once it lists count. */
    private static List<String> lines(MessagesActivity conversation, int count) throws Exception {
        ListView list = conversation.findViewById(R.id.listViewMessages);
        LocalServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits for the exact count, so an extra or missing line makes the wait fail instead
            // of being read wrongly.
            return list.getAdapter().getCount() == count;
        });
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each item starts with a 19-character timestamp and two spaces, so dropping the first
            // 21 characters leaves the message text.
            lines.add(((String) list.getAdapter().getItem(i)).substring(21));
        }
        return lines;
    }

    /** Taps the contact screen's menu item; returns the conversation it opens. */
    private static MessagesActivity tap(Activity screen, int item) {
        screen.findViewById(item).performClick();
        // The menu item starts a MessagesActivity, which is built from the started intent so the
        // test can interact with it.
        return Robolectric.buildActivity(MessagesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    @Test
    public void textVoicePictureAndFileFromTheContactScreenReachTheRecipient() throws Exception {
        HostContacts contacts = HostContacts.register();
        long anna = contacts.addContact("Anna Berg", null);
        contacts.add("phones", anna, Phone.TYPE_MOBILE, "+44 7700 900003");
        // The contact's only number is a mobile one; open waits until its status check finishes,
        // so the row is ready to pick.
        ViewContactActivity screen = ViewContactActivityTest.open(anna, "Anna Berg");
        ViewContactActivityTest.pick(screen, "+447700900003");

        MessagesActivity sent = tap(screen, ViewIds.buttonOptionMessage);
        // This first tap sends with an empty text box; lines(sent, 1) below shows that it added no
        // line.
        sent.findViewById(R.id.linearLayoutSendButton).performClick();
        ((EditText) sent.findViewById(R.id.editTextMessage)).setText("Hello");
        sent.findViewById(R.id.linearLayoutSendButton).performClick();
        // The text message must be listed before the attachment loop, so the line counts there
        // start at 2.
        lines(sent, 1);
        int[] items = { ViewIds.buttonOptionVoicemail, ViewIds.buttonOptionCamera, ViewIds.buttonOptionSendFile };
        String[] names = { "voice.3gp", "photo.jpg", "notes.bin" };
        byte[][] bytes = new byte[3][5000];
        for (int i = 0; i < 3; i++) {
            // Seeding each generator with i makes the file contents the same on every run.
            new Random(i).nextBytes(bytes[i]);
            File file = new File(main.getDir("host", 0), names[i]);
            Files.write(file.toPath(), bytes[i]);
            sent = tap(screen, items[i]);
            // The conversation asks the host for media through a started activity. Answering it
            // with the file's Uri is how the conversation receives the voice note, picture or
            // file.
            shadowOf(sent).receiveResult(shadowOf(sent).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));
            // Each attachment adds one line, so after attachment i the conversation lists i + 2
            // lines.
            lines(sent, i + 2);
        }
        List<String> listed = List.of("Hello", "Audio: voice.3gp", "Picture: photo.jpg", "File: notes.bin");
        assertEquals(listed, lines(sent, 4));
        // One server message per item: the empty send produced none.
        assertEquals(4, server.messaging.messages.size());

        // The recipient has its conversation with this user open as the pushes arrive.
        MainActivity.openConversation(main, "+4471001", ConversationType.MESSAGE, null, null);
        MessagesActivity received = Robolectric.buildActivity(MessagesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        for (Map<String, String> message : server.messaging.messages) {
            // Pushes are replayed in the order the server logged them, so the received list should
            // match the sent one.
            push(message);
        }
        assertEquals(listed, lines(received, 4));
        for (int i = 0; i < 3; i++) {
            // Received attachments are stored in the files directory under their original names
            // with identical bytes.
            assertArrayEquals(bytes[i], Files.readAllBytes(new File(main.getFilesDir(), names[i]).toPath()));
        }
    }

    @Test
    public void messagePushesNotifyAndShowTheirConversations() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));

        push(sendFrom("4470002", "Hello"));
        // Notifications are tagged with the sender's number and use id 0, so a later message from
        // the same sender replaces the earlier one.
        Notification hello = notifications.getNotification("4470002", 0);
        assertEquals("Hello", text(hello));
        assertEquals("+4470002", hello.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, conversations.getAdapter().getCount());
        // The main list shows the sender with a plus, then a colon and the message text.
        assertEquals("+4470002: Hello", conversations.getAdapter().getItem(0));

        MainActivity.openConversation(main, "+4470002", ConversationType.MESSAGE, null, null);
        Intent open = shadowOf(main).getNextStartedActivity();
        MessagesActivity conversation = Robolectric.buildActivity(MessagesActivity.class, open).setup().get();
        ListView messages = conversation.findViewById(R.id.listViewMessages);
        // The conversation line is the timestamp, two spaces and the text, as lines strips it.
        assertEquals("2026-01-02 10-11-12  Hello", messages.getAdapter().getItem(0));

        // Its conversation is open: a new message from the same sender shows there and is not notified.
        push(sendFrom("4470002", "Again"));
        // The notification still holds the first text, which shows the second message was not
        // notified.
        assertEquals("Hello", text(notifications.getNotification("4470002", 0)));

        // No payload: the push title is the preview.
        Map<String, String> titleOnly = new HashMap<>();
        titleOnly.put("body_loc_key", "NPM");
        titleOnly.put("17", "4470003");
        // Key 17 names the sender as in a relayed message, and the push has no payload key at all.
        titleOnly.put("19", "77");
        titleOnly.put("title", "Ping");
        push(titleOnly);
        assertEquals("Ping", text(notifications.getNotification("4470003", 0)));

        // Notifications are off for this sender: the message is kept, not notified.
        main.getSharedPreferences("settings", 0).edit().putBoolean("NotificationsEnabled004470004", false).commit();
        push(sendFrom("4470004", "Quiet"));
        assertNull(notifications.getNotification("4470004", 0));
        // Item 0 is the newest conversation, so the quiet message was stored and listed.
        assertEquals("+4470004: Quiet", conversations.getAdapter().getItem(0));
    }
}
