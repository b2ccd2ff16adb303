/*
 * Immutable pair of a number and the key agreed with it. Session.getSecureContacts matches
 * contacts by exact string equality on the number, so the number must already be in "00" form.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * A contact this user has agreed a call key with; the number is "00" and its digits.
 */
public class SecureContact {

    private final String number;
    private final String key;

    /** key: 16, 24 or 32 characters, an AES key. */
    public SecureContact(String number, String key) {
        this.number = number;
        this.key = key;
    }

    public String getNumber() {
        return number;
    }

    public String getKey() {
        return key;
    }
}
