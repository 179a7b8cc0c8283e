/*
 * Robolectric tests of startup and of the bridge, plus helpers reused elsewhere. start launches
 * MainActivity and returns its WebView; call and answer drive callNative and wait for the
 * MD.callback script that Robolectric records. The waits idle the main looper, where callbacks are
 * posted, and sleep between tries so that worker-pool calls can finish.
 */
package com.pelronor.cdzzt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The page's view of a bridge call: callNative, then the MD.callback it is answered with. */
    public static String call(MDWebview webview, String module, String method, String params) throws InterruptedException {
        // The last script is remembered so that an earlier callback is not taken as the answer.
        // Every call uses callback id cb1.
        String before = shadowOf(webview).getLastEvaluatedJavascript();
        webview.callNative(module, method, params, "cb1");
        // Up to 500 tries 10 ms apart, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webview).getLastEvaluatedJavascript();
            if (js != null && js != before) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no MD.callback for " + module + "." + method);
    }

    /** The data of the MD.callback that answers a page's call with this callback id, as JSON. */
    public static JSONObject answer(MDWebview page, String module, String method, Object params, String id) throws Exception {
        page.callNative(module, method, params.toString(), id);
        // Waits for the answer by its callback id instead, with up to 1500 tries 20 ms apart
        // (about 30 seconds).
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("MD.callback(\"" + id + "\"")) {
                // Strips "MD.callback(" (12 characters) and the closing parenthesis, reads the
                // arguments as a JSON array and parses element 1, the data string. For example,
                // MD.callback("a","{\"k\":1}",null) gives {"k":1}.
                return new JSONObject(new JSONArray("[" + js.substring(12, js.length() - 1) + "]").getString(1));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no MD.callback for " + module + "." + method);
    }

    public static MDWebview start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView placed the WebView directly under android.R.id.content, so it is child 0
        // there.
        return (MDWebview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsIndexWithModulesAndAnswersABridgeCall() throws Exception {
        MDWebview webview = start();
        assertEquals("file:///android_asset/index.html", shadowOf(webview).getLastLoadedUrl());
        assertSame(webview, shadowOf(webview).getJavascriptInterface(MDWebview.BRIDGE_NAME));
        assertEquals(Arrays.asList("MDBCPCS", "MDHLVideoCapture", "ModuleFileManager"),
                new ArrayList<>(webview.getModules().keySet()));

        String js = call(webview, "ModuleFileManager", "exist", "{\"path\":\"a.txt\"}");
        String realpath = webview.getContext().getFilesDir().getAbsolutePath() + "/a.txt";
        // Each / in realpath is escaped twice, once in the data's own JSON and once when quote
        // wraps it, so it appears as \\\/ in the script.
        assertEquals("MD.callback(\"cb1\",\"{\\\"exist\\\":false,\\\"directory\\\":false,\\\"realpath\\\":\\\""
                + realpath.replace("/", "\\\\\\/") + "\\\"}\",null)", js);
    }

    /** Modules without a dispatcher are called by reflection; what the bridge can't run answers the error. */
    @Test
    public void bridgeCallsByReflectionAndAnswersFailures() throws Exception {
        MDWebview webview = start();
        String js = call(webview, "MDHLVideoCapture", "createLivenessDetectParameter", "{\"idCardNum\":\"510104199001011234\",\"dataBase64String\":\"YWJj\"}");
        assertTrue(js, js.startsWith("MD.callback(\"cb1\",\"{\\\"publicKeyAlias\\\":\\\"hlfaceapi\\\""));
        // An unknown method's error text names the method. An unknown module gets the exact error
        // text with null data.
        assertTrue(call(webview, "MDBCPCS", "nope", "{}").matches("MD.callback\\(\"cb1\",null,\".*nope.*\"\\)"));
        assertEquals("MD.callback(\"cb1\",null,\"no module Nope\")", call(webview, "Nope", "nope", "{}"));
    }
}
