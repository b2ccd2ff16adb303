/*
 * Opens a CAMERA conversation with the selected number through MenuItemClickListener, which hides
 * the menu and skips an empty number.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * The floating menu's camera item.
 */
public class FourthMenuItemClickListener extends MenuItemClickListener {

    public FourthMenuItemClickListener(ViewContactActivity owner, Activity context) {
        super(owner, context, ConversationType.CAMERA);
    }
}
