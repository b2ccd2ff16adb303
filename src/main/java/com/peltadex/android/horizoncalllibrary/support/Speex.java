/*
 * Wraps a JSpeex narrowband encoder and decoder behind one lock; processFrame does nothing until
 * init runs, and nothing again after release. Each processFrame call encodes one 20 ms mic frame,
 * with frameCounter 0 starting a new bit stream and later counts appending to it. An incoming
 * packet is decoded into a shared buffer, all five frames at once, the first time it is seen; each
 * call then copies out one subframe.
 */
package com.peltadex.android.horizoncalllibrary.support;

import org.xiph.speex.Bits;
import org.xiph.speex.NbDecoder;
import org.xiph.speex.NbEncoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * The call's Speex codec, handed on to JSpeex: narrowband, 8 kHz, 320-byte (20 ms) frames, five
 * frames a packet packed into one bit stream. JSpeex has no echo canceller, so the echo arguments
 * are accepted and not used.
 */
public class Speex {

    private static final int FRAME_BYTES = 320;
    private static final int FRAME_SAMPLES = 160;
    /**
     * Five frames of 320 bytes make up the 1600-byte decoded buffer.
     */
    private static final int FRAMES = 5;

    public volatile boolean isReady;

    private NbEncoder encoder;
    private NbDecoder decoder;
    /**
     * Replaced rather than cleared whenever frameCounter is 0, so each outgoing packet starts from
     * an empty bit stream.
     */
    private Bits outBits = new Bits();
    private final Bits inBits = new Bits();
    private final float[] pcm = new float[FRAME_SAMPLES];
    private final byte[] decoded = new byte[FRAME_BYTES * FRAMES];
    private final byte[] silence = new byte[FRAME_BYTES];
    /**
     * Compared by identity, so the same array handed in again with new contents is not decoded a
     * second time.
     */
    private byte[] lastPacket;

    /** Sets up the encoder at speexQuality (0-10) and the decoder; echo and latency settings are not used. */
    public synchronized void init(int speexQuality, int echoTail, int bufferFrames, boolean lowLatency, boolean enhance) {
        encoder = new NbEncoder();
        encoder.nbinit();
        encoder.setQuality(speexQuality);
        decoder = new NbDecoder();
        decoder.nbinit();
        decoder.setPerceptualEnhancement(enhance);
        lastPacket = null;
        isReady = true;
    }

    public synchronized void setQuality(int speexQuality) {
        if (encoder != null) {
            encoder.setQuality(speexQuality);
        }
    }

    public synchronized void release() {
        isReady = false;
        encoder = null;
        decoder = null;
    }

    /**
     * Encodes mic (or silence when muted) as frame frameCounter of the packet in encOut and returns
     * the packet's length so far. When jitterPkt is given, decodes its frame subFrame into
     * playOut at subFrame * 320; a packet is decoded whole the first time it is seen.
     */
    public synchronized int processFrame(byte[] mic, byte[] jitterPkt, byte[] encOut, byte[] playOut, int frameCounter,
                                         int subFrame, byte[] echoRef, boolean echoCancel, boolean noIncoming, boolean muted) {
        if (!isReady) {
            return 0;
        }
        if (frameCounter == 0) {
            outBits = new Bits();
            outBits.init();
        }
        SpeexEncoder.mapPcm16bitLittleEndian2Float(muted ? silence : mic, 0, pcm, 0, FRAME_SAMPLES);
        encoder.encode(outBits, pcm);
        // The length grows with each frame appended, and the whole stream so far is copied on
        // every call, so encOut must be able to hold all five frames.
        int length = outBits.getBufferSize();
        System.arraycopy(outBits.getBuffer(), 0, encOut, 0, length);

        if (jitterPkt != null && !noIncoming) {
            if (jitterPkt != lastPacket) {
                lastPacket = jitterPkt;
                decodePacket(jitterPkt);
            }
            // For example, subFrame 2 copies bytes 640 to 959 of decoded into the same range of
            // playOut.
            System.arraycopy(decoded, subFrame * FRAME_BYTES, playOut, subFrame * FRAME_BYTES, FRAME_BYTES);
        }
        return length;
    }

    private void decodePacket(byte[] packet) {
        inBits.init();
        inBits.read_from(packet, 0, Math.min(packet.length, Bits.DEFAULT_BUFFER_SIZE));
        for (int frame = 0; frame < FRAMES; frame++) {
            int status;
            try {
                status = decoder.decode(inBits, pcm);
            } catch (StreamCorruptedException | RuntimeException e) {
                // A decode exception or a negative status writes that frame as silence; the frames
                // after it still try to decode from the same stream.
                status = -2;
            }
            int offset = frame * FRAME_BYTES;
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                // Samples are rounded, clamped to the 16-bit range and stored little-endian, low
                // byte first; for example 40000.4 becomes 32767.
                int sample = status < 0 ? 0 : Math.max(-32768, Math.min(32767, Math.round(pcm[i])));
                decoded[offset + 2 * i] = (byte) sample;
                decoded[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
        }
    }
}
