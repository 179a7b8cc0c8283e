/*
 * Shared singleton wrapping a single Gson instance, so every conversion routed through it reuses
 * that one parser.
 */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;

public class MDGsonUtil {
    private static final MDGsonUtil instance = new MDGsonUtil();
    private final Gson gson = new Gson();

    public static MDGsonUtil getInstance() {
        return instance;
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
