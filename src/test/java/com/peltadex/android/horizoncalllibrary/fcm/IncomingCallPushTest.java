/*
 * Drives incoming-call pushes through MyFcmListenerService against a stub server and checks what
 * the phone does with each one. The static push helper builds the push extras from a
 * CallTable.Call and starts the service. It waits for any IncomingCallThread, then returns the
 * activity that was started. The test then drives the ringing screen and reads the call's state
 * and the media message from the stub server. Session and CallState are static, so setup and
 * teardown reset the flags the test changes.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.LocalServer;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.protocol.ProtocolMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubserver.CallTable;
import stubserver.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallPushTest {

    /**
     * A fresh stub server for each test; push reads its routing port, and the test reads its call
     * table and messaging log.
     */
    private ServerReplacement server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.startForPush();
        // Session is static and the test later sets this to -1, so each test starts with the value
        // 0 again.
        Session.progressMediaState = 0;
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Both flags are static and outlive the test, so they are cleared here; otherwise the next
        // test would start in a call or ringing.
        Session.setInCall(false);
        Session.setRinging(false);
    }

    /** Pushes the call as the server would to its callee; returns the screen it opened, if any. */
    public static Intent push(ServerReplacement server, CallTable.Call call, String hostKey, String instruction)
            throws Exception {
        // The extras carry the instruction, the server host under hostKey, the call's conversation
        // id, this user's number, the stub's routing port and the caller's number.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("body_loc_key", "NPC")
                .putExtra("1", instruction).putExtra(hostKey, "127.0.0.1")
                .putExtra("4", String.valueOf(call.conversationId)).putExtra("5", "4471001")
                .putExtra("6", String.valueOf(server.getRoutingPort())).putExtra("26", call.callerNumber);
        // The command runs synchronously; any call handling it spawns runs on an
        // IncomingCallThread, which the loop below waits for.
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        // Joining every live IncomingCallThread (up to 10 s each) lets the started activity and
        // the server-side call state settle before the caller asserts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof IncomingCallThread) {
                thread.join(10000);
            }
        }
        // Returns null when the push opened no screen, which is how the refused cases below are
        // detected.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void callPushRingsThenTheUserDeclinesOrAnswers() throws Exception {
        File tone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.spx");
        // Three known bytes let the test recognise the tone file's content in the media message
        // sent to the server.
        Files.write(tone.toPath(), new byte[] {7, 8, 9});
        AppSettings.putString(SettingKey.ChosenCustomProgressMedia, tone.getPath());

        CallTable.Call first = server.calls.add("4470002", "4471001");
        Intent ringing = push(server, first, "2", "10");
        assertEquals(RingingActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals("+4470002", ringing.getStringExtra("PhoneNumber"));
        assertEquals("RINGING", first.state);
        Map<String, String> media = server.messaging.messages.get(0);
        // The media message carries the callee under key 17 and the caller under key 16.
        assertEquals("4471001 4470002", media.get("17") + " " + media.get("16"));
        // This message is only a decoder: setPayload takes key 42's text, and getPayloadContent
        // must give back the tone file's three bytes.
        ProtocolMessage sent = new ProtocolMessage(0, 0, 0, 0, 0, 0, 0, "");
        sent.setPayload(media.get("42"));
        assertArrayEquals(new byte[] {7, 8, 9}, sent.getPayloadContent());

        RingingActivity screen = Robolectric.buildActivity(RingingActivity.class, ringing).setup().get();
        assertEquals("+4470002", ((TextView) screen.findViewById(R.id.textViewPhoneNumber)).getText().toString());
        // The ringing flag is set while the screen is up, and rejecting clears it before the
        // screen finishes.
        assertTrue(Session.isRinging());
        screen.findViewById(R.id.buttonReject).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(Session.isRinging());
        // The decline reaches the stub server asynchronously, so the state is polled rather than
        // read once.
        LocalServer.waitFor(() -> first.state.equals("DECLINED"));

        // The ip key instead of the fqdn, progress media off; this one is answered.
        Session.progressMediaState = -1;
        // The caller already has a plus and the callee a 00 prefix; the screen still shows the
        // caller with a single plus.
        CallTable.Call second = server.calls.add("+4470003", "004471001");
        ringing = push(server, second, "3", "11");
        assertEquals("+4470003", ringing.getStringExtra("PhoneNumber"));
        // Still only the first media message: with progress media off, no second one is sent.
        assertEquals(1, server.messaging.messages.size());
        screen = Robolectric.buildActivity(RingingActivity.class, ringing).setup().get();
        screen.findViewById(R.id.buttonAccept).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // Answering starts the call screen with ExtraAnswered set, so it does not dial out again.
        assertTrue(call.getBooleanExtra("ExtraAnswered", false));
        assertEquals("+4470003", call.getStringExtra("PhoneNumber"));

        // A call is active: the new one does not ring.
        Session.setInCall(true);
        CallTable.Call third = server.calls.add("4470004", "4471001");
        assertNull(push(server, third, "2", "10"));
        // RESERVED means the phone never reported ringing back to the server.
        assertEquals("RESERVED", third.state);

        // Routing refuses the call: the call that an earlier push left in CallState is not rung.
        Session.setInCall(false);
        CallTable.Call earlier = server.calls.add("4470005", "4471001");
        // A stale call index is left in the static CallState so the test can check that this call
        // is not rung in place of the refused one.
        CallState.callIndex = earlier.callIndex;
        // The new call goes to a callee other than this user, so routing refuses it and no screen
        // opens.
        assertNull(push(server, server.calls.add("4470006", "4479999"), "2", "10"));
        assertEquals("RESERVED", earlier.state);
    }
}
