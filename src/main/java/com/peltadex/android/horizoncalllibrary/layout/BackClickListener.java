/*
 * A click listener that finishes the ViewContactActivity it was built with, which closes the
 * contact screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.view.View;

/**
 * Closes the contact screen.
 */
public class BackClickListener implements View.OnClickListener {

    private final ViewContactActivity owner;

    public BackClickListener(ViewContactActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.finish();
    }
}
