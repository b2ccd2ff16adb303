/*
 * A menu item that overrides act to place a video call to the given number, so it passes no
 * conversation type.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

/**
 * The floating menu's video item: a video call to the selected number.
 */
public class FifthMenuItemClickListener extends MenuItemClickListener {

    public FifthMenuItemClickListener(ViewContactActivity owner, Activity context) {
        super(owner, context, null);
    }

    @Override
    void act(String number) {
        // Passing true asks startCall for video, unlike the plain call listener.
        MainActivity.startCall(context, number, true);
    }
}
