/*
 * Runs the screen of one call. onCreate builds a CallTask that either answers an incoming call or
 * places the dialled number, then starts it, and the static methods let the call code update the
 * screen. Those static methods post to the main looper and act on current, the newest screen still
 * alive, so updates that arrive after it closes are dropped. Video runs through the two handlers:
 * outgoingVideoHandler starts the camera, whose preview frames sendFrame shrinks to grey JPEG
 * chunks for the CallTask, and incomingVideoHandler polls the CallTask for received frames every
 * 100 ms. finishCall closes the screen, first starting a conference that startConference recorded,
 * if there is one.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;
import com.peltadex.android.horizoncalllibrary.support.CallDetails;
import com.peltadex.android.horizoncalllibrary.voicecall.CallTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * The call screen. Started with "PhoneNumber", and "ExtraVideo" true for a video call; an answered
 * call also has "ExtraAnswered" true, and a transfer "ExtraIsTransfer" and "ExtraCallRole" as
 * RingingActivity received them.
 * Its static members may be called from any thread: they act on the screen on the UI thread.
 */
public class CallActivity extends Activity {

    public static final String MSG_BUSY = "The line is busy.";
    public static final String MSG_HANGUP = "The call has ended.";
    public static final String MSG_NO_MICROPHONE = "No microphone can be used.";
    public static final String MSG_ON_HOLD = "On hold";

    /** Set when the far end has agreed to video (VIDEO_INIT). */
    public static volatile VideoConfig videoConfig;
    /** Shows received video frames; sent a message when the voice starts. */
    public static Handler incomingVideoHandler;
    /** Sent a message when the voice starts: a video call then sends the camera's pictures. */
    public static Handler outgoingVideoHandler;

    /**
     * The newest screen created. Every static update reads it when its post runs on the main
     * thread, and onDestroy clears it only if no newer screen has replaced it.
     */
    private static volatile CallActivity current;

    private CallTask callTask;
    private Camera camera;
    /**
     * The camera's preview dimensions, which sendFrame needs in order to sample each frame down to
     * 64x48.
     */
    private Camera.Size previewSize;
    /** A running call that moves to another network rejoins on it. */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // The last default network seen; it stays null until the first callback, which only
        // records it.
        private Network network;

