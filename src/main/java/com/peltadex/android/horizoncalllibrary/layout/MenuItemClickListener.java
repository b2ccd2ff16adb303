/*
 * Each subclass fixes a ConversationType. A click hides the shared
 * ViewContactActivity.floatingMenu, asks the owner for the selected number and hands a non-empty
 * one to act, which opens the conversation through MainActivity.openConversation with no text and
 * no file.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.support.ConversationType;

/**
 * A floating-menu item: hides the menu and opens the conversation of its type with the selected
 * number.
 */
abstract class MenuItemClickListener implements View.OnClickListener {

    final ViewContactActivity owner;
    final Activity context;
    private final ConversationType type;

    MenuItemClickListener(ViewContactActivity owner, Activity context, ConversationType type) {
        this.owner = owner;
        this.context = context;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        // The menu is hidden even when no number is selected.
        ViewContactActivity.floatingMenu.hide();
        String number = owner.getSelectedNumber();
        if (!number.isEmpty()) {
            act(number);
        }
    }

    void act(String number) {
        MainActivity.openConversation(context, number, type, null, null);
    }
}
