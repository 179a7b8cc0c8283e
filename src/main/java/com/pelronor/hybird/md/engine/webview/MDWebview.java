/*
 * WebView that is also the JavaScript bridge. Each page call is routed to a module by the module's
 * simple class name. The call runs through an MD_<module> dispatcher class when one exists, and
 * through plain reflection otherwise. Answers always reach the page as MD.callback scripts run on
 * the main thread. Failures become error callbacks rather than exceptions seen by the page.
 */
package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 承载页面的 WebView：按类名持有模块，页面通过 MDBridge.callNative 调用模块，
 * 模块通过 callback 回调页面的 MD.callback(id, data, error)
 */
public class MDWebview extends WebView {
    public static final String BRIDGE_NAME = "MDBridge";

    /**
     * This static cached pool is shared by every instance; it creates threads only when none is
     * idle.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Insertion order is kept, so getModules lists modules in the order they were added. A second
     * module with the same simple class name replaces the first.
     */
    private final Map<String, MDModule> modules = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MDWebview(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, BRIDGE_NAME);
    }

    public void addModule(MDModule module) {
        modules.put(module.getClass().getSimpleName(), module);
    }

    public Map<String, MDModule> getModules() {
        return modules;
    }

    /**
     * 页面调用模块方法。有分发类 MD_<模块类> 时由它调用：threadModel 为 1 时在工作线程执行并回调页面，
     * 否则立即执行并返回结果；没有分发类时反射调用模块的 public (String, String) 方法。
     */
    @JavascriptInterface
    public String callNative(String module, final String method, final String params, final String callbackId) {
        // For an unknown module the page gets an error callback, for example "no module Nope", and
        // callNative returns null.
        final MDModule target = modules.get(module);
        if (target == null) {
            callback(callbackId, null, "no module " + module);
            return null;
        }
        try {
            Class<?> dispatcher;
            try {
                // The dispatcher is looked up in the module's own package. For example,
                // ModuleFileManager maps to
                // com.pelronor.hybird.module.filemanager.MD_ModuleFileManager.
                dispatcher = Class.forName(target.getClass().getPackage().getName() + ".MD_" + module);
            } catch (ClassNotFoundException e) {
                // Only a public method taking (params, callbackId) is found here. The bridge sends
                // no callback on this path, so the result reaches the page only as callNative's
                // return value. A missing method throws out of this catch into the outer one and
                // becomes an error callback.
                Method m = target.getClass().getMethod(method, String.class, String.class);
                Object ret = m.invoke(target, params, callbackId);
                return ret == null ? null : ret.toString();
            }
            final Method call = dispatcher.getMethod("callNative", target.getClass(), String.class, String.class, String.class);
            // Both dispatcher methods are static, hence the null receiver. threadModel is looked
            // up for each method name.
            int threadModel = (Integer) dispatcher.getMethod("threadModel", String.class).invoke(null, method);
            if (threadModel == 1) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            target.excuteCallback(callbackId, (String) call.invoke(null, target, method, params, callbackId), null);
                        } catch (Throwable e) {
                            callback(callbackId, null, errorText(e));
                        }
                    }
                });
                return null;
            }
            return (String) call.invoke(null, target, method, params, callbackId);
        } catch (Throwable e) {
            callback(callbackId, null, errorText(e));
            return null;
        }
    }

    public void callback(final CallbackInfo info) {
        // The script is built on the caller's thread, but evaluateJavascript is posted to the main
        // looper because WebView calls must run on the UI thread. For example, ("cb1", null, "no
        // module Nope") gives MD.callback("cb1",null,"no module Nope").
        final String js = "MD.callback(" + quote(info.callbackId) + "," + quote(info.data) + "," + quote(info.error) + ")";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }

    public void callback(String callbackId, String data, String error) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = data;
        info.error = error;
        callback(info);
    }

    private static String quote(String s) {
        // JSONObject.quote yields an escaped string literal in which, for example, / becomes \/. A
        // null value becomes the bare literal null.
        return s == null ? "null" : JSONObject.quote(s);
    }

    private static String errorText(Throwable e) {
        // Reflective calls wrap the module's exception. Unwrapping it lets the page see the
        // module's own message, such as "no such file: …".
        if (e instanceof InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
