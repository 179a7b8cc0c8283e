/*
 * Stores an app key, a base URL, a token and a user name in one private preferences file. After
 * the first read or any save, each value is also kept in a static field. The app key and URL are
 * encrypted with SafeAESTool under a key derived from the app's unique identifier, while the token
 * and user name are saved as plain text. A getter reads storage only while its cached value is
 * null or empty.
 */
package com.pelronor.bcpcs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferenceUtil {

    /**
     * Every getter and saver goes through this single file.
     */
    private static String SHNAME = "yhauth.properties";

    /**
     * These caches live for the whole process; once one is set, its getter never reads storage
     * again.
     */
    private static String YHAUTH_EKY;
    private static String YHAUTH_URL;
    private static String SITOKEN;
    private static String USERNAME;    //用户名

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(SHNAME, Context.MODE_PRIVATE);
    }

    // 获得AppKey
    public static String getAPPKEY(Context cxt) {
        if (!TextUtils.isEmpty(YHAUTH_EKY)) {
            return YHAUTH_EKY;
        }
        YHAUTH_EKY = getSharedPreferences(cxt).getString("yhky", "");
        if (!TextUtils.isEmpty(YHAUTH_EKY)) {
            // If decryption fails, null is cached, and because isEmpty treats null as empty, the
            // next call reads and decrypts again.
            YHAUTH_EKY = decrypt(cxt, YHAUTH_EKY);
        }
        return YHAUTH_EKY;
    }

    // 保存AppKey
    public static boolean saveAPPKEY(String appKey, Context cxt) {
        // The plaintext is cached before the write, so getAPPKEY returns it even if commit fails.
        YHAUTH_EKY = appKey;
        SharedPreferences.Editor editor = getSharedPreferences(cxt).edit();
        editor.putString("yhky", encrypt(cxt, appKey));
        return editor.commit();
    }

    // 获得yhAuthURL
    public static String getURL(Context cxt) {
        if (!TextUtils.isEmpty(YHAUTH_URL)) {
            return YHAUTH_URL;
        }
        YHAUTH_URL = getSharedPreferences(cxt).getString("yhul", "");
        if (!TextUtils.isEmpty(YHAUTH_URL)) {
            YHAUTH_URL = decrypt(cxt, YHAUTH_URL);
        }
        return YHAUTH_URL;
    }

    // 保存yhAuthURL
    public static void saveURL(String url, Context ctx) {
        // The suffix is added before caching and encrypting, so saving "api" makes getURL return
        // "api/?".
        YHAUTH_URL = url + "/?";
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString("yhul", encrypt(ctx, YHAUTH_URL));
        editor.commit();
    }

    // AES密钥缓存
    private static String AESKEY;

    // 取应用唯一标识的MD5前16位作为AES密钥
    private static String getAESKey(Context ctx) {
        if (!TextUtils.isEmpty(AESKEY)) {
            return AESKEY;
        }
        // Only 16 characters of the hash are kept because SafeAESTool also uses the key bytes as
        // its 16-byte IV.
        AESKEY = HashUtils.getHash(AppInfoUtil.getAppUnique(ctx),
                "MD5").substring(0, 16);
        return AESKEY;
    }

    // 使用安全AES算法对字符串加密
    private static String encrypt(Context ctx, String data) {
        return SafeAESTool.encrypt(getAESKey(ctx), data);
    }

    // 使用安全AES算法对字符串解密
    private static String decrypt( Context ctx, String data) {
        return SafeAESTool.decrypt(getAESKey(ctx), data);
    }

    public static String getSiToken( Context ctx) {
        if (!TextUtils.isEmpty(SITOKEN)) {
            return SITOKEN;
        }
        // Unlike the app key and URL, the token is stored without encryption.
        SITOKEN = getSharedPreferences(ctx).getString("sitoken", "");
         return SITOKEN;
    }

    // 保存SiToken
    public static boolean saveSiToken(String sitoken, Context ctx) {
        SITOKEN = sitoken;
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString("sitoken", sitoken);
        return editor.commit();
    }

    public static String getUserName( Context ctx) {
        if (!TextUtils.isEmpty(USERNAME)) {
            return USERNAME;
        }
        USERNAME = getSharedPreferences(ctx).getString("username", "");
        return USERNAME;
    }

    // 保存用户名
    public static void saveUserName(String username, Context ctx) {
        USERNAME = username;
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString("username", username);
        editor.commit();
    }
}
