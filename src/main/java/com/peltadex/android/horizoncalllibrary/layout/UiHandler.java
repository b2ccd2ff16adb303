/*
 * Runs on the looper it is given and acts on the screen in ViewContactActivity.current, doing
 * nothing when none is set. For STATUS_CHECKED it refreshes the numbers list, the last-seen values
 * and the status flag, then stops the spin. For every message it updates the credit-transfer row.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows on the contact screen in view (ViewContactActivity.current) what background code learnt:
 * a finished status check, or a change in credit transfer.
 */
public class UiHandler extends Handler {

    public static final int STATUS_CHECKED = 1;
    public static final int CREDIT_TRANSFER_CHANGED = 2;

    public UiHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        ViewContactActivity screen = ViewContactActivity.current;
        if (screen == null) {
            return;
        }
        if (msg.what == STATUS_CHECKED) {
            // Without entries only the spin stops; spinning is cleared either way, so a new check
            // can start.
            if (screen.contactEntries != null) {
                screen.refreshNumbersList();
                String[] values = new String[screen.contactEntries.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = ((ContactEntry) screen.contactEntries.get(i)).getValue();
                }
                screen.setLastSeen(values);
                screen.onStatusUpdated(screen.hasStatusFlag(values));
            }
            screen.spinning = false;
            screen.refreshStatusButton.clearAnimation();
        }
        screen.updateCreditTransferVisibility();
    }
}
