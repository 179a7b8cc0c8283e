/*
 * Decodes Base64 text into raw bytes with Android's DEFAULT flags.
 */
package com.pelronor.bcpcs.util;

/**
 * Base64 解码
 */
public class Base64 {

    /** 解码Base64文本，忽略其中的换行 */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
