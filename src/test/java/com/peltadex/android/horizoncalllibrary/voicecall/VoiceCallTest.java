/*
 * Runs whole calls through the app under Robolectric against rig.server. Each test first seeds the
 * server's lines, registered users, accounts or calls, then dials or answers through the rig and
 * waits for voice or for the call's end. It then checks the latest toast, MainActivity's last end
 * reason or number, the call's state in rig.server.calls and the call log. Some tests change the
 * far end mid-call: the server is stopped, the caller leg sends REMOTE_END, or an AudioRecord
 * shadow that always fails is swapped in.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;

import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.fcm.IncomingCallPushTest;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.protocol.ReserveResult;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.time.Duration;

import java.nio.file.Files;
import java.util.List;

import stubserver.CallTable;
import stubserver.VoipSide;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    /**
     * Made fresh before each test and stopped after it, so nothing the rig holds carries over into
     * the next test.
     */
    private CallRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CallRig();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    /**
     * Reads the whole log on every call. Entries are tab-separated lines, so tests match a prefix
     * or a regex against one line.
     */
    private List<String> callLog() throws Exception {
        return Files.readAllLines(Session.callLogFile().toPath());
    }

    @Test
    public void outboundCallRingsIsAnsweredCarriesVoiceAndHangsUp() throws Exception {
        // A number that is neither in voip.lines nor among the registered users is not found, as
        // the next test shows.
        rig.server.voip.lines.add("4479110001");

        rig.dial("4479110001");
        rig.waitForVoice();
        // Hangs up only once the data-used label ends in KB.
        rig.waitFor("data shown", () -> rig.shown(R.id.textViewDataUsed).endsWith("KB"));
        rig.screen.findViewById(R.id.endCallButton).performClick();
        rig.waitForEnd();

        assertTrue(rig.played("android.resource://" + Session.packageName + "/raw/calling"));
        // The server's own record of this conversation must read ENDED after the hang-up.
        assertEquals("ENDED", rig.server.calls.byConversation(CallContext.call.conversationId).state);
        assertEquals("CallerHangUp", MainActivity.lastCallEndReason);
        // The last log line belongs to this call.
        String entry = callLog().get(callLog().size() - 1);
        assertTrue(entry, entry.startsWith("DIALLED\t4479110001\t"));
    }

    @Test
    public void unknownNumberFailsToReserveWithItsMessage() throws Exception {
        rig.dial("4479990000");
        rig.waitForEnd();

        assertEquals(ReserveResult.NotFound.getMessage(rig.main), ShadowToast.getTextOfLatestToast());
        // A failed reserve is logged as a missed outbound call, with 0 in the two fields after the
        // number.
        assertTrue(callLog().get(0).startsWith("MISSED_OUTBOUND\t4479990000\t0\t0\t"));
        assertFalse(rig.played("android.resource://" + Session.packageName + "/raw/calling"));
    }

    @Test
    public void inboundCallIsAnsweredCarriesVoiceAndEndsWhenCallerHangsUp() throws Exception {
        // An inbound call from 4479220002 to 4471001 that is already in the server's table before
        // the app answers it.
        CallTable.Call call = rig.server.calls.add("4479220002", "4471001");

        rig.answer(call);
        rig.waitForVoice();
        assertEquals("ANSWERED", call.state);
        // The socket for role 0, the caller, through which the far end sends REMOTE_END as a meta
        // datagram.
        DatagramSocket caller = CallRig.leg(rig.server, call, 0);
        CallRig.sendMeta(caller, rig.server, (byte) MetaCodes.REMOTE_END);
        rig.waitForEnd();

        assertEquals(Messages.remoteEndedCall, ShadowToast.getTextOfLatestToast());
        // Inbound numbers are logged with a leading plus.
        assertTrue(callLog().get(0).startsWith("ANSWERED\t+4479220002\t"));
        assertEquals("ENDED", call.state);
    }

    @Test
    public void busyLineEndsTheCall() throws Exception {
        rig.server.voip.lines.add("4479110001");
        // Another caller takes the line first. The server marks that call ANSWERED once the line
        // picks up, so the dial below finds the line busy.
        CallTable.Call other = rig.server.calls.add("4479330003", "4479110001");
        CallRig.leg(rig.server, other, 0);
        rig.waitFor("the line to be taken", () -> other.state.equals("ANSWERED"));

        rig.dial("4479110001");
        rig.waitForEnd();

        assertEquals(CallActivity.MSG_BUSY, ShadowToast.getTextOfLatestToast());
        assertEquals("Busy", MainActivity.lastCallEndReason);
    }

    @Test
    public void callWithNoPacketsFor30SecondsIsDropped() throws Exception {
        rig.answer(rig.server.calls.add("4479440004", "4471001"));
        rig.waitForVoice();

        // Stopping the server ends all traffic. After a real 200 ms pause, the main looper's clock
        // is moved 31 seconds, one more than the 30 in the test's name.
        rig.server.stop();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        rig.waitForEnd();

        assertEquals(Messages.callDropped, ShadowToast.getTextOfLatestToast());
        // The third field, the logged duration, is 31: the seconds the clock was moved.
        assertTrue(callLog().get(0).startsWith("ANSWERED\t+4479440004\t31\t"));
    }

    /** AudioRecord as on a phone whose microphone can't be opened. */
    @Implements(AudioRecord.class)
    public static class ShadowNoMicrophone {
        /**
         * Every AudioRecord construction fails with ERROR here. The parameter list must match the
         * framework's native_setup for Robolectric to use this method in its place.
         */
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                                   int channelIndexMask, int audioFormat, int bufferSize, int[] session,
                                   Parcel attribution, long nativeRecord, int maxHistoryMs, int halFlags) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowNoMicrophone.class)
    public void callWithoutMicrophoneEnds() throws Exception {
        rig.server.voip.lines.add("4479110001");
        rig.dial("4479110001");
        rig.waitForEnd();

        assertEquals("Not Supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstCallAfterStartIsChargedOnTheAccountsUnitsInWholeCents() throws Exception {
        VoipSide.Account account = new VoipSide.Account();
        // One 30-second unit at 0.25 a minute costs 0.125. For a call ended before a second unit
        // starts, the expected charge is 13 whole cents, leaving 9.87.
        account.balance = 10;
        account.heldRates[0] = 0.25f;
        account.startUnitSeconds = account.unitSeconds = 30;
        rig.server.voip.accounts.put("4471001", account);
        rig.server.voip.lines.add("4479110001");

        rig.dial("4479110001");
        // Hangs up once the units label has appeared.
        rig.waitFor("units", () -> rig.shown(R.id.textViewUnits).contains("units"));
        rig.screen.findViewById(R.id.endCallButton).performClick();
        rig.waitForEnd();

        assertTrue(callLog().get(0), callLog().get(0).matches("DIALLED\t4479110001\t\\d+\t13\t\\d+"));
        assertEquals(9.87f, CallContext.account.getBalance(), 0.001f);
    }

    @Test
    public void pushDuringACallDoesNotRingOrRenameTheCall() throws Exception {
        rig.server.voip.lines.add("4479110001");
        rig.dial("4479110001");
        rig.waitForVoice();

        // A push for a second call, from 4479000555, arriving mid-call must give null.
        assertNull(IncomingCallPushTest.push(rig.server, rig.server.calls.add("4479000555", "4471001"), "2", "10"));
        rig.screen.findViewById(R.id.endCallButton).performClick();
        rig.waitForEnd();

        // The last call number is still the dialled one, not the pushed caller's.
        assertEquals("4479110001", MainActivity.lastCallNumber);
        assertTrue(callLog().get(0), callLog().get(0).startsWith("DIALLED\t4479110001\t"));
    }

    @Test
    public void plusAndDoubleZeroNumbersReachTheirUserAndLine() throws Exception {
        rig.server.messaging.registered.add("351912345678");
        rig.server.voip.lines.add("49301234567");

        rig.dial("+351912345678");
        rig.waitFor("ringing", () -> rig.shown(R.id.textViewCalling).equals(Messages.ringing));
        rig.screen.findViewById(R.id.endCallButton).performClick();
        rig.waitForEnd();
        rig.dial("0049301234567");
        rig.waitForVoice();
    }

    @Test
    public void callEndsWhenTheCreditRunsOut() throws Exception {
        VoipSide.Account account = new VoipSide.Account();
        // At 6 a minute with one-second units, each unit costs 0.10, so a balance of 0.25 covers
        // about two and a half units before the call must end.
        account.balance = 0.25f;
        account.heldRates[0] = 6;
        account.startUnitSeconds = account.unitSeconds = 1;
        rig.server.voip.accounts.put("4471001", account);
        rig.server.voip.lines.add("4479110001");

        rig.dial("4479110001");
        rig.waitForEnd();

        // The message is looked for among all the instructions the rig recorded, not only in the
        // latest toast.
        assertTrue(rig.instructions.toString(), rig.instructions.contains(Messages.outOfCredit));
        assertEquals("OutOfCredit", MainActivity.lastCallEndReason);
        assertEquals("ENDED", rig.server.calls.byConversation(CallContext.call.conversationId).state);
    }
}
