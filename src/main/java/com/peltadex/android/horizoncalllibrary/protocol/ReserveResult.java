/*
 * Maps the server's one-word answer to a reserve request onto a constant and its string resource.
 * fromName matches on the exact, case-sensitive constant name, so renaming a constant changes
 * which answer it matches.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

/**
 * How reserving an outbound call ended. Each name is the one the VoIP server answers with.
 */
public enum ReserveResult {
    Reserved(R.string.reserve_reserved),
    Error(R.string.reserve_error),
    NotFound(R.string.reserve_not_found),
    Busy(R.string.reserve_busy),
    NoAnswer(R.string.reserve_no_answer),
    Declined(R.string.reserve_declined),
    Cancelled(R.string.reserve_cancelled);

    private final int messageId;

    ReserveResult(int messageId) {
        this.messageId = messageId;
    }

    /** The text shown for this result; context may be null. */
    public String getMessage(Context context) {
        return (context != null ? context : Session.getContext()).getString(messageId);
    }

    /** The result the server named, or Error for a name it doesn't know. */
    public static ReserveResult fromName(String name) {
        for (ReserveResult result : values()) {
            if (result.name().equals(name)) {
                return result;
            }
        }
        // Null, an empty string and any unknown name all end here, so callers never get null back.
        return Error;
    }
}
