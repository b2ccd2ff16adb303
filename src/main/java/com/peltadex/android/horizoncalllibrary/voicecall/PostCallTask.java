/*
 * Reports the charge for a finished call as one CHARGE line. The charge is fixed when the task is
 * built: zero for a sponsored call, otherwise the units used rounded to two places. run sends
 * nothing when the charge is zero or below, and a failed report is logged but not retried.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.model.Account;
import com.peltadex.android.horizoncalllibrary.network.CallSignaling;

import java.io.IOException;

/**
 * After the call: reports what the account was charged to the VoIP server that carried the call.
 */
class PostCallTask implements Runnable {

    private final float charge;
    /**
     * User, host and port are read when the task is built, so account or settings changes made
     * later do not alter the report.
     */
    private final String user = Account.getCurrentId();
    private final String host = AppSettings.getString(SettingKey.VoipServerHost);
    private final int port = AppSettings.getInt(SettingKey.VoipServerPort);

    PostCallTask(CallTask task) {
        charge = task.sponsoredCall ? 0 : CallTask.roundTo2Places(task.totalUnitsConsumed);
    }

    @Override
    public void run() {
        if (charge <= 0) {
            return;
        }
        try {
            CallSignaling.request(host, port, "CHARGE " + user + " " + charge);
        } catch (IOException e) {
            Session.logException(CallTask.logTag, "Charge of " + charge + " not reported", e);
        }
    }
}
