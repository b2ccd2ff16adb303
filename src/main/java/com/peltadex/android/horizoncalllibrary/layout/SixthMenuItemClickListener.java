/*
 * Opens a GALLERY conversation with the selected number through MenuItemClickListener's
 * hide-and-check click.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * The floating menu's gallery item.
 */
public class SixthMenuItemClickListener extends MenuItemClickListener {

    public SixthMenuItemClickListener(ViewContactActivity owner, Activity context) {
        super(owner, context, ConversationType.GALLERY);
    }
}
