/*
 * Stands in for org.kobjects.base64.Base64 (kObjects), which no registry serves. Only what
 * ClientForAndroid calls: encode(byte[]) and decode(String), handed on to the JDK's Base64.
 */
package org.kobjects.base64;

public class Base64 {

    /** Standard Base64 text of the data, without line breaks. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64 text; line breaks and other non-alphabet characters are skipped. */
    public static byte[] decode(String string) {
        return java.util.Base64.getMimeDecoder().decode(string);
    }
}
