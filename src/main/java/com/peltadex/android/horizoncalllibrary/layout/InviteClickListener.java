/*
 * Takes the number picked on the contact screen, preferring owner.selectedNumber and otherwise
 * asking owner.getSelectedNumber(). It opens an e-mail invite dialog when that value is a valid
 * address and an SMS invite dialog otherwise.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.view.View;

/**
 * Invites the picked number by SMS, or the picked e-mail address by e-mail.
 */
public class InviteClickListener implements View.OnClickListener {

    private final ViewContactActivity owner;
    private final Activity context;

    public InviteClickListener(ViewContactActivity owner, Activity context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        String target = owner.selectedNumber != null ? owner.selectedNumber : owner.getSelectedNumber();
        // An empty target opens no dialog.
        if (target.isEmpty()) {
            return;
        }
        if (ViewContactActivity.isValidEmail(target)) {
            owner.showEmailInviteDialog(target);
        } else {
            owner.showSmsInviteDialog(target);
        }
    }
}
