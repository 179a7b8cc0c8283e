/*
 * Small helpers for modules: reading a module's section of the bundled Config.json, reading a
 * whole stream into a byte array, and debug logging under the tag MD.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MDModlueUtil {
    private static final String TAG = "MD";

    /**
     * assets/Config.json 中第三方模块 name 的配置（JSON 文本）；没有配置时为 "{}"
     */
    public static String getThirdConfigInfo(String name, Context context) {
        try {
            // Config.json is reopened and parsed on every call. A missing file, bad JSON, an
            // absent name or a value that is not an object all give "{}".
            String config = new String(readAll(context.getAssets().open("Config.json")), "UTF-8");
            JSONObject info = new JSONObject(config).optJSONObject(name);
            return info == null ? "{}" : info.toString();
        } catch (Exception e) {
            log("Config.json: " + e);
            return "{}";
        }
    }

    /**
     * 读出流的全部内容并关闭流
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Reads 4096-byte chunks until read returns -1. An empty stream yields an empty array.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
