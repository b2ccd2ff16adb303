/*
 * Exercises the call features beyond plain voice (holding for a phone call, remote standby,
 * quality levels, secure calls, recording, video, network rejoin, progress tones, conference
 * handoff and the off-net prompt) under Robolectric against the server replacement that CallRig
 * starts. Each test either answers an inbound call through inboundCall and plays the caller's UDP
 * leg itself, or dials out from the launcher and lets the replacement or a test leg play the far
 * end. A 229-byte datagram is a meta message whose first byte is a MetaCodes value, and other
 * lengths carry media. setUp registers the line and the app user on the server. tearDown puts back
 * the static state in CallTask and CallContext that tests change, because that state outlives each
 * test.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SecureContact;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings;
import com.peltadex.android.horizoncalllibrary.SoundResources;
import com.peltadex.android.horizoncalllibrary.crypto.PayloadCipher;
import com.peltadex.android.horizoncalllibrary.fcm.MyFcmListenerService;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.model.MessageType;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.network.UdpChannel;
import com.peltadex.android.horizoncalllibrary.protocol.ProtocolMessage;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;
import com.peltadex.android.horizoncalllibrary.support.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.CallTable;
import stubserver.VoipSide;

/** The call jobs beyond voice, each tried during a call against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CallFeaturesTest {

    /**
     * Added to the replacement's voip lines in setUp, so dialling it reaches a far end that sends
     * voice without any leg played by the test.
     */
    private static final String LINE = "4479110001";
    /**
     * Registered on the messaging side in setUp, so a call to it keeps ringing until a test plays
     * leg role 1 for the call.
     */
    private static final String APP_USER = "4479550005";
    private CallRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CallRig();
        rig.server.voip.lines.add(LINE);
        rig.server.messaging.registered.add(APP_USER);
    }

    @After
    public void tearDown() throws Exception {
        // Tests lower this static to 300 so that control messages come sooner, and later tests
        // expect the 5000 ms value again.
        CallTask.controlIntervalMs = 5000;
        // The conference test leaves a sponsor on the shared call context; clearing it stops that
        // sponsor from reaching later tests.
        CallContext.call.clearSponsor();
        rig.stop();
    }

    private CallTask task() {
        return rig.screen.getCallTask();
    }

    /** An inbound call answered on this phone, with its caller's leg played by the test. */
    private DatagramSocket inboundCall(String caller) throws Exception {
        // The callee 4471001 is the number the server keeps for this phone: the ## test stores its
        // account under it, and endCallConference sends it as host.
        CallTable.Call call = rig.server.calls.add(caller, "4471001");
        rig.answer(call);
        // Returning only after voice was heard means that the call is running before the test
        // starts to read or write on the leg.
        rig.waitForVoice();
        // Role 0 is the caller's leg; the dial tests answer on role 1.
        return CallRig.leg(rig.server, call, 0);
    }

    private void hangUp() throws Exception {
        rig.screen.findViewById(R.id.endCallButton).performClick();
        rig.waitForEnd();
    }

    /**
     * Broadcasts a state change as telephony would, then drains the main looper so that the
     * receivers have run before the test goes on.
     */
    private void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(DatagramSocket leg, CallRig rig, byte[] data) throws Exception {
        // Raw datagrams go to the relay's UDP port, which passes them on to the phone's side of
        // the call.
        leg.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), rig.server.voip.getUdpPort()));
    }

    @Test
    public void phoneCallHoldsTheCallWithStandbyAndIdleResumesIt() throws Exception {
        // The short interval makes the phone repeat its control messages quickly enough for two of
        // them to arrive within receive's deadline.
        CallTask.controlIntervalMs = 300;
        DatagramSocket caller = inboundCall("4479220002");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // Two STANDBY metas must arrive, which shows that the phone keeps sending standby while
        // the call is held, not just once.
        CallRig.receive(caller, d -> CallRig.isMeta(d, MetaCodes.STANDBY));
        CallRig.receive(caller, d -> CallRig.isMeta(d, MetaCodes.STANDBY));
        assertTrue(task().callHeld);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        rig.waitFor("resume", () -> !task().callHeld);

        // Any datagram other than a 229-byte meta shows that media flows again after the resume.
        CallRig.receive(caller, d -> d.length != 229);
    }

    @Test
    public void remoteStandbyPlaysHoldToneAndNextAudioResumes() throws Exception {
        CallTask.controlIntervalMs = 300;
        DatagramSocket caller = inboundCall("4479660006");

        // The meta is padded to 229 bytes with zeros, so the phone sees STANDBY and nothing more.
        CallRig.sendMeta(caller, rig.server, (byte) MetaCodes.STANDBY);
        rig.waitFor("on hold", () -> rig.shown(R.id.textViewCalling).equals(CallActivity.MSG_ON_HOLD));
        assertTrue(shadowOf(CallTask.toneSoundPool).wasResourcePlayed(SoundResources.voice_quality));
        // The test waits for a 4-byte datagram from the phone before it sends anything itself.
        CallRig.receive(caller, d -> d.length == 4);
        // Twenty zero bytes count as far-end audio, which ends the hold: the caller's number is
        // shown again with the 00 prefix and the calling line is cleared.
        send(caller, rig, new byte[20]);

        rig.waitFor("number again", () -> rig.shown(R.id.textViewCallerId).equals("004479660006"));
        assertFalse(task().standbyRequested);
        assertEquals("", rig.shown(R.id.textViewCalling));
    }

    @Test
    public void qualityChangeIsSentAndFarEndQualityIsApplied() throws Exception {
        DatagramSocket caller = inboundCall("4479220002");

        // Setting the level both sends it as a meta to the far end and stores it in Settings.
        task().setQualityLevel(MetaCodes.QUALITY_HIGH);
        CallRig.receive(caller, d -> CallRig.isMeta(d, MetaCodes.QUALITY_HIGH));
        assertEquals(MetaCodes.QUALITY_HIGH, Settings.getInt(SettingKey.CallQuality));
        // The far end's level is applied and shown, overriding the HIGH level set locally just
        // before.
        CallRig.sendMeta(caller, rig.server, (byte) MetaCodes.QUALITY_LOW);

        rig.waitFor("low quality shown", () -> rig.shown(R.id.textViewQuality).equals("Low"));
        assertEquals(MetaCodes.QUALITY_LOW, CallTask.currentQuality);
    }

    @Test
    public void lossLowersQualityByItselfAndACleanLineRaisesIt() throws Exception {
        // These knobs make the replacement lose datagrams during the call, and the phone must
        // lower its own quality to LOW in response.
        rig.server.voip.controlEvery = 5;
        rig.server.voip.loseEvery = 2;

        rig.dial(LINE);
        rig.waitFor("low", () -> CallTask.currentQuality == MetaCodes.QUALITY_LOW);
        // Setting loseEvery to 0 stops the loss, so the phone must climb back to MEDIUM on its
        // own.
        rig.server.voip.loseEvery = 0;
        rig.waitFor("medium again", () -> CallTask.currentQuality == MetaCodes.QUALITY_MEDIUM);
        hangUp();
    }

    @Test
    public void numberWithAKeyMakesTheCallSecureAndEncrypted() throws Exception {
        String key = "0123456789abcdef";
        // The contact is stored with the 00 prefix, the form in which the inbound caller's number
        // is matched.
        Session.addSecureContact(new SecureContact("004479770007", key));

        DatagramSocket caller = inboundCall("4479770007");
        rig.waitFor("secure indicator", () -> rig.screen.findViewById(R.id.imageViewSecureCall).getVisibility() == View.VISIBLE);
        // The filter skips 229-byte metas and the 4-byte datagrams, leaving a media payload that
        // must decrypt with the contact's key.
        byte[] sent = CallRig.receive(caller, d -> d.length != 229 && d.length > 4);
        assertTrue(PayloadCipher.decrypt(sent, key.getBytes("UTF8")).length > 0);
        CallRig.sendMeta(caller, rig.server, (byte) MetaCodes.REMOTE_END);
        rig.waitForEnd();

        assertTrue(ShadowToast.showedToast(Messages.secureCallOn));
        // A secure call writes no call log file.
        assertFalse(Session.callLogFile().exists());
    }

    @Test
    public void hashHashNumberWithoutAKeyIsReservedSecureButRunsPlain() throws Exception {
        VoipSide.Account account = new VoipSide.Account();
        account.balance = 10;
        // The account holds a rate, yet after the ## call heldRate0 is still the 0 that CallRig
        // set, and the call shows no secure indicator.
        account.heldRates[0] = 0.53f;
        rig.server.voip.accounts.put("4471001", account);

        rig.dial("##" + LINE);
        rig.waitForVoice();
        hangUp();

        assertEquals(0f, Session.heldRate0, 0f);
        assertEquals(View.GONE, rig.screen.findViewById(R.id.imageViewSecureCall).getVisibility());
        // The log's first line keeps the dialled number with its ## prefix.
        assertTrue(Files.readAllLines(Session.callLogFile().toPath()).get(0).startsWith("DIALLED\t##" + LINE));
    }

    @Test
    public void recordControlRecordsBothSidesOnlyWhenEnabledAndStopsAtTheEnd() throws Exception {
        DatagramSocket caller = inboundCall("4479880008");
        // With recording disabled, the click must create no folder for this caller.
        Settings.putBoolean(SettingKey.RecordingEnabled, false);
        rig.screen.findViewById(R.id.buttonRecord).performClick();
        Thread.sleep(300);
        File root = new File(Paths.recordingDirectory);
        assertFalse(root.exists() && root.list((dir, name) -> name.startsWith("4479880008_")).length > 0);

        // No second click follows, so the earlier click takes effect once the setting turns true,
        // and exactly one folder named caller_8digits_6digits must appear.
        Settings.putBoolean(SettingKey.RecordingEnabled, true);
        rig.waitFor("recording", () -> root.exists() && root.list((dir, name) -> name.matches("4479880008_\\d{8}_\\d{6}")).length == 1);
        File folder = root.listFiles((dir, name) -> name.startsWith("4479880008_"))[0];
        File mic = new File(folder, "microphone.pcm");
        // Both files must grow past 3200 bytes, so the microphone side and the speaker side are
        // each written.
        rig.waitFor("both sides", () -> mic.length() > 3200 && new File(folder, "speaker.pcm").length() > 3200);
        CallRig.sendMeta(caller, rig.server, (byte) MetaCodes.REMOTE_END);
        rig.waitForEnd();

        assertFalse(Settings.getBoolean(SettingKey.IsRecording));
        // Equal lengths 300 ms apart after the end show that writing to the microphone file has
        // stopped.
        Thread.sleep(300);
        long length = mic.length();
        Thread.sleep(300);
        assertEquals(length, mic.length());
    }

    /**
     * Builds a test frame of length bytes, with the index in byte 0 and fixed values in bytes 2
     * and 3; the video test tracks only the lengths of the frames that come back.
     */
    private static ByteBuffer chunk(int index, int length) {
        byte[] data = new byte[length];
        data[0] = (byte) index;
        data[2] = (byte) 0xFF;
        data[3] = (byte) 0xD8;
        return ByteBuffer.wrap(data);
    }

    @Test
    public void videoFramesRideTheCallAndComeBackUnder1500Bytes() throws Exception {
        cameraReady();

        rig.dial(LINE, true);
        rig.waitFor("video agreed", () -> CallActivity.videoConfig != null
                && CallTask.currentQuality == MetaCodes.QUALITY_VIDEO);
        // Queues frames of 300, 400 and 1600 bytes; only those under 1500 bytes are expected back.
        task().queueOutgoingVideoFrames(Arrays.asList(chunk(0, 300), chunk(1, 400), chunk(2, 1600)));
        List<Integer> lengths = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        // Polling stops at the 400-byte frame or after 5 s. Expecting exactly [0, 300, 400] means
        // a zero-length frame comes first and the 1600-byte frame never appears before the 400.
        while (!lengths.contains(400) && System.currentTimeMillis() < deadline) {
            ByteBuffer frame = task().pollIncomingFrame();
            if (frame == null) {
                Thread.sleep(10);
            } else {
                lengths.add(frame.array().length);
            }
        }

        assertEquals(Arrays.asList(0, 300, 400), lengths);
        hangUp();
    }

    private static void cameraReady() {
        // Grants the permission, declares a camera feature and adds camera 0, so that the call
        // screen can open a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A static videoConfig left by an earlier test would satisfy the "video agreed" wait too
        // early.
        CallActivity.videoConfig = null;
    }

    @Test
    public void videoCallSendsCameraPicturesThatComeBackAndShowAPlainCallSendsNone() throws Exception {
        cameraReady();
        rig.dial(LINE);
        rig.waitForVoice();
        // A plain call must not open the camera even though one is available.
        assertNull(rig.screen.getCamera());
        hangUp();

        rig.dial(LINE, true);
        rig.waitFor("camera", () -> rig.screen.getCamera() != null);
        ImageView video = rig.screen.findViewById(R.id.videoViewVideo);
        rig.waitFor("picture", () -> {
            // 640 × 480 at 1.5 bytes per pixel gives a 460800-byte preview frame. One frame is fed
            // on each poll, with 100 ms of main-looper time, until the video view holds a picture
            // that has come back over the call.
            shadowOf(rig.screen.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return video.getDrawable() != null;
        });
        hangUp();
    }

    /** The phone moves from one network to another, as Android tells the call screen. */
    private void changeNetwork() throws InterruptedException {
        // Waiting for an active call first means the network change lands on a running call.
        rig.waitFor("the call active", CallTask::isCallActive);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Two different networks in a row are reported to every registered callback, so the
            // call screen sees a move after the first network.
            callback.onAvailable(ShadowNetwork.newInstance(1));
            callback.onAvailable(ShadowNetwork.newInstance(2));
        }
    }

    @Test
    public void rejoinMovesTheCallToANewChannel() throws Exception {
        rig.dial(LINE);
        rig.waitForVoice();
        UdpChannel before = task().udpSocket;

        changeNetwork();
        rig.waitFor("new channel", () -> task().udpSocket != before && CallTask.isCallActive());
        // loudestPlayed is a running maximum, so it is reset to make the next wait prove that
        // voice arrives over the new channel.
        rig.loudestPlayed = 0;
        rig.waitForVoice();
        assertNotSame(before, task().udpSocket);
        hangUp();
    }

    @Test
    public void refusedRejoinKeepsTheCallOnItsChannel() throws Exception {
        inboundCall("4479220002");
        UdpChannel before = task().udpSocket;
        // A stale handshake key makes the relay refuse the rejoin attempt.
        CallContext.call.handshakeKey = "stale";

        changeNetwork();
        // The pending flag clears once the attempt is over; the old channel and the open screen
        // must both survive the refusal.
        rig.waitFor("rejoin tried", () -> !CallTask.rejoinPending);
        assertSame(before, task().udpSocket);
        assertFalse(rig.screen.isFinishing());
    }

    @Test
    public void speexProgressToneReceivedWhileRingingPlaysUntilAnswered() throws Exception {
        File tone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.spx");
        // Writes an Ogg Speex file: narrowband mode 0 at 8000 Hz, mono, one frame per packet, no
        // VBR. It holds 100 frames of 160 samples, 16000 samples in all, which is 2 s of a 440 Hz
        // tone at amplitude 8000.
        OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, 1, false);
        writer.open(tone);
        writer.writeHeader("tone");
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(0, 5, 8000, 1);
        short[] pcm = new short[160];
        byte[] packet = new byte[200];
        for (int frame = 0; frame < 100; frame++) {
            for (int i = 0; i < 160; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 8000));
            }
            encoder.processData(pcm, 0, 160);
            writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
        }
        writer.close();
        rig.dial(APP_USER);
        // The ringing resource handed to a MediaPlayer shows that the call is ringing at the
        // callee.
        rig.waitFor("ringing", () -> rig.played("android.resource://" + Session.packageName + "/raw/calling"));

        // The callee's progress media, relayed to this phone as a message push.
        Map<String, String> relayed = rig.server.messaging.relay(APP_USER, "4471001", ProtocolMessage.encodePayload(
                MessageType.ProgressMedia.getValue(), "", "2026-12-15 10-00-00", "tone.spx", Files.readAllBytes(tone.toPath())));
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Each relayed field becomes an extra on the push intent, as a messaging event would carry
        // it to the listener service.
        relayed.forEach(push::putExtra);
        Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);
        // Only the tone can be heard before the callee answers, so a loud sample proves that the
        // relayed Speex tone is playing.
        rig.waitFor("tone played", () -> rig.loudestPlayed > 1000);
        // Role 1 answers the call, which must stop the custom tone player.
        CallRig.leg(rig.server, firstCall(), 1);
        rig.waitFor("answered", () -> CallTask.customTonePlayer == null);
        hangUp();
    }

    /** The first call the server holds (ids start at 1001). */
    private CallTable.Call firstCall() throws Exception {
        // The server records the call asynchronously after the dial, so the lookup is retried
        // until it appears.
        rig.waitFor("the call on the server", () -> rig.server.calls.byConversation(1001) != null);
        return rig.server.calls.byConversation(1001);
    }

    @Test
    public void mp3ProgressTonePlaysThroughMediaPlayerUntilAnswered() throws Exception {
        rig.dial(APP_USER);
        rig.waitFor("ringing", () -> rig.played("android.resource://" + Session.packageName + "/raw/calling"));

        // An mp3 path is played through a MediaPlayer, which the rig records as played media.
        CallTask.playCustomTone("/sdcard/progress.mp3");
        assertTrue(rig.played("/sdcard/progress.mp3"));
        CallRig.leg(rig.server, firstCall(), 1);
        rig.waitFor("answered", () -> CallTask.ringtonePlayer == null);
        hangUp();
    }

    /**
     * Lays out a conference meta in little-endian order. The code byte sits at 0, the host long at
     * 1–8, the remote id long at 9–16 and the balance float at 17–20, 1 + 8 + 8 + 4 = 21 bytes;
     * sendMeta then pads it to 229.
     */
    private static byte[] conference(long host, long remoteId, float balance) {
        return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put((byte) MetaCodes.CONFERENCE)
                .putLong(host).putLong(remoteId).putFloat(balance).array();
    }

    @Test
    public void conferenceFromTheFarEndEndsTheCallAndJoinsTheConference() throws Exception {
        DatagramSocket caller = inboundCall("4479220002");

        CallRig.sendMeta(caller, rig.server, conference(4479220002L, 777, 5f));
        rig.waitForEnd();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The remote id, 777, becomes the number for the call that follows.
        assertEquals("777", next.getStringExtra("PhoneNumber"));
        assertEquals(4479220002L, CallContext.call.getSponsorId());
        // The balance of 5 becomes a credit of 500 for the host, a factor of 100.
        assertEquals(500, Session.getSponsorCredit(4479220002L));
    }

    @Test
    public void conferenceWithNoRemoteIdCountsAsHangUp() throws Exception {
        DatagramSocket caller = inboundCall("4479220002");

        // A remote id of 0 starts no new call, so the far end's conference reads as a plain
        // hang-up.
        CallRig.sendMeta(caller, rig.server, conference(4479220002L, 0, 0f));
        rig.waitForEnd();

        assertEquals(CallActivity.MSG_HANGUP, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void endCallConferenceSendsTheConferenceAndEnds() throws Exception {
        DatagramSocket caller = inboundCall("4479220002");

        // The first argument goes on the wire second: 777 lands at offset 9 and 4471001 at offset
        // 1, as the assertions below read them.
        task().endCallConference(777, 4471001, 2.5f);
        ByteBuffer sent = ByteBuffer.wrap(CallRig.receive(caller, d -> CallRig.isMeta(d, MetaCodes.CONFERENCE)))
                .order(ByteOrder.LITTLE_ENDIAN);
        rig.waitForEnd();

        assertEquals(4471001L, sent.getLong(1));
        assertEquals(777L, sent.getLong(9));
        assertEquals(2.5f, sent.getFloat(17), 0f);
    }

    private boolean promptShown() {
        // Visibility of the off-net prompt layout is the only signal these tests check.
        return rig.screen.findViewById(R.id.relativeLayoutOffnetPrompt).getVisibility() == View.VISIBLE;
    }

    @Test
    public void lineCallPromptShowsAfter15SecondsOfRingingAndGoesWhenAnswered() throws Exception {
        rig.dial(APP_USER);
        CallTable.Call call = firstCall();
        rig.waitFor("ringing", () -> rig.played("android.resource://" + Session.packageName + "/raw/calling"));

        // Advancing the main looper's clock by 15 s fires the prompt's delay without any real 15 s
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(promptShown());
        CallRig.leg(rig.server, call, 1);
        rig.waitFor("prompt hidden", () -> !promptShown());
        hangUp();
    }

    @Test
    public void callAnsweredWithin15SecondsShowsNoPrompt() throws Exception {
        rig.dial(APP_USER);
        CallRig.leg(rig.server, firstCall(), 1);
        rig.waitFor("answered", CallTask::isCallActive);

        // Because the call was answered before the delay ran out, advancing 15 s must leave the
        // prompt hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(promptShown());
        hangUp();
    }
}
