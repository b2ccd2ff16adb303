/*
 * Checks three rules the call code keeps, one per test. A Speex packet of five frames stays over 9
 * and under META_LENGTH bytes at every quality and decodes back to sound. PayloadCipher output for
 * 1 to 212 bytes is never META_LENGTH or 4 bytes long and decrypts to its input.
 * Session.translateNumber drops a leading 1555 from a long number and keeps other numbers.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.crypto.PayloadCipher;
import com.peltadex.android.horizoncalllibrary.signal.MetaCodes;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import org.junit.Test;

import java.util.Arrays;

/** Rules the call jobs rest on: packet lengths on the wire, and the number forms. */
public class CallRulesTest {

    /**
     * One frame of 160 samples at 8000 a second, as 16-bit PCM with the low byte first (320
     * bytes): a 440 Hz sine of amplitude 8000. Its sample index starts at frame * 160, so frames
     * 0, 1, 2 join into one unbroken tone; frame 1 covers samples 160 to 319.
     */
    private static byte[] tone(int frame) {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 8000));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    @Test
    public void speexPacketAtEachQualityIsAudioSizedAndDecodesBack() {
        for (int quality = 0; quality <= MetaCodes.LAST_QUALITY; quality++) {
            Speex sender = new Speex();
            Speex receiver = new Speex();
            sender.init(Session.toSpeexQuality(quality), 0, 0, false, true);
            receiver.init(Session.toSpeexQuality(quality), 0, 0, false, true);
            byte[] out = new byte[32766];
            // Room for five decoded frames of 320 bytes.
            byte[] played = new byte[1600];
            int loudest = 0;
            for (int packet = 0; packet < 4; packet++) {
                int length = 0;
                for (int frame = 0; frame < 5; frame++) {
                    // Only the length returned for the fifth frame is kept, and it is taken as the
                    // packet's size.
                    length = sender.processFrame(tone(packet * 5 + frame), null, out, played, frame, 0, null, false, true, false);
                }
                assertTrue("quality " + quality + ": " + length, length > 9 && length < MetaCodes.META_LENGTH);
                byte[] datagram = Arrays.copyOf(out, length);
                for (int sub = 0; sub < 5; sub++) {
                    receiver.processFrame(new byte[320], datagram, out, played, sub, sub, null, false, false, false);
                }
                for (int i = 0; i < played.length; i += 2) {
                    // Reads one little-endian sample: bytes 0x30 and 0xF8 give 0x30 | (-8 << 8) =
                    // -2000, so the peak candidate is 2000.
                    loudest = Math.max(loudest, Math.abs((short) ((played[i] & 0xFF) | (played[i + 1] << 8))));
                }
            }
            // The peak must pass 2000, a quarter of the amplitude sent, so a decoder that gives
            // silence fails.
            assertTrue("quality " + quality + " decoded " + loudest, loudest > 2000);
        }
    }

    @Test
    public void encryptedPayloadIsNeverMetaOrKeepAliveSizedAndDecryptsBack() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("UTF8");
        for (int length = 1; length < 213; length++) {
            byte[] payload = new byte[length];
            Arrays.fill(payload, (byte) length);
            byte[] sealed = PayloadCipher.encrypt(payload, key);
            assertNotEquals(MetaCodes.META_LENGTH, sealed.length);
            assertNotEquals(4, sealed.length);
            assertArrayEquals(payload, PayloadCipher.decrypt(sealed, key));
        }
    }

    @Test
    public void numbersStartingWith1555AreTranslatedOthersKept() {
        // 15554471002 loses its leading 1555 and becomes 4471002, while 1555 by itself is kept.
        assertEquals(4471002L, Session.translateNumber(15554471002L));
        assertEquals(4479110001L, Session.translateNumber(4479110001L));
        assertEquals(1555L, Session.translateNumber(1555L));
    }
}
