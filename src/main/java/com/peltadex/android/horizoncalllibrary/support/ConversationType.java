package com.peltadex.android.horizoncalllibrary.support;

/**
 * What a conversation opened on a number shows.
 */
public enum ConversationType {
    MESSAGE
}
