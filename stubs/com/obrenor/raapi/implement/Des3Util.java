// Stands in for the CA SDK's Des3Util (its jar can't be had): AES/CBC decryption of a P7 envelope's
// content, and the 3DES session key and cipher of the TW envelope.
package com.obrenor.raapi.implement;

import android.util.Base64;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Des3Util {

	private static final String DES3 = "DESede/ECB/PKCS5Padding";

	public static byte[] aesDecodeCBC(byte[] key, byte[] iv, byte[] content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(content);
	}

	/** a random 24-byte 3DES key, Base64 */
	public static String getStrKey() {
		byte[] key = new byte[24];
		new SecureRandom().nextBytes(key);
		return Base64.encodeToString(key, Base64.NO_WRAP);
	}

	public static Key getKey(String strKey) {
		try {
			return SecretKeyFactory.getInstance("DESede").generateSecret(
					new DESedeKeySpec(Base64.decode(strKey, Base64.NO_WRAP)));
		} catch (Exception e) {
			return null;
		}
	}

	public static String symmetricEncry(Key key, String input) {
		try {
			Cipher cipher = Cipher.getInstance(DES3);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public static String symmetricDecry(Key key, String input) {
		try {
			Cipher cipher = Cipher.getInstance(DES3);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decode(input, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
