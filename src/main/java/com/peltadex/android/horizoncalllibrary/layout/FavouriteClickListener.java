/*
 * A click listener that asks the contact screen to star or unstar the contact.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.view.View;

import com.peltadex.android.horizoncalllibrary.Session;

/**
 * Stars or unstars the contact.
 */
public class FavouriteClickListener implements View.OnClickListener {

    private final ViewContactActivity owner;

    public FavouriteClickListener(ViewContactActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {
            // A NumberFormatException from toggleFavourite is logged under the screen's tag
            // instead of ending the app.
            owner.toggleFavourite();
        } catch (NumberFormatException e) {
            Session.logError(ViewContactActivity.TAG, "No contact to star", e);
        }
    }
}
