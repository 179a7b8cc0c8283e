/*
 * Makes random 16-character AES keys and encrypts strings with them, returning Base64 text. A key
 * from getRandomKey can go straight into encrypt, since its 16 single-byte characters give the 16
 * key bytes AES-128 needs.
 */
package cn.com.sydadex.hlvideocapture.Network.Enc;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/NoPadding with a 16-character key. The data bytes are padded with zeros up to the block
 * size, since NoPadding only takes whole blocks.
 */
public class HLAesUtils {
    private static final String KEY_AES = "AES";
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int KEY_LENGTH = 16;

    private final SecureRandom mRandom = new SecureRandom();

    public String getRandomKey() {
        StringBuilder key = new StringBuilder(KEY_LENGTH);
        for (int i = 0; i < KEY_LENGTH; i++) {
            // Each character is drawn on its own, uniformly from the 62-character alphabet, using
            // SecureRandom.
            key.append(KEY_CHARS.charAt(mRandom.nextInt(KEY_CHARS.length())));
        }

        return key.toString();
    }

    /**
     * Returns the Base64 (NO_WRAP) of the cipher text, or "" when encryption fails.
     */
    public String encrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), KEY_AES));

            byte[] dataBytes = data.getBytes();
            int blockSize = cipher.getBlockSize();
            // Rounds the length up to a whole number of blocks. With 16-byte blocks, 20 bytes
            // become 32 and 16 stay 16; the added bytes are zero because new arrays start zeroed.
            int length = (dataBytes.length + blockSize - 1) / blockSize * blockSize;
            byte[] plainBytes = new byte[length];
            System.arraycopy(dataBytes, 0, plainBytes, 0, dataBytes.length);

            return Base64.encodeToString(cipher.doFinal(plainBytes), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
