/*
 * Runs off the UI thread. It reads every phone number from the contacts provider, passes each
 * through Session.normaliseNumber, and keeps those that parse as a long. The whole array then goes
 * to SipStatusChecker with the force flag. A failed check is logged, and the task always returns
 * null.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.SipStatusChecker;
import com.peltadex.android.horizoncalllibrary.voicecall.CallAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes what the app knows for calls about the device's contacts: which numbers are users,
 * online, and when they were last seen. force asks again for numbers already known.
 */
public class CallMetaDataTask extends CallAsyncTask {

    private final boolean force;

    public CallMetaDataTask(boolean force) {
        this.force = force;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        List<Long> ids = new ArrayList<>();
        try (Cursor phones = Session.getContext().getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER }, null, null, null)) {
            // A query can return null when the provider is unavailable; the loop then runs zero
            // times and an empty array is checked.
            while (phones != null && phones.moveToNext()) {
                try {
                    // Any normalised number that Long.parseLong rejects, for example one longer
                    // than 19 digits, is skipped; duplicates are kept.
                    ids.add(Long.parseLong(Session.normaliseNumber(phones.getString(0))));
                } catch (NumberFormatException e) {
                    // not a number
                }
            }
        }
        try {
            SipStatusChecker.check(ids.toArray(new Long[0]), force);
        } catch (IOException e) {
            Session.logError("CallMetaDataTask", "Status refresh failed", e);
        }
        return null;
    }
}
