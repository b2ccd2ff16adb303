/*
 * Holds one number or e-mail address of the contact screen, with its selection flag, and turns its
 * stored type code into a display label.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * A number or e-mail address of the contact screen; type is the provider's type code as text.
 */
public class ContactEntry {

    private final ViewContactActivity owner;
    private final String type;
    private final String value;
    private boolean selected;

    public ContactEntry(ViewContactActivity owner, String type, String value) {
        this.owner = owner;
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** "Mobile", "Home" and so on; phone and e-mail codes overlap, so the value tells them apart. */
    public String getTypeLabel() {
        int code;
        try {
            code = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            // A type that is not a number falls back to the custom code, which yields "" because
            // the custom label passed is empty.
            code = Phone.TYPE_CUSTOM;
        }
        // A code means different things for each kind: "2" reads as Mobile for a number but as
        // Work for an e-mail address, so the form of the value picks the table.
        return (ViewContactActivity.isValidEmail(value)
                ? Email.getTypeLabel(owner.getResources(), code, "")
                : Phone.getTypeLabel(owner.getResources(), code, "")).toString();
    }
}
