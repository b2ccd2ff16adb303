/*
 * Adds nothing to RefreshStatusClickListener, so a tap on the status area runs exactly the refresh
 * button's handling.
 */
package com.peltadex.android.horizoncalllibrary.layout;

/**
 * A tap on the status area: the same as the refresh button.
 */
public class CheckStatusClickListener extends RefreshStatusClickListener {

    public CheckStatusClickListener(ViewContactActivity owner) {
        super(owner);
    }
}
