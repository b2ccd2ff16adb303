/*
 * Runs one voice call from setup to teardown on a background task thread. The constructors and
 * setupCall reset the shared static state, then runCallLoop reserves outbound calls and opens the
 * UDP channel, recorder and AudioTrack. It then loops: it drains received datagrams into an
 * 18-slot jitter buffer, encodes 20 ms microphone frames, plays decoded audio and sends one
 * datagram every five frames. Meta packets steer quality, hold, busy, conference and video, and
 * control packets feed a loss history that can step quality up or down. UI work goes through
 * publishProgress strings handled in handleProgress, and the finally block always cleans up,
 * charges and logs.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.SecureContact;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings;
import com.peltadex.android.horizoncalllibrary.SoundResources;
import com.peltadex.android.horizoncalllibrary.TextUtil;
import com.peltadex.android.horizoncalllibrary.crypto.PayloadCipher;
import com.peltadex.android.horizoncalllibrary.directory.ManagedNumbers;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.VideoConfig;
import com.peltadex.android.horizoncalllibrary.network.CallContext;
import com.peltadex.android.horizoncalllibrary.network.CallSignaling;
import com.peltadex.android.horizoncalllibrary.network.UdpChannel;
import com.peltadex.android.horizoncalllibrary.notify.CallNotification;
import com.peltadex.android.horizoncalllibrary.playback.PlaybackListener;
import com.peltadex.android.horizoncalllibrary.playback.SpeexFilePlayer;
import com.peltadex.android.horizoncalllibrary.protocol.CallInfo;
import com.peltadex.android.horizoncalllibrary.protocol.CallLeg;
import com.peltadex.android.horizoncalllibrary.protocol.CallListener;
import com.peltadex.android.horizoncalllibrary.protocol.RejoinRequest;
import com.peltadex.android.horizoncalllibrary.protocol.ReserveResult;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;
import com.peltadex.android.horizoncalllibrary.signal.Participant;
import com.peltadex.android.horizoncalllibrary.support.CallDetails;
import com.peltadex.android.horizoncalllibrary.support.CallLogEntry;
import com.peltadex.android.horizoncalllibrary.support.CallResult;
import com.peltadex.android.horizoncalllibrary.support.Conversions;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.PacketTimeout;
import com.peltadex.android.horizoncalllibrary.support.Paths;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Extends CallAsyncTask: doInBackground runs runCallLoop off the UI thread, onProgressUpdate
 * passes each String array from publishProgress to handleProgress, and onPostExecute hands the
 * loop's result code to onCallFinished.
 */
public class CallTask extends CallAsyncTask {

	protected String startTimestamp;
	/**
	 * Charge added by the latest updateUnitsConsumed call, shown rounded by the UpdateUnits
	 * progress step.
	 */
	protected float unitsDelta;
	
	/**
	 * Balance at call start in currency units; for sponsored calls it is sponsor credit stored in
	 * hundredths divided by 100, and the end of runCallLoop multiplies it back by 100 to work out
	 * the remaining credit.
	 */
	public float startingCreditBalance;

	/**
	 * totalUnitsConsumed rounded up to two places by roundTo2Places, kept for display.
	 */
	protected float unitsTotalRounded;

	private static int peakSendLength = 0;
	/**
	 * Largest decrypted payload length seen by handlePacket on secure calls; it only grows.
	 */
	private static int maxEncryptedLength = 0;
	
	// Video frames waiting to be sent.
	private static final ConcurrentLinkedQueue outgoingVideoQueue = new ConcurrentLinkedQueue();
	
	// Received video frames waiting to be rendered.
	private static final ConcurrentLinkedQueue incomingVideoQueue = new ConcurrentLinkedQueue();
	
	static String logTag = CallTask.class.getName();

	/**
	 * Static and volatile so other threads can read it through isCallActive; each constructor and
	 * every rejoin attempt in receivePackets sets it back to false.
	 */
	private volatile static boolean callActive = false;
	/**
	 * Gate for playCustomTone; stopTones clears it, and only the constructors set it again.
	 */
	private volatile static boolean toneEnabled = true;
	/**
	 * Zero-length marker put into the incoming video queue to separate frame groups and to mark
	 * the start of a new video stream.
	 */
	public static final ByteBuffer emptyBuffer = ByteBuffer.allocate(0);

	/**
	 * When true the screen shows data used instead of charges; it also decides which timer task
	 * startUnitTimer schedules.
	 */
	public static boolean useDataDisplay;

	protected static int minJitterDepthBase;
	protected static int maxJitterDepthBase;
	protected static int jitterDepthStep;

	private CallListener callListener;
	/**
	 * When both flags are true, the next receivePackets pass asks the server to rejoin and
	 * rebuilds the UDP channel; requestRejoin sets rejoinPending from outside, and receivePackets
	 * clears it after one attempt.
	 */
	protected static volatile boolean rejoinPending;
	protected static volatile boolean rejoinAllowed;

	/**
	 * Shared static microphone recorder; startRecorder creates it, readMicrophone reads it, and
	 * holdCall and cleanUpCall release it and set it to null.
	 */
	public static AudioRecord recorder = null;
	/**
	 * Last datagram taken from the socket; receivePackets keeps draining until it is null.
	 */
	DatagramPacket receivedPacket;
	DatagramPacket spareDatagram;

	/**
	 * Quality at call start, written back to settings in cleanUpCall after automatic switching or
	 * a video call changed it.
	 */
	private static int initialQuality;

	/**
	 * Set once charging has begun, so a repeated START_COUNTING meta packet does not start
	 * charging again.
	 */
	private boolean countingStarted;

	/**
	 * 0 after setupCall, 1 while an outbound call is being reserved, 2 once voice runs, 3 after
	 * the loop has ended.
	 */
	protected int callState;

	private boolean allowVideo = false;

	/**
	 * Wall-clock time at the start of each loop pass, used for the one-second charge tick, the
	 * jitter reset interval and the hold control interval.
	 */
	private static long lastLoopTimeMs;

	/**
	 * Packets written to the jitter buffer and not yet consumed; handlePacket raises it,
	 * dropOldestPacket lowers it, and receivePackets compares it with minJitterDepth to start
	 * buffered playback.
	 */
	private static int receivedPacketCount;
	/**
	 * Sub-frames left to play: each accepted packet adds 5, one per 320-byte frame, and each
	 * buffered write removes 1, so a multiple of 5 marks a packet boundary.
	 */
	private static int bufferedPacketBalance;

	protected static MediaPlayer ringtonePlayer = new MediaPlayer();
	
	protected static SpeexFilePlayer customTonePlayer;
	
	protected static SoundPool toneSoundPool;

	private final static Object toneLock = new Object();
	/**
	 * busyToneId and holdToneId are sample ids returned by SoundPool.load; the StreamId fields
	 * hold the stream ids returned by SoundPool.play for the same sounds.
	 */
	protected static int busyToneId;
	protected static int holdToneId;
	protected static int busyToneStreamId;
	protected static int holdToneStreamId;
	
	/**
	 * Static quality level shared with the UI; set from settings in setupCall, by remote meta
	 * packets through ProcessMeta and by setQualityLevel.
	 */
	public static int currentQuality;

	protected static int loadPriority = 1;
	/**
	 * First and later charge unit lengths, read from the account in setupCall; startUnitTimer uses
	 * them as the timer's delay and period.
	 */
	protected static int startUnitIntervalSeconds = 1;
	protected static int unitIntervalSeconds = 1;
	/**
	 * While held or on standby, a hold or keep-alive packet goes out at most once per interval,
	 * measured from lastControlTimeMs.
	 */
	protected static long controlIntervalMs = 5000;
	protected static long lastControlTimeMs = System.currentTimeMillis();

	/**
	 * Set by lowerQuality and raiseQuality so cleanUpCall knows to put initialQuality back into
	 * settings.
	 */
	private static boolean qualityAdjusted = false;

	/**
	 * One frame of 16-bit mono PCM at 8000 Hz: 320 bytes is 160 samples, or 20 ms.
	 */
	protected static byte[] micInputBuffer = new byte[320];
	/**
	 * Holds the codec output and then, in sendAudioPacket, the assembled video-plus-audio payload,
	 * possibly encrypted, just before it is sent.
	 */
	protected static byte[] encodedOutBuffer = new byte[32766];
	/**
	 * Five decoded frames of 320 bytes; playDecodedAudio writes the slice at subFrameIndex*320, so
	 * index 3 covers bytes 960 to 1279.
	 */
	protected static byte[] playbackBuffer = new byte[1600];
	protected static byte[] echoReferenceBuffer = new byte[320];
	/**
	 * Zeroed in setupCall; written to the track and the recording whenever no buffered audio is
	 * ready.
	 */
	protected static byte[] silenceBuffer = new byte[320];
	protected static byte[] recordBuffer = new byte[1600];

	/**
	 * Zeroed in setupCall and only its first keepAliveLength bytes are sent; handlePacket stores
	 * received packets of that length in the jitter buffer without stripping a header.
	 */
	protected static byte[] keepAlivePacket = new byte[229];
	protected static int keepAliveLength = 4;

	protected static int resumeDelayCount = 0;

	/**
	 * When true, initAudioTrack builds no AudioTrack and playDecodedAudio skips writing;
	 * determineLowLatencyParams sets it to false before each call.
	 */
	protected static volatile boolean lowLatencyMode = false;
	protected static volatile int nativeSampleRate = 0;
	protected static volatile int nativeFramesPerBuffer = 0;

	/**
	 * Guards the one-time creation of recordingPath in getRecordPath.
	 */
	private final static Object stateLock = new Object();

	private static int recordBufferSize = -1;
	private static int playBufferSize = -1;

	/**
	 * Together with a DropNPacket setting above zero, makes receivePackets discard every nth
	 * datagram to simulate loss.
	 */
	public static boolean dropTestEnabled = false;
	
	protected boolean callHeld = false;
	protected boolean standbyRequested = false;
	protected boolean secureCall = false;

	/**
	 * minJitterDepth is how many packets must be buffered before playback starts;
	 * minJitterDepthTarget is how many adjustJitterBuffer leaves at its low watermark; setupCall
	 * resets both.
	 */
	protected static int baseJitterDepth = 1;
	protected static int maxJitterDepth = 2;
	protected static int minJitterDepth = baseJitterDepth;
	protected static int minJitterDepthTarget = maxJitterDepth;

	/**
	 * Count of video pieces queued for rendering, reset when a new video stream starts.
	 */
	private static volatile int metaPacketCount = 0;

	/**
	 * Stops the main loop at its next check; set by hangups, a remote end, busy, the drop timeout
	 * and any exception.
	 */
	protected boolean callEnding = false;
	/**
	 * For outbound calls, lets the reserve skip the prompt; when false, startOutgoingCall also
	 * shows the number with a plus and stores it as recent.
	 */
	protected boolean retryAllowed= true;
	protected boolean showCallPrompt = false;
	protected boolean echoCancelEnabled = false;

	/**
	 * startUnitTimer only starts charging while this is true; startOutgoingCall copies it from the
	 * reserved call.
	 */
	protected boolean isActive = true;
	protected AudioTrack audioTrack = null;

	protected UdpChannel udpSocket = null;
	/**
	 * Runs the data display or charge task; onCallFinished cancels it.
	 */
	protected Timer unitTimer = new Timer();
	protected double tickCount = 0;
	protected double unitsAccumulator = 0;

	protected boolean sponsoredCall = false;
	public float remainingSponsorCredit = 0;

	// Recording state
	private volatile boolean micRecordingStarted = false;
	/**
	 * Each recording flag starts its writer task once; after that frames are only queued on
	 * micQueue or speakerQueue.
	 */
	private volatile boolean speakerRecordingStarted = false;
	private String recordingPath = "";
	private boolean callInfoSent = false;
	private boolean videoInitReceived = false;

	/**
	 * Listens for phone state changes; registered in setupCall and unregistered in cleanUpCall.
	 */
	private BroadcastReceiver incomingCallReceiver = new IncomingCallReceiver(this);

	/**
	 * Time of the last secure-state check in updateSecureState; 0 until the first one.
	 */
	private long lastMetaTimeMs = 0;

	/**
	 * With waitingForPacket, lets receivePackets stop buffered playback when the first packet of a
	 * pass was short.
	 */
	protected boolean shortPacketSeen = false;

	private int packetsReceivedCount=0;

	/**
	 * Number of valid bytes in encodedOutBuffer; it grows when video is put in front and changes
	 * again after encryption.
	 */
	protected int speexOutputLength = 0;
	/**
	 * frameCounter counts encoded frames and sendAudioPacket sends and resets it at 5;
	 * subFrameIndex picks the decoded slice and cycles 0 to 4.
	 */
	protected int frameCounter = 0;
	protected int subFrameIndex = 0;

