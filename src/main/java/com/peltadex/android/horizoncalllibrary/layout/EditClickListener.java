/*
 * A click listener that opens the device's contact editor for ViewContactActivity.contactId and
 * waits for the result.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;

/**
 * Opens the device's contact editor on the contact; the screen hears back with request 20001.
 */
public class EditClickListener implements View.OnClickListener {

    /**
     * Package-visible so that the contact screen can recognise this request's result among others.
     */
    static final int REQUEST_EDIT = 20001;

    private final ViewContactActivity owner;

    public EditClickListener(ViewContactActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The contact's URI is the Contacts content URI with the static contactId appended.
        Intent edit = new Intent(Intent.ACTION_EDIT,
                Uri.withAppendedPath(Contacts.CONTENT_URI, ViewContactActivity.contactId));
        // Makes the editor come back here once the contact is saved.
        edit.putExtra("finishActivityOnSaveCompleted", true);
        owner.startActivityForResult(edit, REQUEST_EDIT);
    }
}
