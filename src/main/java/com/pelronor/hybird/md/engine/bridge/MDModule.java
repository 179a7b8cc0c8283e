/*
 * Base class for modules the page can call. It holds the hosting context and WebView, sends
 * answers to the page through that WebView, and offers no-op hooks that MainActivity calls on
 * activity results and on destroy.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 模块基类：模块通过 MDWebview 回调页面
 */
public class MDModule {
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        mContext = context;
        mWebview = webview;
    }

    /**
     * Both callback forms end in MDWebview.callback, which posts to the main thread, so either
     * form may be called from a worker thread.
     */
    public void excuteCallback(String callbackId, String data, String error) {
        mWebview.callback(callbackId, data, error);
    }

    public void excuteCallbackOnMainThread(CallbackInfo info) {
        mWebview.callback(info);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void clean() {
    }
}