        @Override
        public void onAvailable(Network available) {
            // A rejoin is requested only when a different network replaces a known one while a
            // call is running, not for the first network or for the same one reported again.
            if (network != null && !network.equals(available) && CallTask.isCallActive()) {
                CallTask.requestRejoin();
            }
            network = available;
        }
    };
    /**
     * A conferenceRemoteId of 0 means no conference is pending; startConference sets these fields
     * on the UI thread and finishCall consumes them.
     */
    private long conferenceRemoteId, conferenceHost;
    private float conferenceBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen);
        // Set before the handlers and the CallTask exist, so static updates that the call sends
        // early already reach this screen.
        current = this;
        // Both handlers run on the main thread, and their callbacks return true so that each
        // message counts as handled.
        incomingVideoHandler = new Handler(getMainLooper(), message -> showIncomingVideo());
        outgoingVideoHandler = new Handler(getMainLooper(), message -> startCamera());
        findViewById(R.id.endCallButton).setOnClickListener(view -> callTask.endCall(true));
        // The toggle's checked state is stored under IsRecording on every tap.
        findViewById(R.id.buttonRecord).setOnClickListener(
                view -> Settings.putBoolean(SettingKey.IsRecording, ((ToggleButton) view).isChecked()));

        Session.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Session.audioFocusListener = change -> { };
        // Asks for a transient gain on the voice-call stream; the listener ignores focus changes.
        Session.audioManager.requestAudioFocus(Session.audioFocusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        Intent intent = getIntent();
        String number = intent.getStringExtra("PhoneNumber");
        text(R.id.textViewCallerId, number);
        // An answered call takes its index, quality and role from CallState and the intent, and
        // without a role the screen acts as Callee.
        if (intent.getBooleanExtra("ExtraAnswered", false)) {
            CallState.answer();
            CallRole role = (CallRole) intent.getSerializableExtra("ExtraCallRole");
            // The cast keeps only the low eight bits of the call index.
            CallDetails.initPacketId = (byte) CallState.callIndex;
            boolean transfer = intent.getBooleanExtra("ExtraIsTransfer", false);
            // A transfer keeps the quality that CallState recorded for it; any other answered call
            // starts at medium.
            callTask = new CallTask(this, number, CallState.callIndex,
                    transfer ? CallState.transferQuality : (byte) MetaCodes.QUALITY_MEDIUM,
                    role != null ? role : CallRole.Callee, transfer);
        } else {
            // As dialled: "##" (secure) and "#" prefixes matter until the call is reserved.
            CallContext.call.setConversationNumber(number);
            // A placed call reads its number from the call context set just above.
            callTask = new CallTask(this, true, true);
        }
        callTask.start(new Void[0]);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onDestroy() {
        // The preview callback is removed before release, so no frame reaches sendFrame from a
        // released camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
        }
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        // A newer call screen may already have taken current, so only this screen's own reference
        // is cleared.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    public CallTask getCallTask() {
        return callTask;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Posts to the main looper and looks up current only when the post runs. Updates from any
     * thread therefore touch views on the UI thread, and they are dropped once no screen is alive.
     */
    private static void onScreen(ScreenAction action) {
        new Handler(Looper.getMainLooper()).post(() -> {
            CallActivity activity = current;
            if (activity != null) {
                action.run(activity);
            }
        });
    }

    private interface ScreenAction {
        void run(CallActivity activity);
    }

    private void text(int viewId, String value) {
        ((TextView) findViewById(viewId)).setText(value);
    }

    private void show(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Ends the screen; once the call has wholly finished, a conference it was bridged to starts. */
    public void finishCall() {
        // keepCallRunning returning false means the call has wholly ended; the host then becomes
        // the sponsor, and the conference number is dialled as a voice call.
        if (conferenceRemoteId != 0 && !Session.keepCallRunning()) {
            CallContext.call.setSponsor(conferenceHost, conferenceBalance);
            // The balance is passed as whole hundredths, so 1.5 becomes 150.
            Session.setSponsorCredit(conferenceHost, Math.round(conferenceBalance * 100));
            MainActivity.startCall(this, String.valueOf(conferenceRemoteId), false);
            // Cleared so that a second finishCall does not dial the conference again.
            conferenceRemoteId = 0;
        }
        // finish is skipped when the screen is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    public void showMessage(String message) {
        text(R.id.textViewCalling, message);
    }

    public void startTimer(long base) {
        Chronometer timer = findViewById(R.id.chrono);
        timer.setBase(base);
        timer.start();
    }

    public void updateData(int bytes) {
        // The data line replaces the units line; 2048 bytes shows "2.0 KB".
        show(R.id.textViewDataUsed, true);
        show(R.id.textViewUnits, false);
        text(R.id.textViewDataUsed, String.format(Locale.US, "%.1f KB", bytes / 1024f));
    }

    /** A call placed as video offers video, and an answered call agrees to it, when the setting allows. */
    public boolean supportsVideo() {
        // An answered call qualifies even without ExtraVideo, and the AllowVideoCalls setting can
        // veto both cases.
        return Settings.getBoolean(SettingKey.AllowVideoCalls) && (getIntent().getBooleanExtra("ExtraVideo", false)
                || getIntent().getBooleanExtra("ExtraAnswered", false));
    }

    public void onRemoteHangup() {
        runOnUiThread(() -> showMessage(MSG_HANGUP));
    }

    /** highlight shows the instruction in red. */
    public static void setInstruction(boolean highlight, String instruction) {
        onScreen(a -> {
            TextView view = a.findViewById(R.id.textViewCalling);
            view.setText(instruction);
            // DKGRAY is the normal colour, so a later plain instruction undoes the red.
            view.setTextColor(highlight ? Color.RED : Color.DKGRAY);
        });
    }

    public static void updateUnits(float units, float unitsDelta, boolean visible, long minutes) {
        onScreen(a -> {
            a.show(R.id.textViewUnits, visible);
            a.show(R.id.textViewDataUsed, false);
            // Units of 1.5, a delta of 0.25 and 3 minutes show "1.50 units (+0.25), 3 min", and
            // the data line is hidden.
            a.text(R.id.textViewUnits, String.format(Locale.US, "%.2f units (+%.2f), %d min", units, unitsDelta, minutes));
        });
    }

    public static void setQuality(int quality) {
        String[] names = {"Medium", "Low", "High", "Video"};
        // Quality 2 shows "High", and any value outside 0 to 3 clears the label.
        onScreen(a -> a.text(R.id.textViewQuality, quality >= 0 && quality < names.length ? names[quality] : ""));
    }

    public static void updateChargeRate() {
        onScreen(a -> {
            // No rate is shown until the screen has its CallTask.
            if (a.callTask != null) {
                a.text(R.id.textViewRates, String.format(Locale.US, "%.2f/min", a.callTask.getRate()));
            }
        });
    }

    /** The call resumes: its number shows, and the hold notice goes. */
    public static void setDisplayNumber(String number) {
        onScreen(a -> {
            a.text(R.id.textViewCallerId, number);
            a.text(R.id.textViewCalling, "");
        });
    }

    public static void setCallerName(String name, boolean visible) {
        onScreen(a -> {
            a.text(R.id.textViewCallerIdLabel, name);
            a.show(R.id.textViewCallerIdLabel, visible);
        });
    }

    /** The prompt of a line call that is slow to answer. */
    public static void showLineCallPrompt() {
        onScreen(a -> a.show(R.id.relativeLayoutOffnetPrompt, true));
    }

    public static void hideLineCallPrompt() {
        onScreen(a -> a.show(R.id.relativeLayoutOffnetPrompt, false));
    }

    public static void showStatus(String status, boolean longDuration) {
        // Uses the app context rather than current, so the toast appears even when no call screen
        // is alive.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Session.getContext(), status,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /** The call is being bridged into conference remoteId, hosted (and paid for) by host. */
    public static void startConference(long remoteId, long host, float hostBalance) {
        // The conference is only recorded here; it starts from finishCall once the call has ended.
        onScreen(a -> {
            a.conferenceRemoteId = remoteId;
            a.conferenceHost = host;
            a.conferenceBalance = hostBalance;
        });
    }

    public static void updateSecureIndicator() {
        // The indicator stays hidden while there is no CallTask and shows only when the task
        // reports a secure call.
        onScreen(a -> a.show(R.id.imageViewSecureCall, a.callTask != null && a.callTask.isSecureCall()));
    }

    public static void onVoiceStarted() {
        onScreen(a -> a.text(R.id.textViewCalling, ""));
    }

    /** True when a camera and the permission to use it are there. */
    public static boolean isCameraReady() {
        Context context = Session.getContext();
        // Both are needed: a camera on the device, and the CAMERA permission granted at run time.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** A new video stream starts: the last picture goes. */
    public static void resetVideoRenderer() {
        // Clearing the drawable stops the previous stream's last picture from lingering.
        onScreen(a -> ((ImageView) a.findViewById(R.id.videoViewVideo)).setImageDrawable(null));
    }

    /** A video call's camera starts previewing; each preview frame is sent. */
    private boolean startCamera() {
        // Runs once per screen: an opened camera is kept, and nothing starts without video support
        // and a ready camera. The handler still gets true either way.
        if (camera == null && supportsVideo() && isCameraReady()) {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            try {
                // The preview needs a target to run, and this unbound texture gives it one; frames
                // are read from the callback and never shown.
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException e) {
                Session.logError("CallActivity", "No camera preview", e);
            }
            // Each preview frame goes to sendFrame on the thread that opened the camera, which
            // here is the main thread.
            camera.setPreviewCallback(this::sendFrame);
            camera.startPreview();
        }
        return true;
    }

    /**
     * Once video is agreed, sends a preview frame (NV21) as a 64x48 grey picture: chunk 0, a bare
     * header (index and spare byte), rides with the voice; chunk 1 is index 1, a spare byte and the JPEG.
     */
    private void sendFrame(byte[] frame, Camera camera) {
        // Frames are dropped until the far end has agreed to video.
        if (videoConfig == null) {
            return;
        }
        int[] pixels = new int[64 * 48];
        for (int i = 0; i < pixels.length; i++) {
            // Only the luma plane is sampled, so the picture is grey. With a 640x480 preview,
            // pixel 65 (row 1, column 1) reads source byte 10*640+10 = 6410.
            int luma = frame[(i / 64 * previewSize.height / 48) * previewSize.width + i % 64 * previewSize.width / 64]
                    & 0xFF;
            pixels[i] = Color.rgb(luma, luma, luma);
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        // Chunk 1's header is its index 1 followed by a spare 0 byte, and the JPEG follows at
        // quality 40.
        chunk.write(1);
        chunk.write(0);
        Bitmap.createBitmap(pixels, 64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 40, chunk);
        // Chunk 0 is only its two-byte header: index 0 and a spare byte.
        callTask.queueOutgoingVideoFrames(Arrays.asList(ByteBuffer.wrap(new byte[] {0, 0}),
                ByteBuffer.wrap(chunk.toByteArray())));
    }

    /** Shows each received chunk's JPEG (after its two-byte header), then looks again in 100 ms. */
    private boolean showIncomingVideo() {
        // Once the CallTask has finished, polling stops because the handler does not reschedule
        // itself.
        if (callTask == null || callTask.getStatus() == android.os.AsyncTask.Status.FINISHED) {
            return true;
        }
        ByteBuffer frame;
        // Drains every waiting frame, so only the last one that decodes stays on screen.
        while ((frame = callTask.pollIncomingFrame()) != null) {
            byte[] data = frame.array();
            // Chunks of two bytes or less, such as a bare header chunk, carry no picture and are
            // skipped, as is any JPEG that fails to decode.
            Bitmap picture = data.length > 2 ? BitmapFactory.decodeByteArray(data, 2, data.length - 2) : null;
            if (picture != null) {
                ((ImageView) findViewById(R.id.videoViewVideo)).setImageBitmap(picture);
            }
        }
        // Reschedules itself, so polling continues every 100 ms while the call runs.
        incomingVideoHandler.sendMessageDelayed(Message.obtain(), 100);
        return true;
    }
}
