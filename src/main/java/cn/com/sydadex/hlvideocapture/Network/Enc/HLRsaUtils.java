/*
 * Loads an RSA public key from an X.509 certificate in the app's assets, then encrypts strings to
 * Base64 text and decrypts Base64 text, both with RSA/ECB/PKCS1Padding. The constructor does the
 * loading through getCerFilePublicKey and keeps the key both as Base64 text and as decoded bytes.
 * Each encrypt or decrypt call rebuilds the PublicKey from those bytes. Failures are swallowed
 * after the stack trace is printed, and both operations then return an empty string.
 */
package cn.com.sydadex.hlvideocapture.Network.Enc;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class HLRsaUtils {
    /**
     * Holds the Base64 form of the key's encoded bytes, and is empty when the certificate could
     * not be read; in that case mDecodedKeyBytes stays null.
     */
    private String mPubKey;
    private byte[] mDecodedKeyBytes ;

    private static final String KEY_RSA = "RSA";
    private static final String TRANSFORMATION = "RSA/None/NoPadding";
    private static final String ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    /**
     * Ciphertext chunk size used by decryptByPublicKey, where each chunk is decrypted on its own.
     */
    private static final int MAX_DECRYPT_BLOCK = 256;

    public HLRsaUtils(Context context, String pubKeyFileName) {
        mPubKey = getCerFilePublicKey(context, pubKeyFileName);
        if (mPubKey != null && mPubKey.length() != 0) {
            mDecodedKeyBytes = Base64.decode(mPubKey, Base64.NO_WRAP);
        }
    }

    /**
     * Builds the key from the X.509 SubjectPublicKeyInfo bytes saved by the constructor; the
     * exception thrown for null or invalid bytes is caught by the callers.
     */
    private PublicKey getPublicKeyFromX509() throws Exception {
        //通过X509编码的Key指令获得公钥对象
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(mDecodedKeyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(KEY_RSA);
        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * Encrypts the whole input in a single doFinal, so its byte length must fit one RSA block less
     * the PKCS#1 padding (key size in bytes minus 11); longer input makes doFinal throw, and the
     * method returns "". The bytes come from getBytes() with the platform default charset. Empty
     * input or a missing key also gives "".
     */
    public String encryptByPublicKey(String data) {
        if (data != null && data.length() != 0 && mPubKey != null && mPubKey.length() != 0 && mDecodedKeyBytes != null && mDecodedKeyBytes.length != 0) {
            byte[] resultBytes = null;
            try {
                //生成公钥
                byte[] dataBytes = data.getBytes();
                PublicKey publicKey = getPublicKeyFromX509();
                //数据加密
                Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);

                resultBytes = cipher.doFinal(dataBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (resultBytes != null) {
                String resultStr = Base64.encodeToString(resultBytes, Base64.NO_WRAP);
                Matcher m = Pattern.compile("\\s*|\t|\r|\n").matcher(resultStr);
                return m.replaceAll("");
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Splits the decoded ciphertext into 256-byte chunks, decrypts each one separately and joins
     * the plaintexts; for example, 600 bytes are processed as 256, 256 and 88. The result is
     * turned into a String with the platform default charset, and any exception yields "".
     */
    public String decryptByPublicKey(String data) {
        try {
            //生产公钥
            PublicKey publicKey = getPublicKeyFromX509();
            //数据解密
            Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            byte[] dataBytes = Base64.decode(data, Base64.NO_WRAP);
            byte[] resultBytes = null;
            int inputLen = dataBytes.length;
            int offSet = 0;
            int i = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] cache;
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(dataBytes, offSet, MAX_DECRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(dataBytes, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_DECRYPT_BLOCK;
            }
            resultBytes = out.toByteArray();
            out.close();
            return new String(resultBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" for a null context or an empty file name, and also when opening or parsing the
     * certificate fails; try-with-resources closes the asset stream in every case.
     */
    private String getCerFilePublicKey(Context context, String pubKeyFileName) {
        if (context == null || pubKeyFileName == null || pubKeyFileName.length() == 0) {
            return "";
        }

        String res = "";
        try (InputStream inputStream = context.getApplicationContext().getAssets().open(pubKeyFileName)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            byte[] keyBytes = x509Certificate.getPublicKey().getEncoded();
            res = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        }
        catch (CertificateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (res.length() != 0) {
            Matcher m = Pattern.compile("\\s*|\t|\r|\n").matcher(res);
            return m.replaceAll("");
        } else {
            return res;
        }
    }

}
