/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * NO_WRAP Base64. Both methods build the key and the IV from the same key string's bytes. Errors
 * inside the try are printed and give null instead of being thrown.
 */
package com.pelronor.bcpcs.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 高级加密解密算法工具类
 */
public class SafeAESTool {

    /** 指定加密算法为AES */
    private static final String ALGORITHM = "AES";
    /** 加密模式 */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * 加密
     *
     * @param encodeKey
     *            加密密钥(同时用作IV,长度为16)
     * @param encoderContent
     *            加密内容
     * @return 加密后的Base64字符串,失败时为null
     */
    @SuppressLint("TrulyRandom")
    public static String encrypt(String encodeKey, String encoderContent) {
        String encryptResult = null;
        try {
            // 创建AES的Key
            SecretKeySpec secretKeySpec = new SecretKeySpec(encodeKey.getBytes(), ALGORITHM);

            // 利用Key初始化AES对象
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // CBC needs a 16-byte IV, so a key whose bytes are not 16 long makes init throw and
            // encrypt return null; a 32-byte key is valid for AES but still fails here.
            IvParameterSpec iv = new IvParameterSpec(encodeKey.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            // 加密
            byte[] encryContentByteArray = cipher.doFinal(encoderContent.getBytes());
            // NO_WRAP leaves out line breaks, matching the flag decrypt passes to Base64.decode.
            encryptResult = Base64.encodeToString(encryContentByteArray,  Base64.NO_WRAP );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptResult;
    }

    /**
     * 解密
     *
     * @param decodeKey
     *            解密密钥(同时用作IV,长度为16)
     * @param decodeContent
     *            待解密的内容(经过AES加密并Base64编码的字符串)
     * @return 解密后的内容,失败时为null
     */
    public static String decrypt(String decodeKey, String decodeContent) {

        // The key spec below is built outside the try, so a null key throws to the caller instead
        // of returning null.
        String decryptResult = null;

        // 创建AES的Key
        SecretKeySpec secretKeySpec = new SecretKeySpec(decodeKey.getBytes(),
                ALGORITHM);

        Cipher cipher = null;
        try {
            // 利用Key初始化AES对象
            cipher = Cipher.getInstance(TRANSFORMATION);
            IvParameterSpec iv = new IvParameterSpec(decodeKey.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);

            // Input that is not Base64, was encrypted under another key or has broken padding can
            // throw here, leaving the result null.
            byte[] decryByte = cipher.doFinal(Base64.decode(decodeContent,
                    Base64.NO_WRAP));
            // Bytes are turned back into text with the platform default charset, the same charset
            // getBytes uses in encrypt.
            decryptResult = new String(decryByte);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptResult;
    }

}
