/*
 * A plain enum of seven kinds; nothing here maps them to numbers or strings beyond their names.
 */
package com.peltadex.android.horizoncalllibrary.support;

/**
 * What a conversation opened on a number shows.
 */
public enum ConversationType {
    MESSAGE,
    // the contact screen's floating menu
    SMS,
    VOICEMAIL,
    CAMERA,
    GALLERY,
    LOCATION,
    FILE
}
