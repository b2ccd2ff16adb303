/*
 * Drives conference-invite pushes through MyFcmListenerService in Robolectric and checks the
 * ringing screen. Accepting opens the call screen for the conference, and rejecting opens nothing.
 * A push that arrives during a call, or that has an unknown instruction or none at all, opens no
 * screen. Every push carries the same other extras and varies only the instruction, inviter and
 * conference.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceRingingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConferencePushTest {

    @After
    public void idle() {
        // Resets the in-call flag after each test, so an assertion that fails while the flag is
        // set cannot leak it into later tests.
        Session.setInCall(false);
    }

    /** Pushes an invite from the inviter to the conference; returns the screen it opened, if any. */
    private static Intent push(String bodyLocKey, String inviter, String conference) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("body_loc_key", bodyLocKey)
                .putExtra("1", "30").putExtra("4", "9001").putExtra("11", "0.2").putExtra("5", "4471001")
                .putExtra("26", inviter).putExtra("30", conference);
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        // Returns null when the push started no activity; each call takes the intent it returns
        // off the record, so later checks see only later starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(ConferenceRingingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void invitePushRingsUntilJoinedOrDeclined() {
        Intent invite = push("NPCC", "4470002", "004470555");
        assertEquals(ConferenceRingingActivity.class.getName(), invite.getComponent().getClassName());
        ConferenceRingingActivity screen = Robolectric.buildActivity(ConferenceRingingActivity.class, invite).setup().get();
        // The screen shows 004470555 as +4470555 and the inviter as +4470002, while the call
        // screen below receives the unchanged 004470555.
        assertEquals("+4470555", text(screen, R.id.textViewJoinConference));
        assertEquals("+4470002", text(screen, R.id.textViewInviteUser));
        assertTrue(Session.isRinging());
        screen.findViewById(R.id.buttonAcceptInvite).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("004470555", call.getStringExtra("PhoneNumber"));
        assertTrue(screen.isFinishing());

        // A lower-case instruction rings too, and 999777 is shown unchanged.
        screen = Robolectric.buildActivity(ConferenceRingingActivity.class, push("npcc", "4470003", "999777")).setup().get();
        assertEquals("999777", text(screen, R.id.textViewJoinConference));
        screen.findViewById(R.id.buttonRejectInvite).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Busy, unknown or missing instructions: nothing opens.
        Session.setInCall(true);
        assertNull(push("NPCC", "4470004", "999778"));
        Session.setInCall(false);
        assertNull(push("NPX", "4470004", "999778"));
        // This push carries no body_loc_key at all.
        Robolectric.buildService(MyFcmListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("1", "30")).create().startCommand(0, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
