package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MDModlueUtil {
    private static final String TAG = "MD";

    /**
     * assets/Config.json 中第三方模块 name 的配置（JSON 文本）；没有配置时为 "{}"
     */
    public static String getThirdConfigInfo(String name, Context context) {
        try {
            InputStream in = context.getAssets().open("Config.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            JSONObject info = new JSONObject(out.toString("UTF-8")).optJSONObject(name);
            return info == null ? "{}" : info.toString();
        } catch (Exception e) {
            log("Config.json: " + e);
            return "{}";
        }
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
