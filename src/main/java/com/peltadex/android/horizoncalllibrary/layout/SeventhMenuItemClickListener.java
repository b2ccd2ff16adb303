/*
 * Opens a LOCATION conversation, with the contact screen itself serving as the Activity context.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * The floating menu's location item.
 */
public class SeventhMenuItemClickListener extends MenuItemClickListener {

    public SeventhMenuItemClickListener(ViewContactActivity owner) {
        super(owner, owner, ConversationType.LOCATION);
    }
}
