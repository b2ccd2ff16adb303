/*
 * Hosts the conversation list and keeps the running screen in a static field so that static
 * helpers, called from any thread, can reach it. Each helper reads instance once, returns if it is
 * null, and posts its UI work with runOnUiThread. Creating the screen also starts a messaging
 * client when CallManager has none. Other helpers start the conversation and call screens from any
 * Context, register with the messaging server again, and record how the last outbound call ended
 * so the title can show it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.chat.ConversationStore;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.support.ConversationType;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

import java.io.IOException;

/**
 * The launcher screen.
 */
public class MainActivity extends Activity {

    public static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before refreshConversations, which does nothing while instance is null.
        instance = this;
        setContentView(R.layout.main);
        refreshConversations();
        // the messaging client registers, as the push service starts it when none runs
        if (!CallManager.hasMessagingClient()) {
            CallManager.messagingClient = new MessagingClient();
            CallManager.messagingClient.prepare();
            CallManager.messagingClient.start(new Void[0]);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity may already have stored itself in instance before this one is
        // destroyed, as on a recreate; clearing only this screen's own reference keeps the newer
        // one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Registers with the messaging server again; RegisterRefreshCompleted is set once it has. */
    public static void refreshRegistration() {
        try {
            MessagingClient.register();
            // Reached only when register returns without an IOException, so a failed refresh
            // leaves the flag as it was.
            AppSettings.putBoolean(SettingKey.RegisterRefreshCompleted, true);
        } catch (IOException e) {
            Session.logError("MainActivity", "Registration refresh failed", e);
        }
    }

    /** Opens the conversation with number, as type asks; SMS opens the host's SMS app instead. */
    public static void openConversation(Context context, String number, ConversationType type,
                                        String text, String filePath) {
        Intent intent = type == ConversationType.SMS
                ? new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
                : new Intent(context, MessagesActivity.class).putExtra("PhoneNumber", number).putExtra("Type", type);
        // NEW_TASK lets callers pass a Context that is not an Activity. Example: type SMS with
        // number 12345 gives the URI smsto:12345 for the host's SMS app; any other type opens
        // MessagesActivity with the PhoneNumber and Type extras.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Places a call to number on the call screen; a video call offers video. */
    public static void startCall(Context context, String number, boolean video) {
        // The number is stored on the shared CallContext.call before CallActivity starts.
        CallContext.call.setDisplayNumber(number);
        context.startActivity(new Intent(context, CallActivity.class).putExtra("PhoneNumber", number)
                .putExtra("ExtraVideo", video).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Lists the stored conversations on the main screen; from any thread, and only when it is open. */
    public static void refreshConversations() {
        // Read once, so a concurrent onDestroy that nulls instance cannot slip between the check
        // and the use.
        final MainActivity activity = instance;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The store is closed once the adapter has been given the list.
            try (ConversationStore store = new ConversationStore(activity)) {
                ((ListView) activity.findViewById(R.id.contactsListView)).setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_list_item_1, store.conversations()));
            }
        });
    }

    // The call engine's part.

    /** The last outbound call's number, why it ended, and the credit it was charged to. */
    public static volatile String lastCallNumber, lastCallEndReason;
    public static volatile long lastCallCredit;

    /** Records how an outbound call ended; activity may be null. */
    public static void recordCallEnd(MainActivity activity, String number, String endReason, long chargedCallCredit) {
        lastCallNumber = number;
        lastCallEndReason = endReason;
        lastCallCredit = chargedCallCredit;
        refreshTabs();
    }

    /** Shows the last call in the launcher's title; callable from any thread. */
    public static void refreshTabs() {
        MainActivity activity = instance;
        if (activity != null && lastCallNumber != null) {
            // Example: number 12345 ending with reason Busy gives the title "12345: Busy"; a null
            // reason prints as "null".
            activity.runOnUiThread(() -> activity.setTitle(lastCallNumber + ": " + lastCallEndReason));
        }
    }
}
