/*
 * Computes message digests of UTF-8 strings and writes them as lowercase hex.
 */
package com.pelronor.bcpcs.util;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class HashUtils {

    /**
     * 字符串（UTF-8）的摘要，小写十六进制；算法不可用时为null
     */
    public static String getHash(String source, String algorithm) {
        try {
            // Any failure, including an unknown algorithm name or a null source, returns null.
            return toHex(MessageDigest.getInstance(algorithm).digest(source.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 字节的小写十六进制
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending, so -1 prints as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
