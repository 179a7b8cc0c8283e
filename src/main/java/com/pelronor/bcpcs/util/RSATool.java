/*
 * Signs text with an RSA private key taken from PEM-style key text. readFileKey strips the armour
 * lines and leaves the Base64 body, which sign decodes as a PKCS#8 key.
 */
package com.pelronor.bcpcs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA签名工具
 */
public class RSATool {

    private static final String SIGN_ALGORITHMS = "SHA1withRSA";

    /**
     * 用Base64的PKCS#8私钥对内容做SHA1withRSA签名
     *
     * @return Base64的签名，失败时为""
     */
    public static String sign(String content, String privateKey) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            // The signature is returned as Base64 on a single line, with no line breaks.
            return android.util.Base64.encodeToString(signature.sign(), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 读取密钥文件的Base64内容，去掉"-----"开头的行
     */
    public static String readFileKey(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder key = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("-----")) {
                // Lines are trimmed and joined with nothing between them, so the result is one
                // continuous Base64 string whatever the file's line width.
                key.append(line.trim());
            }
        }
        // Closing the reader also closes the caller's stream.
        reader.close();
        return key.toString();
    }
}
