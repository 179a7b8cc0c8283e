/*
 * Static shortcut that parses JSON into a class through MDGsonUtil's shared Gson.
 */
package com.pelronor.hybird.md.engine.util;

public class MDJsonUtil {

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return MDGsonUtil.getInstance().fromJson(json, classOfT);
    }
}