	protected boolean waitingForPacket = false;
	protected boolean playingBuffered = false;

	/**
	 * Number of extra silent packet periods skipped after the first keep-alive before a short
	 * frame is sent as ordinary audio.
	 */
	private int dtxSkipCount = Settings.getInt(SettingKey.DtxSkip);
	private int retryCount = 0;

	private boolean keepAliveSent = false;

	private boolean autoSwitchAllowed = Settings.getBoolean(SettingKey.AllowAutomaticQualitySwitching);
	private boolean autoSwitchEnabled = Settings.getBoolean(SettingKey.EnableAutomaticQualitySwitching);
	/**
	 * Net count of lossy against clean control periods; reaching +2 or -2 steps quality down or
	 * up.
	 */
	private int lossTrend = 0;
	protected int controlCounter = 0;
	private int controlPacketCount = 0;
	protected int holdPacketCount = 0;
	protected int debugCounter = 0;
	/**
	 * Loss percentages as Float, one per control period including missed ones, averaged into
	 * Session.averagePacketLoss when the call ends.
	 */
	private ArrayList lossHistory = new ArrayList();

	/**
	 * Ring of 18 slots addressed by jitterWriteIndex and jitterReadIndex; slots are replaced by
	 * reference with payloads of any length, not refilled in place.
	 */
	protected byte[][] jitterBuffer = new byte[18][229];
	protected int jitterReadIndex=0;
	protected int jitterWriteIndex=0;
	/**
	 * Low watermarks in packets and sub-frames since the last adjustment; adjustJitterBuffer reads
	 * them and resets them to 18 and 90.
	 */
	protected int minPacketsInBuffer=18;
	protected int maxPacketsInBuffer=18*5;
	/**
	 * adjustJitterBuffer runs at most once per this period, and only at a packet boundary.
	 */
	long resetIntervalMs = 6000;
	long lastResetTimeMs = System.currentTimeMillis();
	/**
	 * Charge so far, truncated to five places; cleanUpCall charges it to the account rounded up to
	 * two places unless the call is sponsored.
	 */
	public float totalUnitsConsumed = 0;

	/**
	 * Delivers the delayed SHOW_LINE_CALL_PROMPT message set by scheduleHangupTimeout.
	 */
	protected final Handler uiHandler = new CallHandler(this);
	protected CallActivity activity;
	private final boolean isCaller;
	protected CallResult callResult;
	private final boolean isOutbound;

	private final boolean allowSecureCalls;
	protected String phoneNumber;

	protected int callId;
	protected long chargedCallCredit = 0;

	/**
	 * Reason reported when the call ends; outbound calls start with Busy until something else sets
	 * it.
	 */
	protected String endReason;
	private CallRole callRole = CallRole.Caller;
	private byte callKind = 0;

	/**
	 * elapsedRealtime when charging started, 0 until then; the duration in the call log is only
	 * computed when it is above 0.
	 */
	public long callStartTime = 0;

	protected long elapsedAtStart = 0;

	protected Speex speexCodec = new Speex();

	/**
	 * Ticked on each receive pass that gets no datagram and reset when one arrives; on expiry the
	 * call ends as dropped.
	 */
	protected PacketTimeout dropTimeoutTimer = new PacketTimeout(30000);

	/**
	 * Added to every payload length by addTxBytes and addRxBytes, so a 4-byte keep-alive counts as
	 * 32 bytes.
	 */
	protected final int headerSize = 28;

	public int txBytes = 0;
	public int rxBytes = 0;
	
	/**
	 * Filled on the call thread and drained by the mic and speaker recording tasks.
	 */
	ConcurrentLinkedQueue micQueue;
	ConcurrentLinkedQueue speakerQueue;

	/**
	 * Builds a call whose signalling is handled elsewhere: isOutbound is false, so runCallLoop
	 * skips reservation and opens the UDP channel at once. A caller keeps the given role and
	 * starts with rejoinPending set, so the first receivePackets pass sends a rejoin request if
	 * rejoining is allowed; anyone else becomes Callee.
	 */
	public CallTask(CallActivity activity, String phoneNumber, int callId, byte quality, CallRole callRole, boolean isCaller)
	{

		txBytes = 0;
		rxBytes = 0;
		elapsedAtStart = 0;
		chargedCallCredit = 0;
		this.isCaller = isCaller;
		if (this.isCaller)
		{
			this.callRole = callRole;
		}
		else
		{
			this.callRole = CallRole.Callee;
		}

		// Both video queues are static, so frames left from the previous call are dropped here.
		outgoingVideoQueue.clear();
		incomingVideoQueue.clear();
		
		allowSecureCalls = Settings.getBoolean(SettingKey.AllowSecureCalls);
		allowVideo = Settings.getBoolean(SettingKey.AllowVideoCalls);
		
		micQueue = new ConcurrentLinkedQueue();
		speakerQueue = new ConcurrentLinkedQueue();

		// Recording starts switched off
		Settings.putBoolean(SettingKey.IsRecording, false);

		isActive = true;
		toneEnabled = true;
		callActive = false;
		this.activity = activity;
		isOutbound = false;
		callResult = CallResult.ANSWERED;

		// The given quality stands for a Callee; setupCall replaces it with the stored setting for
		// a Caller, or with 0 when forceDefaultQuality is set.
		currentQuality = quality;
		initialQuality = currentQuality;

		// Must be set before setupCall, which reads it to choose where the starting balance comes
		// from.
		sponsoredCall=false;

		setupCall();

		// Set after setupCall, which reads the number from CallContext rather than from this
		// field.
		this.phoneNumber = phoneNumber;
		this.callId = callId;

		if (this.isCaller)
		{
			rejoinPending = true;
		}
		else
		{
			rejoinPending = false;
		}
		rejoinAllowed = Settings.getBoolean(SettingKey.AllowCallRejoining);
	}

	/**
	 * Builds an outbound call to the number in CallContext; runCallLoop reserves it through
	 * startOutgoingCall, and callResult stays DIALLED unless the reserve fails.
	 */
	public CallTask(CallActivity activity, boolean retryAllowed, boolean showCallPrompt)
	{
		txBytes = 0;
		rxBytes = 0;
		isCaller = false;

		outgoingVideoQueue.clear();
		incomingVideoQueue.clear();

		allowSecureCalls = Settings.getBoolean(SettingKey.AllowSecureCalls);
		allowVideo = Settings.getBoolean(SettingKey.AllowVideoCalls);
		
		micQueue = new ConcurrentLinkedQueue();
		speakerQueue = new ConcurrentLinkedQueue();

		// Recording starts switched off
		Settings.putBoolean(SettingKey.IsRecording, false);


		setActivity(activity);
		isActive = true;
		toneEnabled= true;
		callActive = false;
		isOutbound = true;
		callResult = CallResult.DIALLED;
		this.retryAllowed = retryAllowed;
		endReason = "Busy";
		this.showCallPrompt = showCallPrompt;
		rejoinPending = false;
		rejoinAllowed = Settings.getBoolean(SettingKey.AllowCallRejoining);
		// Read before setupCall so that the starting balance is taken from sponsor credit for
		// sponsored calls.
		sponsoredCall = CallContext.call.isSponsored();
		CallManager.prepareCall();
		callRole = CallRole.Caller;
		setupCall();
	}

	/**
	 * Only raises the flag; the rejoin itself runs on the call thread during the next
	 * receivePackets pass, and only if rejoinAllowed.
	 */
	public static void requestRejoin() {
		rejoinPending = true;
	}


	public static boolean isCallActive(){
		return callActive;
	}

	/**
	 * Creates a pool of up to five streams on the music stream and loads the busy and hold sounds;
	 * the hold sound plays from the HoldCall progress step.
	 */
	private static void loadTones()
	{
		toneSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		busyToneId = toneSoundPool.load(Session.getContext(), SoundResources.signal_warning, loadPriority);
		holdToneId = toneSoundPool.load(Session.getContext(), SoundResources.voice_quality, loadPriority);
		toneSoundPool.setVolume(busyToneId, 1f,1f);
	}

	/**
	 * Records callStartTime, shows the timer and a first display or charge through refreshDisplay,
	 * then schedules either a per-second data display task or the charge task. With a 60 s first
	 * unit and 30 s units, the charge task runs at 60 s, 90 s, 120 s and so on.
	 */
	private void startUnitTimer() 
	{
		if (isActive)
		{
			countingStarted = true;
			callStartTime = SystemClock.elapsedRealtime();
			publishProgress(new String[]{"StartTimer"});
			refreshDisplay();
			// Time refreshDisplay took, measured from callStartTime.
			elapsedAtStart = SystemClock.elapsedRealtime() - callStartTime;
			if (useDataDisplay)
			{
				unitTimer.scheduleAtFixedRate(new DataDisplayTimerTask(this), 0, 1000);
			}
			else
			{
				unitTimer.scheduleAtFixedRate(new UnitChargeTimerTask(this), startUnitIntervalSeconds * 1000, unitIntervalSeconds * 1000);
			}
		}
	}

	/**
	 * Resets the low-latency values to zero and false, so initAudioTrack builds a normal
	 * AudioTrack and the codec is initialised without low latency.
	 */
	@SuppressLint("NewApi")
	private void determineLowLatencyParams()
	{
		nativeFramesPerBuffer = 0;
		nativeSampleRate = 0;
		lowLatencyMode = false;

		Session.logDebug(logTag, "determineLowLatencyParameters(): nativeSampleRate==" + nativeSampleRate +", nativeFramesPerBuffer==" +nativeFramesPerBuffer );
	}


	/**
	 * Runs DelayedStartTask once, 500 ms later, on a one-thread scheduler; shutdown still lets the
	 * delayed task run and then frees the thread.
	 */
	private void scheduleDelayedStart() 
	{
		ScheduledExecutorService scheduler =
				Executors.newScheduledThreadPool(1);

		scheduler.schedule(new DelayedStartTask(this),500, TimeUnit.MILLISECONDS); 
		scheduler.shutdown();
	}

	/**
	 * Builds the recording path once per call and caches it under stateLock; a leading 00 of the
	 * normalised number is removed, then _ and a file timestamp are appended inside
	 * Paths.recordingDirectory.
	 */
	private String getRecordPath(){
		synchronized(stateLock) {
			if(TextUtil.isEmpty(recordingPath)){
				String number = CallContext.call.normalizeNumber(CallContext.call.getDisplayNumber());
				String time = Conversions.toFileTimestamp(Calendar.getInstance());
				if(number.startsWith("00")){
					number = number.replaceFirst("00", "");
				}
				String fileName = number + "_" + time;
				recordingPath = Paths.recordingDirectory + fileName;
				return recordingPath;
			}
			return recordingPath;
		}
	}

	/**
	 * Levels 0 and 1 have their own rates; any other value, including the video level, uses the
	 * level-2 rate.
	 */
	private static float getHeldRate(){
		if(currentQuality == 0){
			return Session.heldRate0;
		}else if(currentQuality == 1){
			return Session.heldRate1;
		}
		return Session.heldRate2;
	}

	/**
	 * Same selection as getHeldRate, but from the active rates.
	 */
	private static float getActiveRate(){
		if(currentQuality == 0){
			return Session.activeRate0;
		}else if(currentQuality == 1){
			return Session.activeRate1;
		}
		return Session.activeRate2;
	}

	/**
	 * Short 200 ms buzz to signal a quality change; any failure is only logged.
	 */
	private void vibrate(){
		try
		{
			Vibrator vibration = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibration.vibrate(200);
		}
		catch (Exception e)
		{
			Session.logException(logTag, "Exception notifying with vibration", e);
		}
	}
	
	/**
	 * Stops the track only if it is not already stopped, then releases it and clears the field so
	 * later calls do nothing.
	 */
	private void releaseTrack(){
		if(audioTrack != null){
			if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
				audioTrack.stop();					
			}
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	/**
	 * Stops only while recording, then releases and nulls the shared recorder so startRecorder
	 * builds a fresh one on resume.
	 */
	private void releaseRecorder(){
		try
		{
			if(recorder != null){
				if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
					recorder.stop();
				}
				recorder.release();
				recorder = null;					
			}
		}
		catch (NullPointerException e) {
			Session.logDebug(logTag, "NPE releasing the mic! " + e);
		}
	}

	/**
	 * Truncates toward zero at five decimals through the float's decimal string, so 0.0333333
	 * becomes 0.03333 without binary digits creeping in.
	 */
	public static float roundTo5Places(float dbl) {
		BigDecimal bd = new BigDecimal(Float.toString(dbl));
		bd = bd.setScale(5, BigDecimal.ROUND_DOWN);
		return bd.floatValue();
	}

