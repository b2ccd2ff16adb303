/*
 * doInBackground runs check with force set and logs any I/O or runtime failure. It sends
 * STATUS_CHECKED even after such a failure, so UiHandler stops the refresh spin. check can also be
 * called on its own: it gathers the ids to ask about, sends one request for all of them and stores
 * each answer in Session.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.StatusData;
import com.peltadex.android.horizoncalllibrary.voicecall.CallAsyncTask;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Asks the messaging server whether the contact's numbers are online and when they were last seen,
 * stores the answer in Session and has UiHandler show it on the contact screen.
 */
public class SipStatusChecker extends CallAsyncTask {

    private final Long[] ids;

    /** ids may be null and may hold nulls and repeats. */
    public SipStatusChecker(ViewContactActivity owner, Long[] ids) {
        this.ids = ids;
        // The screen's spin has no duration of its own: it turns for rotateDuration.
        owner.rotateAnimation.setDuration(owner.rotateDuration);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            check(ids, true);
        } catch (IOException | RuntimeException e) {
            Session.logError(ViewContactActivity.TAG, "Status check failed", e);
        }
        ViewContactActivity.uiHandler.sendEmptyMessage(UiHandler.STATUS_CHECKED);
        return null;
    }

    /** Stores the state of each id; without force, ids whose state is already stored are skipped. */
    public static void check(Long[] ids, boolean force) throws IOException {
        Set<Long> asked = new LinkedHashSet<>();
        // Example: ids {5, null, 5, 7} without force, where 7 is already stored, asks only about
        // 5. Nulls are skipped, repeats collapse in the set, and ids already stored are left out.
        for (Long id : ids == null ? new Long[0] : ids) {
            if (id != null && (force || Session.getStatusData(new String[] { id.toString() }) == null)) {
                asked.add(id);
            }
        }
        if (asked.isEmpty()) {
            // No request is made when nothing is left to ask.
            return;
        }
        Map<Long, StatusData> users = MessagingClient.requestStatus(asked);
        for (Long id : asked) {
            // An id missing from the answer is stored as null.
            Session.setStatusData(id, users.get(id));
        }
    }
}
