package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * Something a call screen can attach to a running call; CallTask only holds it.
 */
public interface CallListener {
}
