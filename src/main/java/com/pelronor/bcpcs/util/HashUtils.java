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
            byte[] digest = MessageDigest.getInstance(algorithm).digest(source.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
