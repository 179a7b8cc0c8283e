/*
 * Reads identity details of the running app: its package name, a SHA1 fingerprint of its signing
 * certificate, a combined info string, and a licence from manifest meta-data. Lookups that fail
 * return "" and do not throw.
 */
package com.pelronor.bcpcs.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * 应用信息
 */
public class AppInfoUtil {

    /** meta-data of the manifest that carries the CA SDK licence */
    private static final String META_CA_LICENSE = "CA_LICENSE";

    /**
     * 应用唯一标识：包名
     */
    public static String getAppUnique(Context context) {
        return context.getPackageName();
    }

    /**
     * 签名证书的SHA1指纹（大写十六进制），未签名时为""
     */
    @SuppressWarnings("deprecation")
    public static String getAppAuthority(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // When there are several signatures, only the first is hashed.
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two uppercase hex digits after the mask drops the sign, so
                // 0x0A gives "0A" and -1 gives "FF"; the result is 40 characters in all.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "android#APPKEY#签名指纹"
     */
    public static String getApkInfo(Context context) {
        // The key comes from SharedPreferenceUtil. When no fingerprint can be read, the string
        // ends with a bare "#".
        return "android#" + SharedPreferenceUtil.getAPPKEY(context) + "#" + getAppAuthority(context);
    }

    /**
     * 应用携带的CA SDK许可（manifest meta-data），没有时为""
     */
    public static String getAppCaLicense(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // getString gives null for a missing key or a value that is not a string, such as
                // a licence the manifest holds as a number.
                String license = info.metaData.getString(META_CA_LICENSE);
                return license == null ? "" : license;
            }
        } catch (Exception e) {
        }
        return "";
    }
}
