/*
 * Runs each file operation of the ModuleFileManager bridge module through the real web view and
 * reads the MD.callback it answers with. answer turns that JavaScript call into a JSON array of
 * its three arguments, and data asserts that the error slot is null and returns the data as text.
 * Relative paths resolve under the app's files directory, as the realpath checks show. Each test
 * works in that directory and then checks the result on disk with java.io.File.
 */
package com.pelronor.hybird.module.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelronor.cdzzt.MainActivityTest;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Each file operation as the page runs it: callNative → MD_ModuleFileManager → ModuleFileManager → MD.callback. */
@RunWith(RobolectricTestRunner.class)
public class ModuleFileManagerTest {
    private MDWebview webview;
    private File files;

    @Before
    public void setUp() {
        webview = MainActivityTest.start();
        files = webview.getContext().getFilesDir();
    }

    /** [callbackId, data, error] of the MD.callback the call is answered with. */
    private JSONArray answer(String method, String params) throws Exception {
        String js = MainActivityTest.call(webview, "ModuleFileManager", method, params);
        // Strips the MD.callback( prefix and the closing parenthesis, then wraps the arguments in
        // brackets so they parse as one JSON array.
        return new JSONArray("[" + js.substring("MD.callback(".length(), js.length() - 1) + "]");
    }

    private String data(String method, String params) throws Exception {
        JSONArray a = answer(method, params);
        // A non-null error fails the test, with the whole answer in the failure message.
        assertTrue(method + ": " + a, a.isNull(2));
        return a.getString(1);
    }

    @Test
    public void directories() throws Exception {
        // createDir makes missing parents as well, so both d and d/e appear.
        assertEquals("true", data("createDir", "{\"path\":\"d/e\"}"));
        assertTrue(new File(files, "d/e").isDirectory());
        assertEquals("[{\"name\":\"e\",\"directory\":true}]", data("ls", "{\"path\":\"d\"}"));
        // rmdir removes d even though it still holds e, so it deletes recursively.
        assertEquals("true", data("rmdir", "{\"path\":\"d\"}"));
        assertFalse(new File(files, "d").exists());
    }

    @Test
    public void files() throws Exception {
        assertEquals("true", data("createFile", "{\"path\":\"a/1.txt\"}"));
        // copy and move create the missing b and c directories of their destinations.
        assertEquals("true", data("copy", "{\"path\":\"a/1.txt\",\"dest\":\"b/2.txt\"}"));
        assertEquals("true", data("move", "{\"path\":\"b/2.txt\",\"dest\":\"c/3.txt\"}"));
        // rename takes only a new name, so the file stays in c.
        assertEquals("true", data("rename", "{\"path\":\"c/3.txt\",\"name\":\"4.txt\"}"));
        assertEquals("true", data("remove", "{\"path\":\"a/1.txt\"}"));
        assertFalse(new File(files, "a/1.txt").exists());
        assertFalse(new File(files, "b/2.txt").exists());
        assertTrue(new File(files, "c/4.txt").isFile());
    }

    @Test
    public void content() throws Exception {
        data("write", "{\"path\":\"n.txt\",\"content\":\"你好\"}");
        // With append true the content is added after what is already there instead of replacing
        // it.
        data("write", "{\"path\":\"n.txt\",\"content\":\", abc\",\"append\":true}");
        assertEquals("你好, abc", data("read", "{\"path\":\"n.txt\"}"));

        // open starts a view intent carrying the file's Uri and the text/plain type.
        assertEquals("true", data("open", "{\"path\":\"n.txt\"}"));
        Intent view = shadowOf((Activity) webview.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(files, "n.txt")), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void info() throws Exception {
        data("write", "{\"path\":\"m.txt\",\"content\":\"abc\"}");
        String realpath = new File(files, "m.txt").getAbsolutePath();
        JSONObject exist = new JSONObject(data("exist", "{\"path\":\"m.txt\"}"));
        assertTrue(exist.getBoolean("exist"));
        assertFalse(exist.getBoolean("directory"));
        assertEquals(realpath, exist.getString("realpath"));
        // getMD5 is given the absolute path, which shows absolute paths work as well as relative
        // ones; the expected value is the MD5 of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", data("getMD5", "{\"path\":\"" + realpath + "\"}"));
        JSONObject attr = new JSONObject(data("getAttribute", "{\"path\":\"m.txt\"}"));
        assertEquals(3, attr.getLong("size"));
        assertEquals(realpath, attr.getString("realpath"));
    }

    @Test
    public void missingFileAndMalformedParamsAnswerAnError() throws Exception {
        // A missing file is not an error for exist or remove: they answer false in the data slot.
        assertFalse(new JSONObject(data("exist", "{\"path\":\"none.txt\"}")).getBoolean("exist"));
        assertEquals("false", data("remove", "{\"path\":\"none.txt\"}"));
        // Each of these must answer with a null data slot and a non-empty error: a missing source,
        // params that are not JSON, no path, and no params at all.
        for (String[] call : new String[][] {{"read", "{\"path\":\"none.txt\"}"}, {"getMD5", "{\"path\":\"none.txt\"}"},
                {"copy", "{\"path\":\"none.txt\",\"dest\":\"x\"}"}, {"ls", "not json"}, {"write", "{}"}, {"exist", null}}) {
            JSONArray a = answer(call[0], call[1]);
            assertTrue(call[0] + " " + call[1] + ": " + a, a.isNull(1) && !a.getString(2).isEmpty());
        }
    }

    @Test
    public void anEmptyPathAndADestInsideTheSourceAreRefused() throws Exception {
        data("write", "{\"path\":\"a.txt\",\"content\":\"abc\"}");
        data("createDir", "{\"path\":\"tree/leaf\"}");
        // An empty path is refused by every one of these with an error that starts with params:
        // and no data.
        for (String method : new String[] {"remove", "rmdir", "createDir", "ls", "exist"}) {
            JSONArray a = answer(method, "{\"path\":\"\"}");
            assertTrue(method + ": " + a, a.isNull(1) && a.getString(2).startsWith("params: "));
        }
        // Copying a file onto itself, and copying or moving a directory into its own subtree, are
        // refused with a dest is path error.
        for (String[] call : new String[][] {{"copy", "a.txt", "a.txt"}, {"copy", "tree", "tree/sub"},
                {"move", "tree", "tree/leaf/sub"}}) {
            JSONArray a = answer(call[0], new JSONObject().put("path", call[1]).put("dest", call[2]).toString());
            assertTrue(call[0] + " " + call[2] + ": " + a, a.isNull(1) && a.getString(2).startsWith("dest is path"));
        }
        // The refused calls changed nothing: a.txt keeps its content, and tree holds only leaf,
        // which stays empty.
        assertEquals("abc", data("read", "{\"path\":\"a.txt\"}"));
        assertEquals("[{\"name\":\"leaf\",\"directory\":true}]", data("ls", "{\"path\":\"tree\"}"));
        assertEquals("[]", data("ls", "{\"path\":\"tree/leaf\"}"));
    }
}
