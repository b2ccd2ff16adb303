package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.chat.ConversationStore;

/**
 * A conversation with one number, started with "PhoneNumber".
 */
public class MessagesActivity extends Activity {

    /** True while the screen is in front. */
    public static volatile boolean isActive;
    /** The open conversation's number, digits only; "" when none is open. */
    public static volatile String tempRemoteUser = "";
    private static volatile String remoteUser;

    /** The open conversation's number in Session.normaliseNumber form, or null. */
    public static String getRemoteUser() {
        return remoteUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteUser = Session.normaliseNumber(getIntent().getStringExtra("PhoneNumber"));
        tempRemoteUser = remoteUser;
        setContentView(R.layout.messages);
        ((TextView) findViewById(R.id.textViewMessagesNumber)).setText(CallState.formatNumber(remoteUser));
        try (ConversationStore store = new ConversationStore(this)) {
            ((ListView) findViewById(R.id.listViewMessages)).setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, store.messages(remoteUser)));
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
        remoteUser = null;
        tempRemoteUser = "";
        super.onDestroy();
    }
}
