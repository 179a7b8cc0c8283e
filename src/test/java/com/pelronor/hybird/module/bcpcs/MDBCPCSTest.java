/*
 * Drives the MDBCPCS bridge module through the real main activity's web view and checks what the
 * page gets back from the CDSI server. Each call goes through MainActivityTest.answer with a fresh
 * callback id and returns that callback's data. The tests expect yad907 to be 1 when a call goes
 * through and -1 when it fails, with yad908 holding the message and yad909 the payload.
 * Constance.PERCON_CERT holds the key the module fetches before its first business call, so every
 * test starts with it cleared. Tests that reroute or stop the server undo it in tearDown or in
 * finally blocks.
 */
package com.pelronor.hybird.module.bcpcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.pelronor.bcpcs.util.Constance;
import com.pelronor.cdzzt.MainActivity;
import com.pelronor.cdzzt.MainActivityTest;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cdsi.CdsiServer;

/** The page's business calls, uploads and downloads on the plain channel, against the CDSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MDBCPCSTest {
    private MainActivity activity;
    private MDWebview page;
    /**
     * Counter behind the callback ids cb1, cb2 and so on, so no two calls in one test share an id.
     */
    private int seq;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built, and on the same default port that
        // the stop-and-restart test starts it on again.
        CdsiServer.start(CdsiServer.DEFAULT_PORT);
        // Clearing the key forces the first callBusiness of each test to request a new one from
        // the server.
        Constance.PERCON_CERT = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page is the first child of the content view; the cast fails if anything else is laid
        // out there first.
        page = (MDWebview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        // Puts back the default download and key handlers, since some tests replace them and the
        // routes are static state that outlives a single test.
        CdsiServer.route("cdsiService/download", CdsiServer::download);
        CdsiServer.route("cdsiService/requestKey", CdsiServer::requestKey);
    }

    /** Calls the module as the page's MD.call does; answers the data of its MD.callback. */
    private JSONObject call(String method, Object params) throws Exception {
        return MainActivityTest.answer(page, "MDBCPCS", method, params, "cb" + (++seq));
    }

    /**
     * Writes size zero bytes under name in the app's files directory, overwriting any earlier
     * file, so only the length matters to the upload checks.
     */
    private File file(String name, int size) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        Files.write(f.toPath(), new byte[size]);
        return f.getAbsoluteFile();
    }

    /**
     * A fresh 1024-bit RSA private key, PKCS#8-encoded and given as Base64 text, that the server
     * never issued, so anything signed with it must fail verification.
     */
    private static String otherKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
    }

    @Test
    public void callBusinessFetchesTheKeyOnceThenInvokes() throws Exception {
        // The first call has no key yet, so the module requests one and then sends the business
        // call; the server echoes the params back in yad909 with yad900 added.
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "query").put("aac003", "张三"));
        assertEquals(1, reply.getInt("yad907"));
        assertEquals("张三", reply.getJSONObject("yad909").getString("aac003"));
        assertEquals("query", reply.getJSONObject("yad909").getString("jybh"));
        assertEquals("cdzzt-app", reply.getJSONObject("yad909").getString("yad900"));
        String key = Constance.PERCON_CERT;
        assertNotNull(key);

        // The check is assertSame, not equals: the second call must reuse the very string the
        // first one stored, which shows no new key was requested.
        reply = call("callBusiness", new JSONObject().put("jybh", "second"));
        assertEquals("second", reply.getJSONObject("yad909").getString("jybh"));
        assertSame(key, Constance.PERCON_CERT);
    }

    @Test
    public void everyKeyIssuedForTheAppKeyStaysGood() throws Exception {
        call("callBusiness", new JSONObject().put("jybh", "first"));
        String first = Constance.PERCON_CERT;
        // Clearing the key makes the next call request another one, and the server issues a
        // different key.
        Constance.PERCON_CERT = null;
        call("callBusiness", new JSONObject().put("jybh", "second"));
        assertFalse(first.equals(Constance.PERCON_CERT));

        // Putting the first key back still works, so the server keeps accepting every key it has
        // issued for the app.
        Constance.PERCON_CERT = first;
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "third"));
        assertEquals(1, reply.getInt("yad907"));
        assertEquals("third", reply.getJSONObject("yad909").getString("jybh"));
    }

    @Test
    public void uploadSendsEveryFileMultipart() throws Exception {
        // Field names map to one path or to an array of paths: docs gets a.txt (3 bytes) and b.txt
        // (5 bytes), and photo gets c.png (7 bytes).
        JSONObject files = new JSONObject()
                .put("docs", new JSONArray().put(file("a.txt", 3).getPath()).put(file("b.txt", 5).getPath()))
                .put("photo", file("c.png", 7).getPath());
        JSONObject reply = call("callBusiness", new JSONObject().put("files", files));

        assertEquals(1, reply.getInt("yad907"));
        JSONArray saved = reply.getJSONArray("yad909");
        assertEquals(3, saved.length());
        // No reply order is assumed; each entry is checked by its name against the field and size
        // it was sent with.
        for (int i = 0; i < saved.length(); i++) {
            JSONObject f = saved.getJSONObject(i);
            String name = f.getString("name");
            assertEquals(name.equals("c.png") ? "photo" : "docs", f.getString("field"));
            assertEquals(name.equals("a.txt") ? 3 : name.equals("b.txt") ? 5 : 7, f.getInt("size"));
        }
    }

    @Test
    public void downloadSavesTheServedBytes() throws Exception {
        byte[] bytes = "report body".getBytes("UTF-8");
        // The served file is put straight into the server's store under the name the page will ask
        // for.
        Files.write(CdsiServer.storeDir().resolve("report.pdf"), bytes);
        // The down directory does not exist yet, so the download has to create it.
        File save = new File(activity.getFilesDir(), "down/report.pdf");

        JSONObject reply = call("download", new JSONObject().put("fileName", "report.pdf").put("savePath", save.getPath()));
        assertEquals(1, reply.getInt("yad907"));
        assertEquals("文件下载成功", reply.getString("yad908"));
        assertArrayEquals(bytes, Files.readAllBytes(save.toPath()));

        // A name the server lacks answers -1 and must leave no file at the save path.
        reply = call("download", new JSONObject().put("fileName", "missing.pdf").put("savePath", save.getPath() + "2"));
        assertEquals(-1, reply.getInt("yad907"));
        assertEquals("文件不存在", reply.getString("yad908"));
        assertFalse(new File(save + "2").exists());

        // A zero-byte file still counts as success and is written as an empty regular file rather
        // than skipped.
        Files.write(CdsiServer.storeDir().resolve("empty.txt"), new byte[0]);
        File empty = new File(activity.getFilesDir(), "down/empty.txt");
        reply = call("download", new JSONObject().put("fileName", "empty.txt").put("savePath", empty.getPath()));
        assertEquals("文件下载成功", reply.getString("yad908"));
        assertEquals(0, empty.length());
        assertTrue(empty.isFile());
    }

    @Test
    public void refusedKeyRequestRefusedSignatureServerDownAndBadContentReachThePage() throws Exception {
        String sysCert = Constance.SYS_CERT;
        // With an unrelated system key the key request fails its signature check, and the message
        // carries the key-request prefix.
        Constance.SYS_CERT = otherKey();
        try {
            JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "query"));
            assertEquals(-1, reply.getInt("yad907"));
            assertEquals("证书申请出错：签名验证失败", reply.getString("yad908"));
        } finally {
            // Restored in finally so that a failed assertion does not leave the wrong key for the
            // other tests.
            Constance.SYS_CERT = sysCert;
        }

        call("callBusiness", new JSONObject().put("jybh", "query")); // a key issued for the APPKEY
        // A business call signed with a key the server never issued fails with the bare signature
        // message, without the key-request prefix.
        Constance.PERCON_CERT = otherKey();
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "query"));
        assertEquals(-1, reply.getInt("yad907"));
        assertEquals("签名验证失败", reply.getString("yad908"));

        // Params that are not JSON get the parameter-format message.
        assertEquals("输入的参数格式有误", call("callBusiness", "not json").getString("yad908"));

        Constance.PERCON_CERT = null;
        // With the key cleared a request is forced, and the key endpoint now answers success with
        // a yad909 that is no usable key; the failure must still surface as a key-request error.
        CdsiServer.route("cdsiService/requestKey", exchange -> CdsiServer.reply(exchange, "{\"yad907\":1,\"yad909\":\"A=\"}"));
        reply = call("callBusiness", new JSONObject().put("jybh", "query"));
        assertTrue(reply.getString("yad908"), reply.getString("yad908").startsWith("证书申请出错："));

        // With the server down the page gets the server-error message; the server is restarted in
        // finally so that tearDown's route calls and later tests find it.
        CdsiServer.stop();
        try {
            reply = call("callBusiness", new JSONObject().put("jybh", "query"));
            assertEquals(-1, reply.getInt("yad907"));
            assertEquals("服务器出错", reply.getString("yad908"));
        } finally {
            CdsiServer.start(CdsiServer.DEFAULT_PORT);
        }
    }

    @Test
    public void severalFilesUnderOneNameAllArrive() throws Exception {
        // The same path is listed twice under docs, so four paths go in, but the test expects
        // three entries back, one each for a.txt, b.txt and d.txt.
        String a = file("a.txt", 1).getPath();
        JSONObject files = new JSONObject()
                .put("docs", new JSONArray().put(a).put(a).put(file("b.txt", 2).getPath()))
                .put("more", new JSONArray().put(file("d.txt", 4).getPath()));
        JSONArray saved = call("callBusiness", new JSONObject().put("files", files)).getJSONArray("yad909");

        StringBuilder names = new StringBuilder();
        for (int i = 0; i < saved.length(); i++) {
            names.append(saved.getJSONObject(i).getString("field")).append(':')
                    .append(saved.getJSONObject(i).getString("name")).append(' ');
        }
        assertEquals(3, saved.length());
        assertTrue(names.toString(), names.indexOf("docs:a.txt") >= 0 && names.indexOf("docs:b.txt") >= 0
                && names.indexOf("more:d.txt") >= 0);
    }

    @Test
    public void downloadWithoutContentLengthFails() throws Exception {
        // For HttpExchange, a length of 0 in sendResponseHeaders sends a chunked body with no
        // Content-Length.
        CdsiServer.route("cdsiService/download", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        File save = new File(activity.getFilesDir(), "chunked.bin");

        JSONObject reply = call("download", new JSONObject().put("fileName", "x").put("savePath", save.getPath()));
        assertEquals(-1, reply.getInt("yad907"));
        assertEquals("文件下载失败", reply.getString("yad908"));
        // The failed download must not leave a partial file behind.
        assertFalse(save.exists());
    }
}
