/*
 * Binds the floating menu's send-file item to the shared menu handling, with ConversationType.FILE
 * as its conversation type.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * The floating menu's send-file item.
 */
public class EighthMenuItemClickListener extends MenuItemClickListener {

    public EighthMenuItemClickListener(ViewContactActivity owner, Activity context) {
        super(owner, context, ConversationType.FILE);
    }
}
