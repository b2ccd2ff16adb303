/*
 * Static session state shared across threads: a participant list guarded by the class lock, and a
 * sessionActive flag that addParticipant raises and stopSession lowers. It also holds the init
 * packet id.
 */
package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.signal.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * The current call session: who takes part, and the id the init packet carries (-1 for none).
 */
public class CallDetails {

    public static volatile byte initPacketId = -1;
    public static final List<Participant> participants = new ArrayList<>();
    public static volatile boolean sessionActive;

    public static synchronized void addParticipant(Participant participant) {
        participants.add(participant);
        sessionActive = true;
    }

    public static void stopSession() {
        sessionActive = false;
    }

    public static synchronized void reset() {
        // Clears only the list; sessionActive and initPacketId keep their values.
        participants.clear();
    }
}
