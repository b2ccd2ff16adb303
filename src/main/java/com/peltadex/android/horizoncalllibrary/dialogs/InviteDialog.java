/*
 * Base of the invite dialogs. The constructor stores the text, display builds and shows an
 * AlertDialog, and its Invite button calls the subclass's send, which hands the invite to a device
 * app. setCloseable must be called before display, because the flag is read only when the dialog
 * is built.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Shows an invite's text; its Invite button hands the invite to the device app that sends it.
 */
public abstract class InviteDialog {

    protected final Activity activity;
    protected final String message;
    private final String title;
    /**
     * False by default, so the dialog can only be left through its buttons unless
     * setCloseable(true) is called.
     */
    private boolean closeable;

    protected InviteDialog(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    /** Whether Back or a tap outside closes the dialog. */
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public void display() {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(closeable)
                .setPositiveButton(R.string.Text_Invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes by itself after the click, so send only has to start
                        // the other app.
                        send();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    protected abstract void send();
}
