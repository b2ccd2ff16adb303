/*
 * Opens a VOICEMAIL conversation, where MessagesActivity first asks the host's sound recorder for
 * a recording to send.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * The floating menu's voicemail item.
 */
public class ThirdMenuItemClickListener extends MenuItemClickListener {

    public ThirdMenuItemClickListener(ViewContactActivity owner, Activity context) {
        super(owner, context, ConversationType.VOICEMAIL);
    }
}
