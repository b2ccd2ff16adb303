/*
 * A RingingActivity variant for conference invites, where show lays out the invite and wires its
 * two buttons to accept and decline. Accepting stops the ringing, dials the conference number from
 * PushServiceMonitor and closes the screen; declining only stops the ringing and closes it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.PushServiceMonitor;

/**
 * Rings for an invite to a conference. Started with "ExtraConferenceNumber" and
 * "ExtraInviterNumber" (both formatted); accepting dials the raw number PushServiceMonitor keeps.
 */
public class ConferenceRingingActivity extends RingingActivity {

    @Override
    protected void show() {
        setContentView(R.layout.conference_ringing);
        ((TextView) findViewById(R.id.textViewJoinConference)).setText(getIntent().getStringExtra("ExtraConferenceNumber"));
        ((TextView) findViewById(R.id.textViewInviteUser)).setText(getIntent().getStringExtra("ExtraInviterNumber"));
        findViewById(R.id.buttonAcceptInvite).setOnClickListener(v -> accept());
        findViewById(R.id.buttonRejectInvite).setOnClickListener(v -> decline());
    }

    @Override
    protected void accept() {
        stopRinging();
        // The extras hold formatted numbers for display only, so the number dialled is taken from
        // PushServiceMonitor instead.
        MainActivity.startCall(this, PushServiceMonitor.getConferenceNumber(), false);
        finish();
    }

    /** The invite needs no answer: the screen only closes. */
    @Override
    protected void decline() {
        stopRinging();
        finish();
    }
}
