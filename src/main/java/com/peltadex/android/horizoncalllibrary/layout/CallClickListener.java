/*
 * A click listener that reads the contact screen's selected number and starts a voice call to it
 * through MainActivity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.view.View;

/**
 * Calls the selected number.
 */
public class CallClickListener implements View.OnClickListener {

    private final ViewContactActivity owner;
    private final Activity context;

    public CallClickListener(ViewContactActivity owner, Activity context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        String number = owner.getSelectedNumber();
        // An empty number leaves nothing to call, so the tap is ignored; a null number would throw
        // here.
        if (!number.isEmpty()) {
            MainActivity.startCall(context, number, false);
        }
    }
}
