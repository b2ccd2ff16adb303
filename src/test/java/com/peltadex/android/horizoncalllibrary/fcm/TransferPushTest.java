/*
 * Checks call-transfer pushes, which hand a call over to this phone with a role and the stub's
 * VoIP ports. push builds the extras, starts MyFcmListenerService, and returns the next started
 * activity. When a screen is expected it polls until one starts; otherwise it sleeps a second so a
 * wrongly started screen would still show up. The test reads the ringing screen's extras, the call
 * state on the stub server, and the static CallContext and CallState the push fills in. Teardown
 * clears the static in-call flag that the last case sets.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.LocalServer;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.network.CallContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubserver.CallTable;
import stubserver.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class TransferPushTest {

    private ServerReplacement server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.startForPush();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Session.setInCall(false);
    }

    /** Hands the call over to this phone in the role; returns the screen it opened, waiting a second when none is to open. */
    private Intent push(CallTable.Call call, String role, boolean rings) throws Exception {
        // The VoIP TCP port and UDP port come from the running stub, so the phone can reach it on
        // the ports it picked.
        String port = String.valueOf(server.getVoipPort());
        // Key 35 takes the call index, 36 the conversation id, 38 the caller, 40 this user's
        // number and 41 the role; key 39's value ends up in CallState.transferQuality.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("body_loc_key", "NPT")
                .putExtra("1", "20").putExtra("31", "4470009").putExtra("32", "voip1").putExtra("33", port)
                .putExtra("34", String.valueOf(server.voip.getUdpPort())).putExtra("35", String.valueOf(call.callIndex))
                .putExtra("36", String.valueOf(call.conversationId)).putExtra("37", "0")
                .putExtra("38", call.callerNumber).putExtra("39", "3").putExtra("40", "4471001").putExtra("41", role);
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (rings) {
            // A started screen is awaited by peeking, which leaves it queued for
            // getNextStartedActivity below.
            LocalServer.waitFor(() -> app.peekNextStartedActivity() != null);
        } else {
            // With nothing to wait for, a fixed second gives a wrongly opened screen time to
            // appear before null is expected.
            Thread.sleep(1000);
        }
        return app.getNextStartedActivity();
    }

    @Test
    public void transferPushRingsInItsRole() throws Exception {
        CallTable.Call first = server.calls.add("4470002", "4470009");
        Intent ringing = push(first, "1", true);
        assertEquals(RingingActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals("+4470002", ringing.getStringExtra("PhoneNumber"));
        assertTrue(ringing.getBooleanExtra("ExtraIsTransfer", false));
        // Role 1 makes this phone the callee; role 0 below makes it the caller.
        assertEquals(CallRole.Callee, ringing.getSerializableExtra("ExtraCallRole"));
        assertEquals("RINGING", first.state);
        // The push fills the static CallContext with the call's conversation id before the screen
        // opens.
        assertEquals(first.conversationId, CallContext.call.conversationId);
        // The quality value 3 sent under key 39 is stored here.
        assertEquals(3, CallState.transferQuality);

        CallTable.Call second = server.calls.add("4470003", "4470009");
        assertEquals(CallRole.Caller, push(second, "0", true).getSerializableExtra("ExtraCallRole"));
        assertEquals("RINGING", second.state);

        // A call is active: no screen opens, and the server is not told that this phone rings.
        Session.setInCall(true);
        CallTable.Call third = server.calls.add("4470004", "4470009");
        assertNull(push(third, "1", false));
        // RESERVED shows the phone did not report ringing to the server while busy.
        assertEquals("RESERVED", third.state);
    }
}
