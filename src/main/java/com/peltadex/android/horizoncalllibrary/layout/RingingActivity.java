/*
 * Shows the caller, marks Session as ringing, and plays the default ringtone with a repeating
 * vibration until the call is accepted or declined. Both buttons stop the ringing first. accept
 * forwards every extra of the starting intent, plus ExtraAnswered, to CallActivity; decline tells
 * the call handler on a worker thread. onDestroy stops the ringing again, which covers a close by
 * any other means.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

/**
 * Rings for an incoming or transferred call. Started with "PhoneNumber" (the formatted number);
 * a transfer also has "ExtraIsTransfer" and "ExtraCallRole". The phone counts as ringing while it shows.
 */
public class RingingActivity extends Activity {

    private Ringtone ringtone;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show();
        Session.setRinging(true);
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // getRingtone may return null, and then the ringtone steps are skipped.
        if (ringtone != null) {
            ringtone.play();
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Pattern: no delay, vibrate 1000 ms, pause 1000 ms; repeat index 0 loops it until cancel
        // is called.
        vibrator.vibrate(new long[] {0, 1000, 1000}, 0);
    }

    /** Shows the caller and the answer and decline buttons. */
    protected void show() {
        setContentView(R.layout.ringing);
        ((TextView) findViewById(R.id.textViewPhoneNumber)).setText(getIntent().getStringExtra("PhoneNumber"));
        findViewById(R.id.buttonAccept).setOnClickListener(v -> accept());
        findViewById(R.id.buttonReject).setOnClickListener(v -> decline());
    }

    /** Opens the call screen on this call, answered. */
    protected void accept() {
        stopRinging();
        // putExtras copies PhoneNumber and any transfer extras, so the call screen gets the same
        // call.
        startActivity(new Intent(this, CallActivity.class).putExtras(getIntent()).putExtra("ExtraAnswered", true));
        finish();
    }

    /** Tells the VoIP server that the user declined, and closes. */
    protected void decline() {
        // Runs off the UI thread, and the ringing stops without waiting for it.
        new Thread(Session.callHandler::decline).start();
        stopRinging();
        finish();
    }

    protected void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
        vibrator.cancel();
        Session.setRinging(false);
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }
}
