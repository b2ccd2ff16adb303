package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.network.CallSignaling;

import java.io.IOException;

/**
 * After the call: reports what the account was charged to the VoIP server and reloads the account.
 */
class PostCallTask implements Runnable {

    private final float charge;

    PostCallTask(CallTask task) {
        charge = task.sponsoredCall ? 0 : CallTask.roundTo2Places(task.totalUnitsConsumed);
    }

    @Override
    public void run() {
        try {
            CallSignaling.postCharge(charge);
        } catch (IOException | RuntimeException e) {
            Session.logException(CallTask.logTag, "Charge not reported; balance " + CallContext.account.getBalance(), e);
        }
    }
}
