/*
 * An InviteDialog whose Invite button opens a mailto address, with the invite text as the message
 * body.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Invites an e-mail address, sent from the device's mail app.
 */
public class EmailInviteDialog extends InviteDialog {

    private final String email;

    public EmailInviteDialog(Activity activity, String title, String message, String email) {
        super(activity, title, message);
        this.email = email;
    }

    @Override
    protected void send() {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps, and EXTRA_TEXT carries
        // the inherited message.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
                .putExtra(Intent.EXTRA_TEXT, message));
    }
}
