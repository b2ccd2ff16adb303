/*
 * Opens an SMS conversation, which MainActivity.openConversation hands to the host's SMS app
 * instead of MessagesActivity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * The floating menu's SMS item.
 */
public class SecondMenuItemClickListener extends MenuItemClickListener {

    public SecondMenuItemClickListener(ViewContactActivity owner, Activity context) {
        super(owner, context, ConversationType.SMS);
    }
}
