/*
 * Starts a status check unless owner.spinning is already set; UiHandler clears that flag when the
 * check reports back.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.view.View;

/**
 * Checks the contact's status again, spinning the refresh button until the check is done.
 */
public class RefreshStatusClickListener implements View.OnClickListener {

    private final ViewContactActivity owner;

    public RefreshStatusClickListener(ViewContactActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.spinning) {
            return;
        }
        owner.spinning = true;
        SipStatusChecker checker = new SipStatusChecker(owner, owner.phoneIds);
        // The checker is built first because its constructor sets the animation's duration, which
        // must be in place when the spin starts.
        owner.refreshStatusButton.startAnimation(owner.rotateAnimation);
        checker.start(new Void[0]);
    }
}