	/**
	 * Dispatches on the first byte read as unsigned: codes up to LAST_QUALITY are quality levels
	 * chosen by the remote side, reserved codes go to an empty handler, and the rest carry loss
	 * statistics, call end, charging start, standby, busy, conference bridging or video start.
	 */
	private void handleMetaPacket(byte metaByte, byte[] data)
	{
		Session.logDebug(logTag, "Received meta packet " + metaByte);
		int meta = Conversions.toUnsigned(metaByte);
		if(meta <= MetaCodes.LAST_QUALITY)
		{
			if(speexCodec != null)
			{
				// The encoder switches at once on the call thread; the UI and currentQuality
				// follow through the ProcessMeta step.
				applyQuality(meta);
				publishProgress(new String[]{"ProcessMeta", Integer.toString(meta)});
			}
		}
		else if(meta <= MetaCodes.LAST_RESERVED)
		{
			handleUnusedMeta(meta);
		}
		else if(meta == MetaCodes.CONTROL)
		{
			// Get the number of packets received since the last control packet
			int rxd = udpSocket.getReceivedSinceLastCheck();
			udpSocket.setReceivedCount(0);

			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			// Little-endian layout: meta byte, packets per period, packets sent so far by the
			// remote side, its quality, then two lengths; only the first two integers feed the
			// loss figure.
			byte metaCode = byteBuffer.get();
			int packetsPerPeriod = byteBuffer.getInt();
			int txd = byteBuffer.getInt();
			byte currentQuality = byteBuffer.get();
			int txdLength = byteBuffer.getInt();
			int rxdLength = byteBuffer.getInt();

			Session.logDebug(logTag, "Contrl Packet: " + packetsPerPeriod + "," + txd + "," + currentQuality + "," + txdLength + "," + rxdLength);
			float loss = 0;

			// Calculate percentage loss based on expected number of packets
			controlPacketCount++;
			// Counts control packets that never arrived: with 250 packets per period, 1000 sent
			// and controlPacketCount now 3, diffSent is 1000/250 - 3 = 1.
			int diffSent = (txd / packetsPerPeriod) - controlPacketCount;

			if(diffSent > 0)
			{
				// Spreads the received count over all missed periods plus this one: rxd 450 over
				// 250 * 2 expected gives 10 percent loss.
				loss = 100 - ((((float) rxd / (packetsPerPeriod * (diffSent + 1))) * 100));
				// Each missed period adds the same loss to the history and counts toward
				// lossTrend, even when automatic switching is off.
				for(int i = 0; i < diffSent; i++)
				{
					controlPacketCount++;
					if(loss>0){
						lossHistory.add(loss);
					}else{
						lossHistory.add(0f);
					}
					lossTrend++;
				}
				Session.logDebug(logTag, "Previous " + diffSent +  " Control Packet(s) dropped.");
			}
			else
			{

				// Plain period: rxd 240 of 250 expected gives 4 percent loss.
				loss = 100 - ((((float)rxd / (packetsPerPeriod)) * 100));

			}

			Session.logDebug(logTag,"Rxd since last control packet Rxd: " + rxd);
			Session.logDebug(logTag,"Rxd loss: " + loss + "%" );
			// More packets than expected give a negative loss, which is stored as 0.
			if(loss > 0)
			{
				lossHistory.add(loss);
			}
			else
			{
				lossHistory.add(0f);
			}
			
			// Only the Caller adjusts quality, and only with both automatic switching settings on.
			if(autoSwitchAllowed && autoSwitchEnabled && callRole == CallRole.Caller)
			{
				if(loss > Settings.getInt(SettingKey.Quality_Switch_Threshold))
				{
					lossTrend++;
				}
				else
				{
					lossTrend--;
				}

				// Two net lossy periods, such as two in a row above the threshold, step quality
				// down; two net clean ones step it up; either way the trend starts again at 0.
				if(lossTrend >= 2)
				{
					lowerQuality();
					lossTrend=0;
				}
				else if(lossTrend <= -2)
				{
					raiseQuality();
					lossTrend=0;
				}
			}
		}
		else if(meta == MetaCodes.REMOTE_END)
		{
			// The loop stops at its next check, and the message ends the call on screen.
			callEnding = true;
			publishProgress(new String[]{Messages.remoteEndedCall});
		}
		else if(meta == MetaCodes.START_COUNTING)
		{
			Session.logDebug(logTag,"StartCounting Received.  countingStarted: " +  countingStarted);
			if(!countingStarted)
			{
				// startUnitTimer then runs on the UI thread through the StartCounting step.
				isActive = true;
				publishProgress(new String[]{"StartCounting"});
				countingStarted = true;
			}
		}
		else if(meta == MetaCodes.STANDBY)
		{
			Session.logDebug(logTag,"StandBy Received");
			publishProgress(new String[]{"HoldCall"});
			// The loop switches to keep-alives; the next audio packet calls resumeCall.
			standbyRequested = true;
		}
		else if(meta == MetaCodes.BUSY)
		{
			endReason = "Busy";
			callEnding = true;
			publishProgress(new String[]{CallActivity.MSG_BUSY});
		}
		else if(meta == MetaCodes.CONFERENCE)
		{
			// Little-endian layout: meta byte, host number, remote id, host balance.
			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byte headerByte = byteBuffer.get(); //Meta Byte

			long hostNumber = byteBuffer.getLong();
			long remoteId = byteBuffer.getLong();
			float hostBalance = byteBuffer.getFloat();

			if(remoteId > 0){// The call can be bridged into a conference
				CallActivity.startConference(remoteId, hostNumber, hostBalance);
				endReason = "CallEndStartConference";
				callEnding = true;
				publishProgress(new String[]{CallActivity.MSG_HANGUP});
			}else{
				// A remote id of 0 or less means the remote side simply hung up.
				endReason = "CalleeHangUp";
				callEnding = true;
				publishProgress(new String[]{CallActivity.MSG_HANGUP});

				if(this.activity != null){
					this.activity.onRemoteHangup();
				}	
			}
		}
		else if(meta == MetaCodes.VIDEO_INIT)
		{
			// Handled once per call and only above SDK 16; if the activity supports video, the
			// call switches to QUALITY_VIDEO through setQualityLevel.
			if(!videoInitReceived && Build.VERSION.SDK_INT > 16){
				videoInitReceived = true;
				if(activity.supportsVideo()){
					CallActivity.videoConfig = VideoConfig.create();
					setQualityLevel(MetaCodes.QUALITY_VIDEO);
				}
			}
		}
	}
	
	/**
	 * Queues a copy of the 320-byte slice just played, or the shared silence buffer, for
	 * SpeakerRecordingTask; the copy matters because playbackBuffer is overwritten on every frame.
	 * The writer task starts on the first queued frame.
	 */
	private void recordSpeakerAudio(final int offset, final boolean silence, final String path){

		if(Settings.getBoolean(SettingKey.RecordingEnabled) && Settings.getBoolean(SettingKey.IsRecording)){
			// Make sure there is a directory.
			File recordLocation = new File(path);
			if(!recordLocation.exists()){
				recordLocation.mkdirs();
			}
			byte[] tempRecord = new byte[320];
			if(silence){
				speakerQueue.offer(ByteBuffer.wrap(silenceBuffer));
			}else{
				System.arraycopy(playbackBuffer, offset, tempRecord, 0,320);
				speakerQueue.offer(ByteBuffer.wrap(tempRecord));
			}

			if(!speakerRecordingStarted){
				speakerRecordingStarted = true;
				Executors.newSingleThreadExecutor().execute(new SpeakerRecordingTask(this, path));
			}
		}
	}
	
