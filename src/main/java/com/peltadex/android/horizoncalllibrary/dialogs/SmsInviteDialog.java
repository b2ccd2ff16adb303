/*
 * An InviteDialog whose Invite button opens an SMS to the stored number, with the invite text
 * filled in.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Invites a number by SMS, sent from the device's messaging app.
 */
public class SmsInviteDialog extends InviteDialog {

    private final String number;

    public SmsInviteDialog(Activity activity, String title, String message, String number) {
        super(activity, title, message);
        this.number = number;
    }

    @Override
    protected void send() {
        // The smsto URI limits the choice to messaging apps, which read the text from the sms_body
        // extra.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
                .putExtra("sms_body", message));
    }
}
