/*
 * Builds the contact's content URI by appending the static ViewContactActivity.contactId to
 * Contacts.CONTENT_URI, then starts an ACTION_VIEW intent on it so the device's contacts app opens
 * that contact.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;

/**
 * Opens the contact in the device's contacts.
 */
public class NameClickListener implements View.OnClickListener {

    private final ViewContactActivity owner;

    public NameClickListener(ViewContactActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(Contacts.CONTENT_URI, ViewContactActivity.contactId)));
    }
}
