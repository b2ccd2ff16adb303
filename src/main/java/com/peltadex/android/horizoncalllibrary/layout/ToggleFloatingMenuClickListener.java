/*
 * Keeps no state: each click flips the static ViewContactActivity.floatingMenu between shown and
 * hidden, whatever owner was passed.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.view.View;

/**
 * Shows the floating menu if hidden, hides it if shown.
 */
public class ToggleFloatingMenuClickListener implements View.OnClickListener {

    public ToggleFloatingMenuClickListener(ViewContactActivity owner) {
    }

    @Override
    public void onClick(View v) {
        ViewContactActivity.floatingMenu.toggle();
    }
}