	/**
	 * True when data usage is to be shown for an outbound call, when the held rate is zero, when
	 * charging is off, or for an inbound call that is not charged; callers use it to choose the
	 * data display over charging.
	 */
	public static boolean shouldPlayLocalTone(boolean playRingtone)
	{
		if (
				(playRingtone && CallContext.call.showDataUsage)
						|| (playRingtone && getHeldRate() == 0f)
						|| (!CallContext.account.chargesEnabled)
						|| (!playRingtone && !CallContext.account.isInboundCharged())
				)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Rounds up at two decimals, so 0.12345 becomes 0.13 and any part of a hundredth counts as a
	 * whole one.
	 */
	public static float roundTo2Places(float dbl) {
		BigDecimal bd = new BigDecimal(Float.toString(dbl));
		bd = bd.setScale(2, BigDecimal.ROUND_CEILING);
		return bd.floatValue();
	}

	/**
	 * Stops any tone, then plays an mp3 looped through MediaPlayer on the voice call stream, or an
	 * spx through SpeexFilePlayer; other extensions play nothing. Because stopTones clears
	 * toneEnabled, a second call does nothing until a constructor sets the flag again.
	 */
	public static void playCustomTone(String path) 
	{
		Session.logDebug(logTag,"Will attempt to play custom progress media: " + path);
		if (CallTask.toneEnabled) 
		{
			try
			{
				stopTones();

				if (path.endsWith(".mp3"))
				{
					Uri tone = Uri.parse(path);
					synchronized(toneLock)
					{
						ringtonePlayer = new MediaPlayer();
						if (ringtonePlayer != null)
						{
							ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							ringtonePlayer.setDataSource(Session.getContext(), tone);
							ringtonePlayer.prepare();
							ringtonePlayer.setLooping(true);
							ringtonePlayer.start();
						}
					}
				}
				else if (path.endsWith(".spx"))
				{
					synchronized(toneLock){
						customTonePlayer = new SpeexFilePlayer(-1, 1, false, 0, path);
						customTonePlayer.play(new PlaybackListener[] {});
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				Session.logException(logTag, "PlayCustomCallTone Exception", e);
			}
			catch (SecurityException e)
			{
				Session.logException(logTag, "PlayCustomCallTone Exception", e);
			}
			catch (IllegalStateException e)
			{
				Session.logException(logTag, "PlayCustomCallTone Exception", e);
			}
			catch (IOException e)
			{
				Session.logException(logTag, "PlayCustomCallTone Exception", e);
			}
		}
	}
	
	/**
	 * The first call stores the time, so the equality test makes it run at once; after that the
	 * state is recomputed only when more than 500 ms have passed.
	 */
	private void updateSecureState(String phoneNumber) {

		long time = new Date().getTime();

		if (lastMetaTimeMs == 0) {
			lastMetaTimeMs = time;
		}

		// Re-evaluate at most every 500 ms
		if (lastMetaTimeMs == time || time - lastMetaTimeMs > 500) {
			boolean previous = secureCall;
			// A call is secure when the contact group has the VP-SEC prefix or the number is a
			// known secure one, and only when secure calls are allowed; each switch on or off
			// updates the UI once.
			secureCall = (CallContext.call.getContactGroup().startsWith("VP-SEC") || Session.isSecureNumber(phoneNumber)) && allowSecureCalls;
			if (!previous && secureCall) {
				activity.runOnUiThread( new SecureCallOnTask(this));
				CallActivity.updateSecureIndicator();
			} else if (previous && !secureCall) {
				activity.runOnUiThread(new SecureCallOffTask(this));
				CallActivity.updateSecureIndicator();
			}
			lastMetaTimeMs = new Date().getTime();
		}
	}
	
	/**
	 * Queues a copy of the current microphone frame for MicRecordingTask, starting that task on
	 * the first frame; nothing happens unless recording is both enabled and switched on.
	 */
	private void recordMicAudio(String path) {
		if (Settings.getBoolean(SettingKey.RecordingEnabled) && Settings.getBoolean(SettingKey.IsRecording)) {

			// Make sure there is a directory.
			File recordLocation = new File(path);
			if(!recordLocation.exists()){
				recordLocation.mkdirs();
			}
			byte[] tempRecord = new byte[320];
			System.arraycopy(micInputBuffer, 0, tempRecord, 0,320);
			micQueue.offer(ByteBuffer.wrap(tempRecord));

			if(!micRecordingStarted){
				micRecordingStarted = true;
				Executors.newSingleThreadExecutor().execute(new MicRecordingTask(this, path));
			}
		}
	}

	public static void setCallActive(boolean isCallActive) {
		callActive = isCallActive;
	}
	
	/**
	 * Opens the shared recorder at 8000 Hz, 16-bit mono and starts it; returns false when no audio
	 * source initialises.
	 */
	public static boolean startRecorder(){
		boolean started = false;

        recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A minimum buffer under 800 bytes, including error codes below zero, is replaced by 2240
        // bytes.
        if(recordBufferSize < 800) {
            recordBufferSize = 2240;
        }

        // Try the audio sources from the highest to the lowest
        for(int audioSource=7;audioSource>=0; audioSource--)
        {
            recorder = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
            {
                recorder.startRecording();
                started = true;
                break;
            }
            else
            {
                Session.logDebug(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + audioSource);
                recorder.release();
            }
        }

		return started;
	}

	/**
	 * Under toneLock, clears toneEnabled and stops and releases the ringtone player, the tone pool
	 * and the custom tone player, nulling each one; an IllegalStateException is logged.
	 */
	public static void stopTones()
	{
		try
		{
			synchronized(toneLock)
			{
				toneEnabled = false;

				if (ringtonePlayer != null)
				{
					ringtonePlayer.stop();
					ringtonePlayer.release();
					ringtonePlayer = null;
				}

				if (toneSoundPool != null)
				{
					toneSoundPool.stop(busyToneStreamId);
					toneSoundPool.stop(holdToneId);
					toneSoundPool.unload(busyToneStreamId);
					toneSoundPool.unload(holdToneStreamId);
					toneSoundPool.release();
					toneSoundPool = null;
				}

				if (customTonePlayer != null)
				{
					customTonePlayer.stop();
					customTonePlayer = null;
				}
			}
		}
		catch (IllegalStateException e)
		{
			Session.logException(logTag, "StopTone", e);
		}
	}

	private void handleUnusedMeta(int meta)
	{

	}

	/**
	 * Builds the pool if needed and plays the busy sound with loop count 1, which in SoundPool
	 * means one repeat, then vibrates for 500 ms; any exception is only logged.
	 */
	protected static void playBusyTone()
	{
		try
		{
			if (toneSoundPool == null)
			{
				loadTones();
			}
			busyToneStreamId = toneSoundPool.play(
					busyToneId, 1f, 1f, 1, 1, 1.0f);

			Vibrator vibration = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibration.vibrate(500);
		}
		catch (Exception e)
		{

			Session.logException("IpPhone", "PlayBusyTone Exception", e);
		}
	}

	public int getCallState()
	{
		return callState;
	}

	/**
	 * False before the codec object exists; otherwise it reports the codec's own ready flag.
	 */
	public boolean isCodecReady()
	{
		if (speexCodec == null)
		{
			return false;
		}
		else
		{
			return speexCodec.isReady;
		}
	}

	/**
	 * Frees the microphone; with callHeld set, the loop stops audio and sends hold packets every
	 * control interval.
	 */
	public void holdCall(){
		releaseRecorder();
		Session.logDebug(logTag,"Call Held");
		callHeld = true;
	}	

	/**
	 * Runs on the call thread when audio arrives during standby. If the call was held it waits up
	 * to 2 s on this object's monitor, or until notified, before reopening the microphone, then
	 * clears the hold and standby flags.
	 */
	public void resumeCall(){
		Session.logDebug(logTag,"Call Resumed");
		if(callHeld){
			synchronized (this)
			{
				try 
				{	
					wait(2000);
				} 
				catch (InterruptedException e) 
				{	
					Session.logException(logTag, "Wait failed on ResumeCall()", e);	
				}
			}
			startRecorder();
		}
		publishProgress(new String[]{"Resumed!"});
		standbyRequested = false;
		callHeld = false;
		resumeDelayCount = 0;

		MainActivity.refreshTabs();
	}

	/**
	 * Sends the out-of-credit notice on its own thread so the caller does not block on the socket,
	 * then stops tones and recording and lets the loop end.
	 */
	public void endCallOutOfCredit()
	{
		endReason = "OutOfCredit";
		if (udpSocket != null)
		{
			Thread socketCloser = new Thread(new OutOfCreditTask(this));
			socketCloser.start();
		}

		stopTones();
		Settings.putBoolean(SettingKey.IsRecording, false);
		callEnding = true;
	}

	/**
	 * Sends the hangup on a separate thread and repeats HangupTask's follow-up at 1, 2, 3 and 4 s;
	 * it also resets call details and the dialpad, hangs up the signalling connection and marks
	 * the session finished, while the loop's finally block does the rest.
	 */
	public void endCall(boolean send)
	{
		endReason = "CallerHangUp";
		if (udpSocket != null)
		{
			Thread socketCloser = new Thread(new HangupTask(this));
			socketCloser.start();

		}
		CallDetails.stopSession();
		CallDetails.reset();

		cancelHangupTimeout();
		stopTones();

		HangupRepeatTask runnable = new HangupRepeatTask(this);

		ScheduledExecutorService hangupRepeater = Executors.newSingleThreadScheduledExecutor();
		hangupRepeater.schedule(runnable, 1, TimeUnit.SECONDS);
		hangupRepeater.schedule(runnable, 2, TimeUnit.SECONDS);
		hangupRepeater.schedule(runnable, 3, TimeUnit.SECONDS);
		hangupRepeater.schedule(runnable, 4, TimeUnit.SECONDS);
		hangupRepeater.shutdown();

		Settings.putBoolean(SettingKey.IsRecording, false);

		DialpadFragment.resetDialpad();
		Session.setInCall(false);

		callEnding = true;
		if(CallSignaling.activeConnection != null){
			CallSignaling.activeConnection.hangup();
		}
		
		Session.setCallFinished(true);
		Session.setInCall(false);

	}

	/**
	 * Called from runCallLoop's finally block: logs the outbound result, frees tones, recorder and
	 * track, restores quality settings, charges the account, closes the socket, unregisters the
	 * receiver, frees the codec and returns the audio mode to normal.
	 */
	protected void cleanUpCall()
	{
		if (isOutbound)
		{
			MainActivity.recordCallEnd(
					MainActivity.getInstance(),
					CallContext.call.getDisplayNumber(),
					endReason,
					chargedCallCredit);
			chargedCallCredit = 0;
		}
		
		stopTones();
		Settings.putBoolean(SettingKey.IsRecording, false);
		releaseRecorder();
		releaseTrack();

		// A video call stores QUALITY_VIDEO in settings, so the starting quality is put back here.
		if(Session.forceDefaultQuality){
			Settings.putInt(SettingKey.CallQuality, 0);
		}else{
			int currentQuality = Settings.getInt(SettingKey.CallQuality);
			if(currentQuality == MetaCodes.QUALITY_VIDEO){
				Settings.putInt(SettingKey.CallQuality,initialQuality);
			}
		}

		CallNotification.cancel(activity);

		// Sponsored calls are settled against sponsor credit at the end of runCallLoop instead.
		if (!CallContext.call.isSponsored())
		{
			CallContext.account.charge(roundTo2Places(totalUnitsConsumed));
		}

		if (udpSocket != null)
		{

			Session.logDebug(logTag,"Packets In : " + udpSocket.getPacketsIn());
			Session.logDebug(logTag,"Packets Out: " + udpSocket.getPacketsOut());
			udpSocket.close();
			udpSocket = null;
		}

		if(currentQuality != initialQuality && qualityAdjusted)
		{
			Settings.putInt(SettingKey.CallQuality, initialQuality);
			qualityAdjusted = false;
		}

		try{

			Session.getContext().unregisterReceiver(incomingCallReceiver);
		}catch (Exception e) {
			Session.logException(logTag, "Unable to unregister IncomingCallReceiver", e);
		}

		if (speexCodec != null)
		{
			speexCodec.release();
		}

		if (Session.audioManager == null) {
			Session.audioManager = (AudioManager) Session.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
		}
		Session.audioManager.setMode(AudioManager.MODE_NORMAL);
		Session.audioManager.abandonAudioFocus(Session.audioFocusListener);
		Session.restoreAudio(Session.audioManager);
	}

	public boolean isSecureCall()
	{
		return secureCall;
	}

	protected boolean isOutboundCall()
	{
		return isOutbound;
	}

	public byte getCallKind()
	{
		return callKind;
	}

	public CallResult getCallResult()
	{
		return callResult;
	}

	public CallListener getCallListener()
	{
		return callListener;
	}

	/**
	 * 0 for Caller, 1 for every other role.
	 */
	public byte getRoleCode()
	{
		if (callRole == CallRole.Caller)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Returns -2 when an outbound reserve fails, -4 when no recorder starts, -3 when the recorder
	 * is not initialised, and 0 after a normal or failed call, since exceptions are caught here.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	protected Integer runCallLoop(Void... params) 
	{
		try 
		{
			android.os.Process
			.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			if(sponsoredCall){
				// Sponsor credit is stored in hundredths, so 500 becomes a balance of 5.00.
				startingCreditBalance = (float) Session.getSponsorCredit(CallContext.call.getSponsorId())/100;
			}else{
				startingCreditBalance = CallContext.account.getBalance();
			}
			Session.logDebug(logTag,"Using Sponsored Call: " + sponsoredCall);

			Session.setCallFinished(false);

			// Outbound calls reserve first; ringing stops and recording is switched off before the
			// UDP channel opens.
			if (isOutboundCall())
			{
				if(!startOutgoingCall(retryAllowed))
				{
					stopTones();
					Settings.putBoolean(SettingKey.IsRecording, false);
					return -2;
				}

				Session.logDebug(logTag, "Call setup complete, starting UDP:");
				stopTones();
				Settings.putBoolean(SettingKey.IsRecording, false);
				udpSocket = new UdpChannel(CallContext.call.getUdpHost(), CallContext.call
						.getUdpPort(), 10);

			}
			else
			{
				udpSocket = new UdpChannel(CallContext.call
						.getUdpHost(), CallContext.call.getUdpPort(), 10);
			}

			String otherPartyNumber = CallContext.call.getConversationNumber();
			// Numbers starting with 1555 are translated before the secure call lookup
			if(TextUtil.isNumeric(otherPartyNumber) && String.valueOf(Long.parseLong(otherPartyNumber)).startsWith("1555")){
				otherPartyNumber = String.valueOf(Session.translateNumber(Long.parseLong(otherPartyNumber)));
			}
			updateSecureState(otherPartyNumber); 
			Session.setInCall(true);

			if(Session.audioManager==null)
			{
				Session.audioManager=(AudioManager) Session.getContext().getSystemService(
						Context.AUDIO_SERVICE);
			}

			// Devices needing it use MODE_IN_CALL; others from API 11 use MODE_IN_COMMUNICATION.
			if (DeviceQuirks.useInCallMode()) 
			{
				Session.audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			else if (Build.VERSION.SDK_INT >= 11)
			{
				Session.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}

			Session.audioManager.setMicrophoneMute(false);
			determineLowLatencyParams();
			initAudioTrack(); 

			if (!startRecorder())
			{
				publishProgress(new String[]{"Not Supported"});
				return -4;
			}
			
			// Sent once the recorder is running and before any voice packets.
			sendInitPacket();

			if (recorder.getState()!=AudioRecord.STATE_INITIALIZED)
			{
				publishProgress(new String[]{CallActivity.MSG_NO_MICROPHONE});
				return -3;
			}

			//Start making the unit charge timer
			startUnitTimer();
			// The echo delay buffer adds five frames per packet of jitter depth, so a setting of 4
			// with depth 1 gives 9 frames.
			int localQuality = Session.toSpeexQuality(currentQuality);
			int tailSize = Settings.getInt(SettingKey.EchoTailLength);
			int bufferInFrames = Settings.getInt(SettingKey.EchoDelayBufferSize) + (minJitterDepth * 5);
			speexCodec.init(localQuality, tailSize, bufferInFrames, lowLatencyMode, true);
			publishProgress(new String[]{"UpdateQuality"});
			publishProgress(new String[]{"UpdateChargeRate"});
			callState = 2;

			long lastUnitTime = 0;

			scheduleDelayedStart();
			CallActivity.onVoiceStarted();
			Session.logDebug(logTag, "Starting voice.");

			CallActivity.incomingVideoHandler.sendMessage(Message.obtain());
			CallActivity.outgoingVideoHandler.sendMessage(Message.obtain());
			
			// Each pass is paced by the blocking 20 ms microphone read in readMicrophone.
			while (!callEnding && Session.keepCallRunning())
			{
				lastLoopTimeMs = System.currentTimeMillis();
				updateSecureState(otherPartyNumber);

				if (!callHeld && !standbyRequested)
				{
					// Order matters: receiving first lets encodeFrame decode the packet at
					// jitterReadIndex in this pass, and playDecodedAudio writes the slice just
					// decoded before the read index moves on.
					receivePackets();
					readMicrophone();
					encodeFrame();
					playDecodedAudio();
					sendAudioPacket();

					// tickUnits runs at most once per second of loop time.
					if (lastLoopTimeMs >= lastUnitTime + 1000)
					{
						tickUnits();
						lastUnitTime = lastLoopTimeMs;
					}
				}
				else
				{
					// While held or on standby no audio flows; a hold or keep-alive packet goes
					// out at most once per control interval, with the loop sleeping 500 ms between
					// checks.
					if (lastLoopTimeMs >= lastControlTimeMs + controlIntervalMs)
					{

						if (callHeld)
						{
							sendHoldPacket();
						}
						else if (standbyRequested)
						{
							udpSocket.send(keepAlivePacket, keepAliveLength, false);
							addTxBytes(keepAliveLength);
							receivePackets();
						}
						lastControlTimeMs = System.currentTimeMillis();
					}

					synchronized (this)
					{
						wait(500);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure in the loop ends the call as dropped; the finally block still cleans up.
			callEnding = true;
			Session.logException(logTag, "IpPhone Main", e);
			endReason = "CallDropped";
		}
		finally 
		{

			Session.setInCall(false);
			callState=3;
			CallSignaling.release();
			callEnding = true;
			cleanUpCall();

			// Average of all recorded losses: 10, 4 and 0 give 4.6666665.
			if(lossHistory != null && lossHistory.size() > 0)
			{
				float overAll = 0;

				for(Iterator it = lossHistory.iterator(); it.hasNext();)
				{
					Float c = (Float) it.next();
					overAll += c;
				}	

				Session.averagePacketLoss = String.valueOf(overAll/lossHistory.size());
			}else{
				Session.averagePacketLoss = "0.00";
			}

			// Resets the drop test so the next call does not discard packets.
			Settings.putInt(SettingKey.DropNPacket, 0);

			int dura = 0;
			if(callStartTime > 0){
				dura = (int) ((SystemClock.elapsedRealtime() - callStartTime) / 1000);// Seconds since the call started
			}
			// Charge in hundredths: 0.12345 rounds up to 0.13, which gives 13.
			int chg = Math.round(roundTo2Places(totalUnitsConsumed) * 100);
			int bytes = this.rxBytes + txBytes;
			
			if(!secureCall){
				Session.saveCallLog(new CallLogEntry(getCallResult(), 
							  CallContext.call.getDisplayNumber(),dura,chg,
							  bytes));
			}
			
			if(CallContext.call.isSponsored()){
				// Remaining sponsor credit in hundredths: a 5.00 start and a charge of 13 leave
				// 487.
				int credit = (int) (startingCreditBalance*100) -  chg;
				Session.setSponsorCredit(CallContext.call.getSponsorId(), credit);
				CallContext.call.clearSponsor();
				Session.logDebug(logTag, "Remaining Sponsor Credit: " + remainingSponsorCredit);
				Session.logDebug(logTag, "Remaining Sponsor Credit Integer: " + credit);
			}

			// PostCallTask runs 10 s after the call, on its own scheduler thread.
			Executors.newSingleThreadScheduledExecutor().schedule(new PostCallTask(this), 10, TimeUnit.SECONDS);

			try{
				// When no MainActivity instance exists the call-ended UI task is skipped.
				MainActivity.getInstance().runOnUiThread(new CallEndedUiTask(this));
			}catch(NullPointerException e){

			}

			Session.setCallFinished(true);
			Session.setInCall(false);

		}
		return 0;
	}

	/**
	 * Counts the payload plus headerSize, so 50 bytes of audio add 78.
	 */
	protected void addTxBytes(int bytes){
		txBytes += (bytes + headerSize);
	}

	/**
	 * Sends the conference handover on its own thread with the ids needed to bridge, and tidies
	 * the prompt, tones, recording and dialpad.
	 */
	public void endCallConference(long remoteId, long hostNumber, float hostBalance)
	{
		endReason = "CallEndStartConference";
		if (udpSocket != null)
		{
			Thread socketCloser = new Thread(new ConferenceHangupTask(this, remoteId, hostNumber, hostBalance));
			socketCloser.start();

		}
		cancelHangupTimeout();
		stopTones();
		Settings.putBoolean(SettingKey.IsRecording, false);
		DialpadFragment.resetDialpad();
	}

	public void setCallListener(CallListener listener)
	{
		this.callListener = listener;
	}

	public void setActivity(CallActivity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the UI thread after runCallLoop returns: clears the init packet id so sendInitPacket
	 * skips it, stops the timer, closes the call screen and turns the speaker off.
	 */
	protected void onCallFinished(Integer result)
	{
		super.onPostExecute(result);
		CallDetails.initPacketId = -1;
		stopTones();
		Session.setInCall(false);
		unitTimer.cancel();

		activity.finishCall();
		DialpadFragment.resetDialpad();
		callStartTime = 0;

		stopTones();
		Settings.putBoolean(SettingKey.IsRecording, false);

		if (Session.audioManager != null)
		{
			Session.audioManager.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Stores one received datagram in the jitter slot at jitterWriteIndex and advances the ring
	 * unless the packet is marked as video.
	 */
	protected void handlePacket(DatagramPacket packet){

		// Accepted when byte 2 is -1 or byte 3 is -40, or while fewer than 18 packets are
		// buffered; other packets are dropped so unread slots are not overwritten.
		if(packet.getData()[2] == -1 || packet.getData()[3] == -40 || receivedPacketCount < 18)
		{
			// Insert the packet's audio bytes into the jitterBuffer
			if(packet.getLength() != keepAliveLength && (secureCall || packet.getLength() > MetaCodes.META_LENGTH))
			{
				if(!secureCall && packet.getLength() > MetaCodes.META_LENGTH)
				{
					byte[] strippedData = stripPacketHeader(packet.getData());
					if(strippedData != null){
						jitterBuffer[jitterWriteIndex] = strippedData;	
					}
				}
				else if(secureCall){
					String conversationNumber = CallContext.call.getConversationNumber();

					// Uses the same 1555 translation as runCallLoop so the key lookup matches the
					// one used when sending.
					String keyNumber = TextUtil.isNumeric(conversationNumber)
							&& String.valueOf(Long.parseLong(conversationNumber)).startsWith("1555")
							? String.valueOf(Session.translateNumber(Long.parseLong(conversationNumber)))
							: conversationNumber;
					
					byte[] encryptedData = new byte[packet.getLength()];

					System.arraycopy(packet.getData(), 0, encryptedData, 0, packet.getLength());

					byte[] decryptedData = decryptPayload(encryptedData, Long.parseLong(keyNumber));
					packet.setData(decryptedData);
					if(maxEncryptedLength < decryptedData.length)
					{
						maxEncryptedLength = decryptedData.length;
					}

					if(decryptedData.length > MetaCodes.META_LENGTH)
					{
						byte[] strippedData = stripPacketHeader(decryptedData);
						if(strippedData != null){
							jitterBuffer[jitterWriteIndex] = strippedData;
						}	
					}
					else
					{
						// A short decrypted payload is stored as it is, with no video header to
						// strip.
						jitterBuffer[jitterWriteIndex] = decryptedData;	
					}
				}
			}
			else
			{
				jitterBuffer[jitterWriteIndex] = packet.getData();
			}
			
			// Packets marked with 0xFF 0xD8 carry video and do not advance the jitter buffer
			if((packet.getData()[2] != -1 || packet.getData()[3] != -40))
			{
				// Ring wrap: index 17 plus one gives 18, which becomes 0.
				jitterWriteIndex++;
				if(jitterWriteIndex >= 18)
				{
					jitterWriteIndex -= 18;
				}

				receivedPacketCount++;
				// Five sub-frames per packet, matching the five 320-byte slices decoded from it.
				bufferedPacketBalance += 5;
			}
		}
	}

	/**
	 * Clears the queue once more than 10 entries are waiting, then offers the frame list ten
	 * times, each copy between two empty markers, so two frames give 40 entries.
	 */
	public void queueVideoFrames(List videoFrames)
	{
		if(incomingVideoQueue.size() > 10){
			incomingVideoQueue.clear();
		}
		for (int k = 0; k < 10; k++) // Queue the frames 10 times, each time wrapped in empty marker buffers
		{
			incomingVideoQueue.offer(emptyBuffer);
			for (ByteBuffer frame : (List<ByteBuffer>) videoFrames) {				
				incomingVideoQueue.offer(frame);
			}
			incomingVideoQueue.offer(emptyBuffer);
		}
	}

	/**
	 * With vibrate set it only buzzes for 500 ms. Otherwise a charged call with a rate, or an
	 * uncharged outbound call without the ringtone flag, first gets the busy tone and a 2 s wait,
	 * then the ringing sound loops until stopTones.
	 */
	protected void playRingtone(boolean outbound, boolean playRingtone, boolean vibrate) 
	{
		if (vibrate)
		{
			try
			{
				Vibrator vibration = (Vibrator) Session.getContext()
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibration.vibrate(500);
			}
			catch (Exception e)
			{
				Session.logException(logTag, "Exception vibrating phone", e);
			}
		}
		else
		{
			try
			{
				if (CallContext.account.chargesEnabled && getRate() > 0.0)
				{
					playBusyTone();

					try
					{
						synchronized (this)
						{
							wait(2000);
						}
					}
					catch (InterruptedException e)
					{
						Session.logException(logTag, "Error during wait()", e);
					}
				}
				if (!CallContext.account.chargesEnabled && outbound && !playRingtone)
				{
					playBusyTone();

					try
					{
						synchronized(this) {
							wait(2000);
						}
					}
					catch (InterruptedException e)
					{
						Session.logException(logTag, "Error during wait()", e);
					}
				}

				// The ringing sound is the app's raw calling resource, played looped on the voice
				// call stream.
				Uri tone = Uri.parse("android.resource://" + Session.packageName + "/raw/calling");
				synchronized(toneLock){
					ringtonePlayer = new MediaPlayer();
					if (ringtonePlayer != null)
					{
						ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						ringtonePlayer.setDataSource(Session.getContext(), tone);
						ringtonePlayer.prepare();
						ringtonePlayer.setLooping(true);
						ringtonePlayer.start();
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				Session.logException(logTag, "PlayRingtone Exception", e);
			}
			catch (SecurityException e)
			{
				Session.logException(logTag, "PlayRingtone Exception", e);
			}
			catch (IllegalStateException e)
			{
				Session.logException(logTag, "PlayRingtone Exception", e);
			}
			catch (IOException e)
			{
				Session.logException(logTag, "PlayRingtone Exception", e);
			}
		}
	}


	/**
	 * Dispatches progress steps on the UI thread by the first string; any text not listed is taken
	 * as a final status, which closes the call screen and shows it.
	 */
	protected void handleProgress(String... values) 
	{
		try 
		{
			String step = values[0];

			if(step.equals("UpdateData")) 
			{
				activity.updateData((txBytes + rxBytes));
			}
			else if (step.equals("UpdateUnits")) 
			{
				// Whole minutes since charging began, for example 150 s gives 2.
				long minutesRounded = (SystemClock.elapsedRealtime() - callStartTime) / 60000;
				CallActivity
				.updateUnits(
						unitsTotalRounded,
						roundTo2Places(roundTo5Places(unitsDelta)),
						true,
						minutesRounded);
			}
			else if (step.equals("InstructionSetConnecting")) 
			{

				CallActivity.setInstruction(false,
						Messages.connecting);
			}
			else if (step.equals("InstructionSetCalling")) 
			{
				CallActivity.setInstruction(false,
						Messages.calling);
			}
			else if (step.equals("InstructionSetRinging")) 
			{
				CallActivity.setInstruction(false,
						Messages.ringing);
			}
			else if (step.equals("StartTimer")) 
			{
				Session.setInCall(true);
				activity.startTimer(callStartTime);
			}
			// Applies the quality selected by the remote side
			else if(step.equals("ProcessMeta")) 
			{
				// Applies the remote quality to the UI and to currentQuality after
				// handleMetaPacket has already retuned the encoder.
				int meta = Integer.parseInt(values[1]);
				CallActivity.setQuality(meta);
				currentQuality = meta;
				CallActivity.updateChargeRate();

			}else if(step.equals("UpdateQuality")) {
				CallActivity.setQuality(currentQuality);
			}else if(step.equals("UpdateChargeRate")) {
				CallActivity.updateChargeRate();
			}else if(step.equals("StartCounting")) {
				startUnitTimer();
				CallActivity.updateChargeRate();
			}else if(step.equals("HoldCall")) {
				// The hold sound plays once, loop count 0.
				if (toneSoundPool == null)
				{
					loadTones();
				}
				holdToneStreamId = toneSoundPool.play(
						holdToneId, 1f, 1f, 1, 0, 1.0f);			
				activity.showMessage(CallActivity.MSG_ON_HOLD);

			}else if(step.equals("ShowMessage")) {
				String message =  values[1];
				if(message != null){
					activity.showMessage(message);
				}
			}else if(step.equals("Resumed!")) {

				// Shows the dialled number for outbound calls and the conversation number
				// otherwise, normalised, translated and prefixed with 00; anything that does not
				// parse as a number is shown as it is.
				String displayNumber = "";
				if (isOutbound)
				{
					displayNumber = CallContext.call.getDisplayNumber();
				}
				else
				{
					displayNumber = CallContext.call.getConversationNumber();

				}

				try{
					displayNumber = CallContext.call.normalizeNumber(displayNumber);
					displayNumber = String.valueOf(Session.translateNumber(Long.parseLong(displayNumber)));
					if(!displayNumber.startsWith("00")){
						displayNumber = "00" + displayNumber;
					}

				}catch(NumberFormatException e){
					// Not a number, keep it as it is
				}
				CallActivity.setDisplayNumber(displayNumber);

				if(Session.audioManager==null){Session.audioManager=(AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);}
				Session.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 20,0);

			}else if(step.equals("HideLineCallPrompt")){

				CallActivity.hideLineCallPrompt();				
			}
			else if(step.equals("Cancel"))
			{
				activity.finishCall();
			}
			else
			{
				activity.finishCall();
				CallActivity.showStatus(step, false);
			}
		}
		catch (Exception e)
		{
			Session.logException(logTag, "Progress Update", e);
		}
	}

	/**
	 * Numbers starting with # or ## are not dialable; 00, + and everything else are, so *123 is
	 * dialable and #123 is not.
	 */
	protected boolean isDialable(String phoneNumber)
	{
		boolean result = false;

		if (phoneNumber.startsWith("##"))
		{
			result = false;
		}
		else if (phoneNumber.startsWith("00"))
		{
			result = true;
		}
		else if (phoneNumber.startsWith("+"))
		{
			result = true;
		}
		else if (phoneNumber.startsWith("#"))
		{
			result = false;
		}
		else
		{
			result = true;
		}

		return result;
	}



	/**
	 * Takes the video part off a received payload, queues it for rendering and returns only the
	 * audio bytes, or null when nothing audio remains.
	 */
	protected byte[] stripPacketHeader(byte[] inBuffer)
	{
		byte[] remaining;
		// A packet below the meta limit carrying the 0xFF 0xD8 marker is video only
		if(inBuffer[0] < CallActivity.videoConfig.getMetaLimit() && inBuffer[2] == -1 && inBuffer[3] == -40)
		{
			byte[] metaPacket = new byte[inBuffer.length];
			System.arraycopy(inBuffer, 0, metaPacket, 0, inBuffer.length);

			ByteBuffer byteBuffer = ByteBuffer.wrap(metaPacket);
			
			if(Build.VERSION.SDK_INT > 16){
				metaPacketCount++;
				incomingVideoQueue.offer(byteBuffer);
			}
			remaining = null;
		}
		else
		{
			// The first four bytes hold the length of the video data that precedes the audio
			byte[] lengthBytes = new byte[4];
			System.arraycopy(inBuffer,0,lengthBytes,0,4);	
			int videoLength = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

			// A 60-byte buffer whose first four bytes read 20 gives 20 bytes of video from offset
			// 4 and 36 bytes of audio; a length of 0 or one past the end gives null, and the
			// caller leaves the slot as it was.
			if(videoLength > 0 && videoLength <= inBuffer.length - 4){
				byte[] outData = new byte[videoLength];
				System.arraycopy(inBuffer, 4, outData, 0, outData.length);

				remaining = new byte[inBuffer.length-(videoLength+4)];
				System.arraycopy(inBuffer, videoLength+4, remaining, 0, remaining.length);

				ByteBuffer byteBuffer = ByteBuffer.wrap(outData);
				// A 0 0 0xFF 0xD8 start marks a new video stream
				if(inBuffer[4] == 0 && inBuffer[5] == 0 && inBuffer[6] == -1 && inBuffer[7] == -40 && Build.VERSION.SDK_INT > 16){
					incomingVideoQueue.offer(emptyBuffer);
					metaPacketCount = 0;
					CallActivity.resetVideoRenderer();
				}					
				
				if(Build.VERSION.SDK_INT > 16){
					metaPacketCount++;
					incomingVideoQueue.offer(byteBuffer);
				}
			}
			else
			{
				remaining = null;
			}
		}
		return remaining;
	}
	
	/**
	 * Adds the held rate to unitsAccumulator once per second of active audio.
	 */
	protected void tickUnits() 
	{
		tickCount ++;
		unitsAccumulator += getHeldRate();
	}

	protected void addRxBytes(int bytes){
		rxBytes += (bytes + headerSize);
	}

	/**
	 * Tries every secure contact key for the number in turn and returns the first successful
	 * decryption; with no keys it returns null, and if every key fails it returns a four-byte zero
	 * array.
	 */
	public byte[] decryptPayload(byte[] value, long remoteNumber)
	{
		ArrayList secureContacts = Session.getSecureContacts("00" + remoteNumber);
		ArrayList keysList = new ArrayList();

		//Save the key strings
		for (int i =0; i < secureContacts.size(); i++)
		{
			SecureContact contact = (SecureContact) secureContacts.get(i);
			keysList.add(i, contact.getKey());
		}

		byte[] decryptedValue;
		if(keysList != null && keysList.size() != 0){
			decryptedValue = null;
			// Try each key until one decrypts the payload
			for(Iterator it = keysList.iterator(); it.hasNext();){
				String key = (String)it.next();
				try {
					return PayloadCipher.decrypt(value, key.getBytes("UTF8"));
				} catch (BadPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				decryptedValue = new byte[4];
			}
		}else{
			decryptedValue = null;
		}
		return decryptedValue;
	}

	/**
	 * Each entry is a whole frame list; sendAudioPacket takes one list per sent packet and clears
	 * the queue when more than 10 are waiting.
	 */
	public void queueOutgoingVideoFrames(List frames) 
	{
		if(outgoingVideoQueue.size() > 10){
			outgoingVideoQueue.clear();
		}
		outgoingVideoQueue.offer(frames);

	}

	/**
	 * Reserves the outbound call while a ringing task plays, then on success sets charge rates,
	 * display number, recent numbers, call history, starting balance and caller name; returns
	 * false with callResult MISSED_OUTBOUND when the reserve fails.
	 */
	protected boolean startOutgoingCall(boolean retryAllowed){

		boolean result = false;

		ReserveResult status = ReserveResult.Error;

		String conversationNumber = CallContext.call.getConversationNumber();

		// The prompt is skipped only for dialable numbers with retry allowed; ## marks a secure
		// call, and 0000 or # asks for the standard prompt.
		boolean skipPrompt = isDialable(conversationNumber) && retryAllowed;
		boolean isSecureCall = conversationNumber.startsWith("##");
		boolean standardPrompt = conversationNumber.startsWith("0000") || conversationNumber.startsWith("#");
		
		String compPhoneNumber = CallContext.call.normalizeNumber(conversationNumber);

		callState = 1;

		Session.logDebug(logTag, "Trigger Ringing Queue");
		BlockingQueue ringingQueue = startRingQueue(skipPrompt);

		String sponsorId = "";
		chargedCallCredit = 0;

		if(sponsoredCall){
			sponsorId = String.valueOf(CallContext.call.getSponsorId());
			chargedCallCredit = CallContext.call.getSponsorId();
		}

		Session.logDebug(logTag, "Starting Reserve...");
		// Blocks until the server answers; the ringing queue lets the reserve drive the ringing
		// task meanwhile.
		status = CallSignaling.reserve(compPhoneNumber,
				skipPrompt,
				ringingQueue,
				isSecureCall, 
				sponsorId,
				standardPrompt);

		cancelHangupTimeout();

		Session.logDebug(logTag, "Reserve finished with status: " + status);
		publishProgress(new String[]{"InstructionSetCalling"});

		if (status != ReserveResult.Reserved)
		{
			callResult = CallResult.MISSED_OUTBOUND;
			CallContext.call.clearSponsor();
			sponsoredCall = false;

			publishProgress(new String[]{status.getMessage(MainActivity.getInstance())});
		}
		else
		{
			// Secure calls are not charged, so all held rates become zero for the rest of the
			// session.
			if(isSecureCall){
				Session.heldRate0 = 0;
				Session.heldRate1 = 0;
				Session.heldRate2 = 0;
			}
			CallInfo call = CallSignaling.getCurrentCall();
			isActive = call.isActive();

			publishProgress(new String[]{"UpdateChargeRate"});
			if(Session.audioManager==null){Session.audioManager=(AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);}
			Session.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 20,0);

			// Shown number: 00 becomes +, a leading + or # is kept, and anything else gets a + in
			// front.
			if(!retryAllowed){
				// Show the number with a leading plus
				if(compPhoneNumber.startsWith("00")){
					compPhoneNumber = compPhoneNumber.replaceFirst("00", "+");
				}else if(compPhoneNumber.startsWith("+")) {
					compPhoneNumber = compPhoneNumber.replaceFirst("\\+", "+");
				}else if(compPhoneNumber.startsWith("#")){
				}else{
					compPhoneNumber = "+" + compPhoneNumber;
				}

				CallContext.call.setDisplayNumber(compPhoneNumber);
				handleProgress("Resumed!", compPhoneNumber);
			}

			if(!retryAllowed && !Session.isStoredNumber(conversationNumber)){
				try{
					Session.addRecentNumber(Session.toNumber(Session.cleanNumber(conversationNumber)));
				}catch(Exception e){
					Session.logException(logTag, "Invalid Long", e);
				}
			}

			Session.callHistory.add(call);
			callKind = call.getKind();

			if(sponsoredCall){
				startingCreditBalance = CallContext.call.getSponsorBalance();
			}else {
				startingCreditBalance = CallContext.account.getBalance();
			}
			Session.logDebug(logTag,"CreateCall: startingCreditBalance: " + startingCreditBalance);

			try
			{
				Session.logDebug(logTag, "Trigger Ringing Queue - stop ringing");
				// -1 tells the ringing task to stop.
				ringingQueue.put(-1);
			}
			catch (InterruptedException ie)
			{
				Session.logDebug(logTag, "Error stopping ring tone.");
			}

			String num = CallContext.call.normalizeNumber(conversationNumber);
			boolean managed = ManagedNumbers.isManaged(num);

			if(managed){
				String cnam = Session.getManagedName(num);
				CallActivity.setCallerName(TextUtil.isEmpty(cnam) ? Messages.unknownCallerName : cnam, true);
			}else{
				CallActivity.setCallerName(Session.getContactName(num, false), true);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Same key search as decryptPayload: the first key that encrypts wins, no keys give null, and
	 * all failures give a four-byte zero array.
	 */
	public byte[] encryptPayload(byte[] value, long remoteNumber){

		ArrayList secureContacts = Session.getSecureContacts("00" + remoteNumber);
		ArrayList keysList = new ArrayList();

		//Save the key strings
		for (int i =0; i < secureContacts.size(); i++)
		{
			SecureContact contact = (SecureContact) secureContacts.get(i);
			keysList.add(i, contact.getKey());
		}

		byte[] encryptedValue;
		if(keysList != null && keysList.size() != 0){
			encryptedValue = null;
			for(Iterator it = keysList.iterator(); it.hasNext();){
				String key = (String)it.next();
				try {
					return PayloadCipher.encrypt(value, key.getBytes("UTF8"));
				} catch (BadPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				encryptedValue = new byte[4];
			}
		}else{
			encryptedValue = null;
		}
		return encryptedValue;
	}

	public ByteBuffer pollIncomingFrame(){
		return (ByteBuffer) incomingVideoQueue.poll();
	}

	/**
	 * Starts RingingTask on its own thread and returns the queue through which the reserve and
	 * startOutgoingCall control it.
	 */
	public BlockingQueue startRingQueue(final boolean skipPrompt){

		final LinkedBlockingQueue queue = new LinkedBlockingQueue();
		Executors.newSingleThreadExecutor().execute(new RingingTask(this, this, queue, skipPrompt));
		return queue;
	}

	/**
	 * Does nothing until both codec and socket exist; otherwise tells the remote side on a
	 * separate thread, stores the level in settings and retunes the encoder.
	 */
	public void setQualityLevel(int quality)
	{
		if(speexCodec != null && udpSocket != null){
			publishProgress(new String[]{"UpdateChargeRate"});
			Thread qualityChanger = new Thread(new QualityChangeTask(this, quality));
			qualityChanger.start();

			currentQuality = quality;
			Settings.putInt(SettingKey.CallQuality, quality);
			applyQuality(quality);
		}
	}

	/**
	 * Shared setup for both constructors: picks the starting quality, records the starting balance
	 * and participants, registers the phone-state receiver, loads tones and resets the static
	 * buffers and jitter depths left over from any previous call.
	 */
	@SuppressLint("InlinedApi")
	protected void setupCall() 
	{
		publishProgress(new String[]{"InstructionSetConnecting"});

		if(!Session.forceDefaultQuality && callRole == CallRole.Caller)
		{
			currentQuality = Settings.getInt(SettingKey.CallQuality);
		}
		else if(Session.forceDefaultQuality)
		{
			currentQuality = 0;
		}
		initialQuality = currentQuality;
		callState = 0;
		echoCancelEnabled = Settings.getBoolean(SettingKey.EchoCancel);

		if(sponsoredCall){
			startingCreditBalance = (float) Session.getSponsorCredit(CallContext.call.getSponsorId())/100;
		}else{
			startingCreditBalance = CallContext.account.getBalance();
		}

		String conversationNumber = CallContext.call.getConversationNumber();

		// The local user joins as a participant with a 00 prefix; managed numbers are not added as
		// the other party.
		Participant address = new Participant("00" + Settings.getLong(SettingKey.UserExt), true);

		CallDetails.addParticipant(address);

		if(!ManagedNumbers.isManaged(conversationNumber))
		{
			address = new Participant(conversationNumber, true);

			CallDetails.addParticipant(address);
		}
		startTimestamp = Conversions.toTimestamp(Calendar.getInstance());
		try
		{
			Session.getContext().registerReceiver(incomingCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
		catch (Exception e)
		{
			Session.logException(logTag, "Unable to register IncomingCallReceiver", e);
		}

		loadTones();
		useDataDisplay =
				CallTask.shouldPlayLocalTone(isOutboundCall());

		receivedPacketCount=0;

		minJitterDepthBase = 1;
		maxJitterDepthBase = 1;

		jitterDepthStep = 1;

		// These buffers are static and shared between calls, so they are zeroed for each new one.
		for (int x = 0; x < recordBuffer.length; x++)
		{
			recordBuffer[x] = 0;
		}


		for (int x = 0; x < silenceBuffer.length; x++)
		{
			silenceBuffer[x] = 0;
		}

		for (int x = 0; x < keepAlivePacket.length; x++)
		{
			keepAlivePacket[x] = 0;
		}

		// Unit lengths come from the account so the charge timer follows the current tariff.
		startUnitIntervalSeconds = CallContext.account.getStartUnitInterval();
		unitIntervalSeconds = CallContext.account.getUnitInterval();

		minJitterDepth = baseJitterDepth;
		minJitterDepthTarget = maxJitterDepth;
	}

	/**
	 * Maps the call quality level to a codec quality before applying it.
	 */
	protected void applyQuality(int quality)
	{
		int newQuality = Session.toSpeexQuality(quality);
		speexCodec.setQuality(newQuality);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected Object doInBackground(Object[] params)
	{
			return runCallLoop((Void[])params);
	}

	/**
	 * Sends the command on its own thread; nothing is sent once the socket is gone.
	 */
	public void sendCommandPacket(int cmd){

		if(udpSocket != null){

			Thread packetSender = new Thread(new CommandPacketTask(this, cmd));
			packetSender.start();
		}
	}

	/**
	 * Creates and starts an 8000 Hz 16-bit mono stream on the voice call stream at full volume; a
	 * minimum buffer under 800 bytes becomes 1280. Returns false when the track does not
	 * initialise, true otherwise, including in low-latency mode where no track is made.
	 */
	@SuppressLint("NewApi")
	public boolean initAudioTrack()
	{
		boolean noError = true;
		playBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		if(playBufferSize < 800) {
			playBufferSize = 1280;
		}

		if (!lowLatencyMode)
		{
			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM);

			int maxVolume = Session.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			Session.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);

			float trackMaxVolume = AudioTrack.getMaxVolume();
			if(Build.VERSION.SDK_INT >= 21) {
				audioTrack.setVolume(trackMaxVolume);
			} else {
				audioTrack.setStereoVolume(trackMaxVolume, trackMaxVolume);
			}

			int state = audioTrack.getState();
			if (state != AudioTrack.STATE_INITIALIZED)
			{
				Session.logDebug(logTag,"AudioTrack initialization failed with error: "
						+ state);
				noError = false;
			}
			else
			{
				audioTrack.play();
			}
		}
		return noError;
	}

	public void setCallState(int state){
		callState = state;
	}
	
	/**
	 * Sends two bytes, the init packet id and a role flag, 0 for the caller or an outbound call
	 * and 1 otherwise; nothing is sent while the id is -1.
	 */
	public void sendInitPacket(){

		if(CallDetails.initPacketId != -1){
			byte[] toSend = new byte[2];
			// && binds tighter than ||, so this reads as a caller in the Caller role, or any
			// outbound call.
			if(isCaller && callRole == CallRole.Caller || isOutboundCall()) {
				toSend[0] = CallDetails.initPacketId;
				toSend[1] = 0;

				Session.logDebug(logTag, "Sending Init Packet: { " +
						CallDetails.initPacketId + ", 0 }");

			} else {
				toSend[0] = CallDetails.initPacketId;
				toSend[1] = 1;
				
				Session.logDebug(logTag, "Sending Init Packet: { " +
						CallDetails.initPacketId + ", 1 }");
			}
			
			udpSocket.send(toSend, toSend.length, false);
		}
	}
	
	/**
	 * Drains the socket until it returns nothing, handling rejoin requests, the drop test, the
	 * drop timeout, meta packets and audio, then decides whether buffered playback runs.
	 */
	protected void receivePackets()
	{
		do
		{
			// Rejoin the call on a new connection when requested
			if (rejoinPending && rejoinAllowed)
			{
				RejoinRequest rejoinHelper =
						new RejoinRequest(callRole);

				long conversationId;
				int sequenceNumber;
				String handshakeKey;

				if (isCaller)
				{
					conversationId = CallContext.call.conversationId;
					Session.logDebug(logTag, "conversationId: " + CallContext.call.conversationId);
					sequenceNumber = CallContext.call.getSequenceNumber();
					handshakeKey = CallContext.call.handshakeKey;
				}
				else
				{
					CallInfo call = CallSignaling.getCurrentCall();
					if (callRole == CallRole.Callee)
					{
						conversationId = CallContext.call.conversationId;
						Session.logDebug(logTag, "conversationId: " + CallContext.call.conversationId);
						sequenceNumber = CallContext.call.getSequenceNumber();
						handshakeKey = CallContext.call.handshakeKey;
					}
					else
					{
						CallLeg leg = call.getLeg();

						conversationId = leg.getConversationId();
						sequenceNumber = leg.getSequenceNumber();
						handshakeKey = leg.getHandshakeKey();
					}
				}

				boolean result = false;

				// Up to three attempts; the first success stops the loop.
				for (int x = 0 ; x < 3; x++)
				{
					result = rejoinHelper.send(conversationId, sequenceNumber, handshakeKey);
					if (result)
					{
						break;
					}
				}

				Session.logDebug(logTag, "Rejoin: Result:" + result);

				if (result)
				{
					// A granted rejoin replaces the UDP channel with one to the host and port now
					// in CallContext, and RejoinTask finishes the rest off the call thread.
					if (udpSocket != null)
					{
						udpSocket.close();
						udpSocket = null;
					}

					String udpHost = CallContext.call.getUdpHost();
					int port = CallContext.call.getUdpPort();
					udpSocket = new UdpChannel(udpHost,
							port, 10);
					Executors.newSingleThreadExecutor().execute(new RejoinTask(this));
					Session.logDebug(logTag,"Rejoin: Wifi state changed.  Rejoining call as " + callRole + ", using udp ip " + udpHost + ", and port " + port);
				}
				else
				{
					Session.logDebug(logTag, "Rejoin: Permission not given to rejoin as " + callRole + " from the server, or the request failed.");
				}

				callActive = false;
				rejoinPending = false;
			}

			int dropNPackets = Settings.getInt(SettingKey.DropNPacket);

			// With n set to 3, packets 0, 3, 6 and so on by receive count are read and thrown
			// away, so the very first packet is always discarded.
			if(dropTestEnabled && dropNPackets > 0){
				// Drop every nth packet to simulate packet loss
				if(packetsReceivedCount % dropNPackets == 0){
					spareDatagram = udpSocket.receiveAndDiscard(32766);

					if(spareDatagram != null){
						packetsReceivedCount++;					
					}
					receivedPacket = null;
				}else{
					receivedPacket = udpSocket.receive(32766);
					if(receivedPacket != null){
						packetsReceivedCount++;					
					}
				}
			}else{
				receivedPacket = udpSocket.receive(32766);
				if(receivedPacket != null){
					packetsReceivedCount++;					
				}
			}

			// An empty read ends the drain; before any packet has arrived it also marks that
			// playback is waiting for one.
			if (receivedPacket == null)
			{
				dropTimeoutTimer.tick();

				if(dropTimeoutTimer.isExpired())
				{
					endReason = "CallDropped";
					callEnding = true;

					if(!(Session.isCallPending())){
						publishProgress(new String[]{Messages.callDropped});
					}else{
						publishProgress(new String[]{CallActivity.MSG_HANGUP});
					}

				}
				
				if(receivedPacketCount == 0){
					waitingForPacket = true;
				}
				
				break;
			}

			if (dropTimeoutTimer.isRunning())
			{
				dropTimeoutTimer.reset();
			}

			int packetLen = receivedPacket.getLength();

			addRxBytes(packetLen);

			// A packet under 9 bytes as the first in an empty buffer is treated as silence.
			if(packetLen < 9 && receivedPacketCount == 0)
			{
				shortPacketSeen = true;
			}
			else if(packetLen == MetaCodes.META_LENGTH)
			{
				handleMetaPacket(receivedPacket.getData()[0], receivedPacket.getData()); 
			}
			else
			{
				// Any audio packet ends standby.
				if (standbyRequested)
				{
					resumeCall();
				}

				//Send the default call info to the host
				if(!callInfoSent) {
					callInfoSent = true;
					if(activity.supportsVideo() && CallActivity.isCameraReady()){
						udpSocket.sendCommand(MetaCodes.VIDEO_INIT);
					}
				}

				handlePacket(receivedPacket);
			}
		}
		while (receivedPacket != null);

		// Playback starts once more than minJitterDepth packets wait, so a depth of 1 needs 2.
		if(receivedPacketCount > minJitterDepth)
		{
			playingBuffered = true;
		}

		// With no jitter depth, a short first packet while waiting stops playback until real
		// packets arrive.
		if( waitingForPacket && shortPacketSeen && minJitterDepth == 0)
		{
			playingBuffered = false;

			if(receivedPacketCount > 0)
			{
				shortPacketSeen = false;
				waitingForPacket = false;
			}
		}
		
		if(receivedPacketCount == 0 ){
			playingBuffered = false;
		}
	}

	/**
	 * The 320-byte read blocks until a full 20 ms frame is ready, which paces the main loop.
	 */
	public void readMicrophone(){
		if(recorder != null) {
			recorder.read(micInputBuffer,0, 320);
			recordMicAudio(getRecordPath());
		}
	}

	/**
	 * Without buffered audio the codec only encodes the microphone frame; with it, the codec also
	 * decodes the jitter slot at jitterReadIndex into playbackBuffer. The last argument carries
	 * the microphone mute state.
	 */
	public void encodeFrame(){
		if (!playingBuffered)
		{
			if (Session.audioManager.isMicrophoneMute())
			{
				speexOutputLength = speexCodec.processFrame(micInputBuffer, null,
						encodedOutBuffer, playbackBuffer, frameCounter,
						subFrameIndex, echoReferenceBuffer, echoCancelEnabled,
						true, true);
			}
			else
			{
				speexOutputLength = speexCodec.processFrame(micInputBuffer, null,
						encodedOutBuffer, playbackBuffer, frameCounter,
						subFrameIndex, echoReferenceBuffer, echoCancelEnabled,
						true, false);
			}
		}
		else
		{
			if (Session.audioManager.isMicrophoneMute())
			{
				speexOutputLength = speexCodec
						.processFrame(micInputBuffer,
								jitterBuffer[jitterReadIndex], encodedOutBuffer,
								playbackBuffer, frameCounter, subFrameIndex,
								echoReferenceBuffer, echoCancelEnabled, false,
								true);
			}
			else
			{
				speexOutputLength = speexCodec
						.processFrame(micInputBuffer,
								jitterBuffer[jitterReadIndex], encodedOutBuffer,
								playbackBuffer, frameCounter, subFrameIndex,
								echoReferenceBuffer, echoCancelEnabled, false,
								false);
			}
			// Moves to the next of the five 320-byte slices decoded from the current packet.
			subFrameIndex++;

			if (subFrameIndex == 5)
			{
				subFrameIndex = 0;
			}
		}
		frameCounter++;
	}

	/**
	 * Writes the current decoded slice, or 20 ms of silence, to the track and to the speaker
	 * recording, and moves the jitter read index on at packet boundaries.
	 */
	public void playDecodedAudio(){
		if (playingBuffered)
		{
			if (!lowLatencyMode)
			{
				audioTrack.write(playbackBuffer, subFrameIndex*320, 320);
				recordSpeakerAudio(subFrameIndex*320, false, getRecordPath());
			}

			// The lowest balance seen becomes the sub-frame watermark used by adjustJitterBuffer.
			bufferedPacketBalance--;

			if(bufferedPacketBalance < maxPacketsInBuffer){
				maxPacketsInBuffer = bufferedPacketBalance;
			}

			// Every five sub frames move on to the next packet
			if(bufferedPacketBalance % 5 == 0)
			{
				// Five slices played means the packet is used up, so the read index moves on; at
				// most once per reset interval the buffer depth is then trimmed.
				dropOldestPacket();

				if(lastLoopTimeMs >= lastResetTimeMs + resetIntervalMs)
				{
					adjustJitterBuffer();
				}
			}

			shortPacketSeen = false;
			waitingForPacket = false;
		}
		else
		{
			if(!lowLatencyMode)
			{
				audioTrack.write(silenceBuffer, 0, 320);
				recordSpeakerAudio(0, true, getRecordPath());
			}
		}
	}

	/**
	 * Every fifth frame, sends one datagram made of optional video, the encoded audio and optional
	 * encryption, or a keep-alive when the audio is silent.
	 */
	protected void sendAudioPacket(){
		if (frameCounter == 5) {

			frameCounter = 0;

			// Short (silent) frames are replaced by a single keep-alive until the skip limit is reached
			if (speexOutputLength < 9 && retryCount < dtxSkipCount) {
				if(!keepAliveSent){
					udpSocket.send(
							keepAlivePacket,
							keepAliveLength, false);
					
					addTxBytes(keepAliveLength);
					keepAliveSent = true;
				}else{
					// With a skip count of 3: the first silent period sends a keep-alive, the next
					// three only count, and the fifth sends the short frame as audio, resetting
					// the count.
					retryCount++;
				} 

				// Video waiting during silence is discarded rather than held back.
				outgoingVideoQueue.clear();

			}else {
				keepAliveSent = false;

				boolean videoPacketExceeded = false;

				List videoData = null;
				if(allowVideo){
					videoData = (List) outgoingVideoQueue.poll();
	
					if(outgoingVideoQueue.size() > 10){
						outgoingVideoQueue.clear();
					}
	
					// The first frame is sent in front of the audio in the same datagram
					if(videoData != null && videoData.size() > 0 && ((ByteBuffer) videoData.get(0)).array().length > 0){
	
						byte[] inBuffer = ((ByteBuffer)videoData.get(0)).array();
	
						int videoLength = inBuffer.length;
						// Size check includes headerSize: 1000 bytes of video, the 4-byte length
						// and 50 bytes of audio give 1082, under 1500, so they share one datagram.
						int packetLength = videoLength + 4 + speexOutputLength + headerSize;
						
						if(packetLength < 1500){
							byte[] length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(videoLength).array();
							
							byte[] outBuffer = new byte[videoLength + 4 + speexOutputLength];
		
							System.arraycopy(length, 0, outBuffer, 0, 4);
		
							System.arraycopy(inBuffer, 0, outBuffer, 4, videoLength);
		
							//Add the Speex Data after the video data.
							System.arraycopy(encodedOutBuffer, 0, outBuffer, videoLength + 4, speexOutputLength);
		
							// The packet is rebuilt, then copied back into encodedOutBuffer so the
							// encryption and send below handle video and audio together.
							speexOutputLength = outBuffer.length;
		
							System.arraycopy(outBuffer, 0, encodedOutBuffer, 0, speexOutputLength);
						}else{
							videoPacketExceeded = true;
							String debugMessage = "UDPLOSS: SEND: Dropping video frame that would result in datagram of size: " + packetLength +".  Speex: " + speexOutputLength +  ", Video: "  + videoLength;
							Session.logDebug(logTag, debugMessage);
						}
					}
				}
				
				String keyNumber = CallContext.call.getConversationNumber();
				if (TextUtil.isNumeric(keyNumber)
						&& String.valueOf(Long.parseLong(keyNumber)).startsWith("1555")) {
					keyNumber = String.valueOf(Session.translateNumber(Long.parseLong(keyNumber)));
				}

				// Secure calls replace the payload with its encrypted form, whose length may
				// differ.
				if (secureCall) {
					byte[] encryptedOutput = new byte[speexOutputLength];

					System.arraycopy(encodedOutBuffer, 0, encryptedOutput, 0, encryptedOutput.length);

					byte[] encoded = encryptPayload(encryptedOutput, Long.parseLong(keyNumber));

					speexOutputLength = encoded.length;
					System.arraycopy(encoded, 0, encodedOutBuffer, 0, speexOutputLength);
				}

				udpSocket.send(encodedOutBuffer, speexOutputLength, false);
				addTxBytes(speexOutputLength);
				retryCount = 0;

				// The remaining frames are sent in separate datagrams
				if(!videoPacketExceeded && allowVideo && videoData != null && videoData.size() > 0 && ((ByteBuffer)videoData.get(0)).array().length > 0 && ((ByteBuffer)videoData.get(0)).get(0) != -1 && ((ByteBuffer)videoData.get(0)).get(1) != -40){

					// Frames after the first go out as separate datagrams, each under 1500 bytes
					// and encrypted on secure calls; they are not added to txBytes.
					int videoSize = videoData.size();

					ConcurrentLinkedQueue decryptedVideoData = new ConcurrentLinkedQueue();

					for(int i = 1; i < videoSize; i++){
						byte[] temp = ((ByteBuffer)videoData.get(i)).array();
						if(temp.length < 1500) {
							if(secureCall){
	
								byte[] encryptedOutput = new byte[temp.length];
								System.arraycopy(temp, 0, encryptedOutput, 0, temp.length);
	
								byte[] encoded = encryptPayload(encryptedOutput, Long.parseLong(keyNumber));
								udpSocket.send(encoded, encoded.length, false);
	
							}else{
								udpSocket.send(temp, temp.length, false);
							}
						}else{
							String debugMessage = "UDPLOSS: SEND: Dropping video frame that would result in datagram of size: " + temp.length +".";
							Session.logDebug(logTag, debugMessage);

						}
					}
				}
			}
		}
	}

	/**
	 * Drops packets beyond the target depth and credits the sub-frame balance. With
	 * minPacketsInBuffer 5 and a target of 2, three packets are dropped; a sub-frame watermark of
	 * 30 then adds 30 - 15 - 2 = 13. The watermarks go back to 18 and 90 afterwards.
	 */
	protected void adjustJitterBuffer()
	{
		int diffInNPackets = 0;
		int remainingPackets = 0;
		int packetsToRemove = minPacketsInBuffer - minJitterDepthTarget;

		diffInNPackets = maxPacketsInBuffer - 2;

		Log.i(logTag,"Adjust: MIN: " + minJitterDepthTarget + "  MinPacketsInBuffer: " + minPacketsInBuffer + "  PacketsToRemove: " + packetsToRemove);

		if(packetsToRemove > 0 )
		{
			for(int z=0;z<packetsToRemove;z++)
			{
				dropOldestPacket();
			}
			diffInNPackets = maxPacketsInBuffer - (packetsToRemove * 5) - 2;
		}

		remainingPackets = diffInNPackets;

		if(remainingPackets > 0 )
		{
			bufferedPacketBalance += remainingPackets;
		}

		lastResetTimeMs = System.currentTimeMillis();
		minPacketsInBuffer = 18;
		maxPacketsInBuffer = minPacketsInBuffer * 5;
	}

	/**
	 * Advances the read index around the 18-slot ring and lowers receivedPacketCount, recording a
	 * new low watermark in packets and sub-frames when the count falls below the previous one.
	 */
	protected void dropOldestPacket(){
		jitterReadIndex += 1;
		if(jitterReadIndex >= 18)
		{
			jitterReadIndex -= 18;
		}

		receivedPacketCount--;

		if(minPacketsInBuffer > receivedPacketCount)
		{
			minPacketsInBuffer = receivedPacketCount;
			maxPacketsInBuffer = bufferedPacketBalance;
		}
	}

	@Override
	protected void onPostExecute(Object result) {

		onCallFinished((Integer)result);


	}

	@Override
	protected void onProgressUpdate(Object[] values) {

		handleProgress((String[]) values);
	}

	/**
	 * Charges one unit at the outbound held rate or inbound active rate. Before the first unit has
	 * elapsed the first-unit length applies; after it a rate of 0.10 with 30 s units adds 0.05.
	 * The total is truncated to five places and its display copy rounded up to two.
	 */
	protected void updateUnitsConsumed() {
		float rateSelection = 0;
		long elapsedSeconds = (SystemClock.elapsedRealtime() - callStartTime)/1000;
		if(isOutboundCall()){
			rateSelection = getHeldRate();

		}else{
			rateSelection = getActiveRate();
		}
		if(elapsedSeconds >= startUnitIntervalSeconds) { 
			unitsDelta = rateSelection * (unitIntervalSeconds / 60.0f);
			unitsDelta = roundTo5Places(unitsDelta);
		}else{
			unitsDelta = rateSelection * (startUnitIntervalSeconds / 60.0f);
		}

		totalUnitsConsumed += unitsDelta;
		totalUnitsConsumed = roundTo5Places(totalUnitsConsumed);
		unitsTotalRounded = roundTo2Places(totalUnitsConsumed);
		Session.logDebug(logTag,"Units " + unitsDelta + "      Total Consumed: " + totalUnitsConsumed);
	}

	/**
	 * Rechecks whether data or charges should show; charges also add one unit before the screen is
	 * updated.
	 */
	public void refreshDisplay() {

		useDataDisplay = shouldPlayLocalTone(isOutboundCall());

		if(useDataDisplay){
			publishProgress(new String[]{"UpdateData"});
		} else {
			updateUnitsConsumed();
			publishProgress(new String[]{"UpdateUnits"});	
		}
	}

	/**
	 * Same as refreshDisplay but shows the current total without adding a unit.
	 */
	public void refreshDisplayNoCharge(){
		useDataDisplay =
				CallTask.shouldPlayLocalTone(isOutboundCall());

		if(useDataDisplay){

			publishProgress(new String[]{"UpdateData"});
		} else {
			publishProgress(new String[]{"UpdateUnits"});	
		}
	}

	/**
	 * Same rate choice as updateUnitsConsumed, used before a call is connected to decide on the
	 * busy tone.
	 */
	public float getRate(){
		// Outbound calls use the held rate, inbound calls the active rate
		if(isOutboundCall()){
			return getHeldRate();
		}
		return getActiveRate();
	}

	/**
	 * Shows the line call prompt after 15 s, replacing any pending one, but only when the prompt
	 * and retry are both allowed.
	 */
	public void scheduleHangupTimeout()
	{
		if (showCallPrompt && retryAllowed) 
		{
			Message notification = Message.obtain(uiHandler,
					CallHandler.SHOW_LINE_CALL_PROMPT, "");
			uiHandler.removeMessages(CallHandler.SHOW_LINE_CALL_PROMPT);
			uiHandler.sendMessageDelayed(notification, 1000*15);
		}
	}

	/**
	 * Drops any pending prompt and hides one already shown.
	 */
	protected void cancelHangupTimeout()
	{
		uiHandler.removeMessages(CallHandler.SHOW_LINE_CALL_PROMPT);
		publishProgress(new String[]{"HideLineCallPrompt"});
	}

	public int getQuality()
	{
		return currentQuality;
	}

	/**
	 * Steps down one level, high to medium or medium to low, with a vibration; low and other
	 * levels stay as they are.
	 */
	public void lowerQuality()
	{
		qualityAdjusted = true;

		if(currentQuality == MetaCodes.QUALITY_HIGH)
		{
			setQualityLevel(MetaCodes.QUALITY_MEDIUM);
			publishProgress(new String[]{"UpdateQuality"});
			vibrate();
		}
		else if(currentQuality == MetaCodes.QUALITY_MEDIUM)
		{
			setQualityLevel(MetaCodes.QUALITY_LOW);
			publishProgress(new String[]{"UpdateQuality"});
			vibrate();
		}
		else
		{
			Session.logDebug(logTag,"Quality set at minimum, unable to reduce further");
		}
	}

	/**
	 * Steps up one level, low to medium or medium to high, with a vibration; high and other levels
	 * stay as they are.
	 */
	public void raiseQuality()
	{
		qualityAdjusted = true;

		if(currentQuality == MetaCodes.QUALITY_LOW)
		{
			setQualityLevel(MetaCodes.QUALITY_MEDIUM);
			publishProgress(new String[]{"UpdateQuality"});
			vibrate();
		}
		else if(currentQuality == MetaCodes.QUALITY_MEDIUM)
		{
			setQualityLevel(MetaCodes.QUALITY_HIGH);
			publishProgress(new String[]{"UpdateQuality"});
			vibrate();
		}
		else
		{
			Session.logDebug(logTag,"Quality set at maximum, unable to increase further");
		}
	}

	/**
	 * Tells the remote side the call is on standby; nothing is sent without a socket.
	 */
	public void sendHoldPacket()
	{
		if(udpSocket != null)
		{
			udpSocket.sendCommand(MetaCodes.STANDBY);
			holdPacketCount += 20;
		}
	}

}
