/*
 * Loads a whole Ogg Speex file into memory, splits it into packets and checks the header packet.
 * It then decodes from packet 2 onward, skipping packet 1, and writes 16-bit PCM to a streaming
 * AudioTrack. play() runs this on a daemon thread; stop() sets a flag checked between frames.
 * Listeners are told only when playback ran out rather than being stopped. I/O and format errors
 * are logged and end the thread without notifying anyone.
 */
package com.peltadex.android.horizoncalllibrary.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.peltadex.android.horizoncalllibrary.Session;

import org.xiph.speex.Bits;
import org.xiph.speex.NbDecoder;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a narrowband Ogg Speex file (.spx) on the voice-call stream, on a thread of its own.
 */
public class SpeexFilePlayer {

    private static final int FRAME_SAMPLES = 160;

    private final int loops;
    private final int channels;
    private final boolean enhanced;
    private final int startFrame;
    private final String path;
    private volatile boolean stopped;

    /**
     * loops: times to play again after the first (-1: until stopped); channels: 1 or 2;
     * enhanced: Speex perceptual enhancement; startFrame: frames skipped at the start.
     */
    public SpeexFilePlayer(int loops, int channels, boolean enhanced, int startFrame, String path) {
        this.loops = loops;
        this.channels = channels;
        this.enhanced = enhanced;
        this.startFrame = startFrame;
        this.path = path;
    }

    public void play(PlaybackListener... listeners) {
        Thread player = new Thread(() -> {
            try {
                playFile();
                if (!stopped) {
                    for (PlaybackListener listener : listeners) {
                        listener.onPlaybackFinished();
                    }
                }
            } catch (IOException e) {
                Session.logException("SpeexFilePlayer", "Cannot play " + path, e);
            }
        }, "SpeexFilePlayer");
        player.setDaemon(true);
        player.start();
    }

    public void stop() {
        stopped = true;
    }

    private void playFile() throws IOException {
        List<byte[]> packets = readOggPackets(Files.readAllBytes(new java.io.File(path).toPath()));
        if (packets.size() < 2 || !new String(packets.get(0), 0, 5, "US-ASCII").equals("Speex")) {
            throw new IOException("Not an Ogg Speex file");
        }
        ByteBuffer header = ByteBuffer.wrap(packets.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        // In the Speex header, offset 36 holds the sample rate, 40 the mode (0 being narrowband)
        // and 64 the frames per packet.
        if (header.getInt(40) != 0) {
            throw new IOException("Not narrowband Speex");
        }
        // At least one, so a header giving 0 still decodes one frame per packet.
        int framesPerPacket = Math.max(1, header.getInt(64));
        // The buffer is 4 * 160 * channels bytes: 640 for mono or 1280 for stereo, room for two
        // frames of 16-bit samples.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, header.getInt(36),
                channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4 * FRAME_SAMPLES * channels, AudioTrack.MODE_STREAM);
        track.play();
        try {
            float[] pcm = new float[FRAME_SAMPLES * channels];
            byte[] out = new byte[pcm.length * 2];
            // played counts plays from 0, so loops = 0 plays once, 2 plays three times, and any
            // negative value repeats until stop().
            for (int played = 0; !stopped && (loops < 0 || played <= loops); played++) {
                // A fresh decoder for each play, so decoder state from the end of the file does
                // not carry into the restart.
                NbDecoder decoder = new NbDecoder();
                decoder.nbinit();
                decoder.setPerceptualEnhancement(enhanced);
                Bits bits = new Bits();
                // The frame count restarts on each play, so every loop skips the same startFrame
                // frames.
                int frame = 0;
                for (int p = 2; p < packets.size() && !stopped; p++) {
                    bits.init();
                    // Packets longer than Bits.DEFAULT_BUFFER_SIZE are read only up to that size.
                    bits.read_from(packets.get(p), 0, Math.min(packets.get(p).length, Bits.DEFAULT_BUFFER_SIZE));
                    for (int f = 0; f < framesPerPacket && !stopped; f++, frame++) {
                        // A negative result ends this packet's frames and decoding moves to the
                        // next packet; the break also skips frame++ for that frame.
                        if (decoder.decode(bits, pcm) < 0) {
                            break;
                        }
                        if (channels == 2) {
                            decoder.decodeStereo(pcm, FRAME_SAMPLES);
                        }
                        if (frame >= startFrame) {
                            for (int i = 0; i < pcm.length; i++) {
                                // Rounds, then clamps: 40000.4 becomes 32767 and -1.6 becomes -2.
                                int sample = Math.max(-32768, Math.min(32767, Math.round(pcm[i])));
                                // Little-endian, low byte first, so -2 is written as 0xFE, 0xFF.
                                out[2 * i] = (byte) sample;
                                out[2 * i + 1] = (byte) (sample >> 8);
                            }
                            // In stream mode this write blocks, which paces decoding to playback.
                            track.write(out, 0, out.length);
                        }
                    }
                }
            }
        } catch (StreamCorruptedException e) {
            // Rewrapped so that play() logs it along with the other I/O errors.
            throw new IOException(e);
        } finally {
            // Runs on stop, error or normal end alike, so the track is always released.
            track.stop();
            track.release();
        }
    }

    /** The packets of an Ogg stream, joined across pages. */
    private static List<byte[]> readOggPackets(byte[] file) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
        int pos = 0;
        // An Ogg page header is 27 bytes; when fewer remain, parsing ends and any tail is ignored.
        while (pos + 27 <= file.length) {
            if (file[pos] != 'O' || file[pos + 1] != 'g' || file[pos + 2] != 'g' || file[pos + 3] != 'S') {
                throw new IOException("Bad Ogg page at " + pos);
            }
            // Byte 26 is the segment count; the lacing values follow it, then the page's data.
            int segments = file[pos + 26] & 0xFF;
            int data = pos + 27 + segments;
            for (int s = 0; s < segments; s++) {
                int lacing = file[pos + 27 + s] & 0xFF;
                packet.write(file, data, Math.min(lacing, file.length - data));
                data += lacing;
                // A lacing value of 255 means the packet goes on, across pages too, since packet
                // is kept between pages; lacing values 255, 255, 10 give one 520-byte packet.
                if (lacing < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            // The next page starts right after this page's data.
            pos = data;
        }
        return packets;
    }
}
