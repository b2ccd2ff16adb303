/*
 * Binds the floating menu's message item to the shared menu handling with
 * ConversationType.MESSAGE.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * The floating menu's message item.
 */
public class FirstMenuItemClickListener extends MenuItemClickListener {

    public FirstMenuItemClickListener(ViewContactActivity owner, Activity context) {
        super(owner, context, ConversationType.MESSAGE);
    }
}
