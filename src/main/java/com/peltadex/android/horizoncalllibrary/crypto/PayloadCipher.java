/*
 * Encrypts and decrypts byte arrays with AES in CBC mode. encrypt draws a random 16-byte IV, seals
 * the data and returns the IV followed by the ciphertext, and decrypt splits that layout apart
 * again. Both build a fresh Cipher through cipher on every call, so no cipher state is shared
 * between calls; only the SecureRandom is shared.
 */
package com.peltadex.android.horizoncalllibrary.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a secure call's datagrams: AES/CBC/PKCS5Padding with a fresh 16-byte IV sent in front.
 */
public class PayloadCipher {

    private static final int IV_LENGTH = 16;
    /**
     * One generator serves every encrypt call, and each IV is drawn from it.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] encrypt(byte[] data, byte[] key) throws BadPaddingException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // PKCS5 padding always adds 1 to 16 bytes, so 10 bytes of data seal to 16 and the output
        // is 32 bytes, while 16 bytes of data seal to 32.
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        // copyOf puts the IV in the first 16 bytes and leaves zeroed room behind it for the
        // ciphertext that is copied in next.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws BadPaddingException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        // Input shorter than an IV cannot hold one, so it is refused before any cipher is built.
        if (data.length < IV_LENGTH) {
            throw new IllegalBlockSizeException("No IV");
        }
        // The first 16 bytes become the IV, and only the bytes after them are decrypted, without
        // being copied out first.
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
                .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes long for AES; any other length makes init throw
        // InvalidKeyException.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
