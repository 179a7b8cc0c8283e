/*
 * Drives the MDBCPCS module on its CA channel, both as the page's calls through a Robolectric
 * MainActivity's MDWebview and by calling BCPCSTool and CdSi directly, against a local CdsiServer
 * started on a fresh port for each test. setUp builds the activity, switches the shared static
 * config to the CA channel, points BCPCSTool at the server and drops the CA singletons. Most tests
 * then call CaTestSupport.enter to prepare a user's CA folder before calling. The config, the
 * ClientForAndroid and IkeyManager singletons and the server all outlive a test, so tearDown
 * restores cakey and the Config.json host and stops the server.
 */
package com.pelronor.si.cd.ca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.obrenor.raapi.implement.ClientForAndroid;
import com.pelronor.bcpcs.auth.BCPCSTool;
import com.pelronor.bcpcs.auth.Callback;
import com.pelronor.bcpcs.auth.CdSi;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.cdzzt.MainActivity;
import com.pelronor.cdzzt.MainActivityTest;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.bcpcs.BcdpConfig;
import com.pelronor.si.cd.ui.SiLogin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cdsi.CdsiCa;
import cdsi.CdsiServer;

/** The CA channel (Config.json's cakey set) from the page, behind the licence check, against the CDSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaChannelTest {
    private static final String USER = "510104199001011234";
    private MainActivity activity;
    private MDWebview page;
    private BcdpConfig config;
    /**
     * Numbers the callback ids handed to the page, so each call in a test gets its own: ca1, ca2
     * and so on.
     */
    private int seq;

    @Before
    public void setUp() throws Exception {
        // Passes 0 and uses the port that start returns, which must be known before BCPCSTool.init
        // builds its URL below.
        int port = CdsiServer.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page is taken as the first child of the content view; the cast fails if the activity
        // puts anything else there first.
        page = (MDWebview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Changes the static config that MDBCPCS keeps, so every later call takes the CA channel
        // until tearDown clears cakey.
        config = CaTestSupport.caChannel();
        BCPCSTool.init(activity, "http://127.0.0.1:" + port, config.key);
        // Without this, an earlier test's ClientForAndroid and IkeyManager would keep its context
        // and current user folder.
        CaTestSupport.reset(activity);
    }

    @After
    public void tearDown() {
        // Cleared first because the config object is shared with the other test classes, which
        // expect the plain channel.
        config.cakey = "";
        CdsiServer.stop();
        // Points BCPCSTool back at Config.json's host and key once the server on this test's port
        // is gone.
        BCPCSTool.init(activity, config.host, config.key);
    }

    /** Calls the module as the page's MD.call does; answers the data of its MD.callback. */
    private JSONObject call(String method, JSONObject params) throws Exception {
        // The incremented counter makes each call's callback id unique, so the answer read can
        // only be the one to this call.
        return MainActivityTest.answer(page, "MDBCPCS", method, params, "ca" + (++seq));
    }

    /** A callback that adds each answer, success or error, to answers. */
    private static Callback collect(final List<String> answers) {
        // Both paths add to the same list, so tests check the answer's own fields rather than
        // which method was called; the list must be thread-safe where callers run on several
        // threads.
        return new Callback() {
            @Override
            public void onSucess(String obj) {
                answers.add(obj);
            }

            @Override
            public void onError(String error) {
                answers.add(error);
            }
        };
    }

    /**
     * Builds the yad906 object; an empty queryPass is what later calls send once a certificate is
     * held.
     */
    private static JSONObject login(String user, String password) throws Exception {
        return new JSONObject().put("loginId", user).put("queryPass", password);
    }

    @Test
    public void callBusinessEnrolsOnceThenInvokesSignedAndEncrypted() throws Exception {
        // The first call, with the right password and no certificate in the folder, enrols. The
        // second, with an empty password, must reuse that certificate: the serial under "1" is
        // unchanged and filterCert still finds two, so nothing was added.
        IkeyManager manager = CaTestSupport.enter(activity, USER);
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "query").put("yad906", login(USER, "123456")));
        assertEquals(1, reply.getInt("yad907"));
        assertEquals("query", reply.getJSONObject("yad909").getString("jybh"));
        assertTrue(manager.hasPersonCert());
        String serial = ClientForAndroid.getInstance(activity).getCertSerialNumber("1");

        reply = call("callBusiness", new JSONObject().put("jybh", "second").put("yad906", login(USER, "")));
        assertEquals("second", reply.getJSONObject("yad909").getString("jybh"));
        assertEquals(serial, ClientForAndroid.getInstance(activity).getCertSerialNumber("1"));
        assertEquals(2, manager.filterCert().length);
    }

    @Test
    public void uploadStoresTheFilesAndDownloadWritesSavePath() throws Exception {
        CaTestSupport.enter(activity, USER);
        File doc = new File(activity.getFilesDir(), "doc.txt");
        // Five zero bytes; only the name and the stored copy are checked.
        Files.write(doc.toPath(), new byte[5]);
        JSONObject reply = call("callBusiness", new JSONObject().put("yad906", login(USER, "123456"))
                .put("jybh", "up").put("files", new JSONObject().put("doc", doc.getPath())));
        assertEquals(1, reply.getInt("yad907"));
        assertEquals("doc.txt", reply.getJSONArray("yad909").getJSONObject(0).getString("name"));
        // The upload must have reached the server's store, not just produced a reply.
        assertTrue(Files.exists(CdsiServer.storeDir().resolve("doc.txt")));

        byte[] bytes = "ca report".getBytes("UTF-8");
        // Placed straight into the server's store, so download has a file to send.
        Files.write(CdsiServer.storeDir().resolve("ca.pdf"), bytes);
        // The down folder is not made here, so the download must create the save path's parent for
        // the bytes to match.
        File save = new File(activity.getFilesDir(), "down/ca.pdf");
        reply = call("download", new JSONObject().put("yad906", login(USER, ""))
                .put("fileName", "ca.pdf").put("savePath", save.getPath()));
        assertEquals("文件下载成功", reply.getString("yad908"));
        assertArrayEquals(bytes, Files.readAllBytes(save.toPath()));

        // A different save path, so nothing left by the first download can pass for this one.
        reply = call("download", new JSONObject().put("yad906", login(USER, ""))
                .put("fileName", "none.pdf").put("savePath", save.getPath() + "2"));
        assertEquals("文件不存在", reply.getString("yad908"));
    }

    @Test
    public void theLicenceCheckStaysInForce() throws Exception {
        // There is no enter call here: setUp only reset the singletons, so the call meets the
        // licence check and is refused with -1.
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "query").put("yad906", login(USER, "123456")));
        assertEquals(-1, reply.getInt("yad907"));
        assertTrue(reply.getString("yad908"), reply.getString("yad908").startsWith("CA异常：setLicense error"));
    }

    @Test
    public void theLicenceCheckHoldsForCallersThatArriveTogether() throws Exception {
        // One content string is shared by all threads; only the licence refusal is expected, since
        // enter is never called.
        final String content = new JSONObject().put("jybh", "q").put("yad906", login(USER, "123456")).toString();
        final List<String> answers = new CopyOnWriteArrayList<>();
        for (int round = 0; round < 30; round++) {
            // A new latch each round holds all eight threads until countDown, so they reach
            // handleBusByCa at nearly the same moment.
            final CountDownLatch start = new CountDownLatch(1);
            Thread[] threads = new Thread[8];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    BCPCSTool.handleBusByCa(activity, content, collect(answers), false);
                });
                threads[i].start();
            }
            start.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
        }
        // 30 rounds of 8 threads give 240 answers. They are counted right after the joins, with no
        // looper idling, so every refusal must have reached its callback on the calling thread.
        assertEquals(240, answers.size());
        for (String answer : answers) {
            assertTrue(answer, new JSONObject(answer).getString("yad908").startsWith("CA异常：setLicense error"));
        }
    }

    @Test
    public void enrolmentNeedsTheRightPasswordAndAQueryPass() throws Exception {
        IkeyManager manager = CaTestSupport.enter(activity, USER);
        // A wrong password is refused by the server and no certificate is made.
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "q").put("yad906", login(USER, "bad")));
        assertEquals(-1, reply.getInt("yad907"));
        assertEquals("社保卡编号或查询密码错误", reply.getString("yad908"));

        // With an empty password and still no certificate, the call is answered 2001 rather than
        // enrolling.
        reply = call("callBusiness", new JSONObject().put("jybh", "q").put("yad906", login(USER, "")));
        assertEquals(2001, reply.getInt("yad907"));
        assertEquals("请登录下载证书后再使用", reply.getString("yad908"));
        assertFalse(manager.hasPersonCert());
    }

    @Test
    public void contentThatIsNotJsonOrHasNoYad906IsAnswered() throws Exception {
        // enter with an empty user name still sets up a folder and fresh singletons for the
        // decryptData call below.
        IkeyManager manager = CaTestSupport.enter(activity, "");
        assertEquals("输入的参数格式有误", MainActivityTest.answer(page, "MDBCPCS", "callBusiness", "not json", "bad")
                .getString("yad908"));
        List<String> answers = new CopyOnWriteArrayList<>();
        // Valid JSON without yad906 gets the format error through handleBusByCa, but
        // CdSi.callBusiness gives the no-certificate message instead. The list is read by index,
        // so each answer must arrive before its call returns.
        BCPCSTool.handleBusByCa(activity, "{\"jybh\":\"q\"}", collect(answers), false);
        CdSi.callBusiness(activity, new JSONObject().put("jybh", "q"), collect(answers));
        assertEquals("输入的参数格式有误", new JSONObject(answers.get(0)).getString("yad908"));
        assertEquals("请登录下载证书后再使用", new JSONObject(answers.get(1)).getString("yad908"));
        // What is not enveloped data can't be opened.
        assertNull(manager.decryptData("AAAA"));
    }

    @Test
    public void anExpiredPersonCertificateIsDeleted() throws Exception {
        IkeyManager manager = CaTestSupport.enter(activity, USER);
        // Imports a person certificate issued for -1 days, so its end of validity already lies a
        // day in the past.
        manager.importPersonCert(android.util.Base64.encodeToString(
                CdsiCa.issue(manager.genCSR("test", "", "", ""), -1).getEncoded(), android.util.Base64.NO_WRAP));
        assertTrue(manager.isPersonCertExpire());

        // Even with the right password, the expired certificate is deleted and the call is
        // answered 2001 instead of enrolling anew.
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "q").put("yad906", login(USER, "123456")));
        assertEquals(2001, reply.getInt("yad907"));
        assertFalse(manager.hasPersonCert());
    }

    @Test
    public void aReplyWhoseSignDoesNotVerifyIsRefused() throws Exception {
        CaTestSupport.enter(activity, USER);
        // Replaces the invoke route, so the reply carries an encrypt and sign that cannot verify.
        CdsiServer.route("cdsiService/ca/invoke", exchange ->
                CdsiServer.reply(exchange, "{\"encrypt\":\"AAAA\",\"sign\":\"AAAA\"}"));
        JSONObject reply = call("callBusiness", new JSONObject().put("jybh", "q").put("yad906", login(USER, "123456")));
        assertEquals(-1, reply.getInt("yad907"));
        assertTrue(reply.getString("yad908"), reply.getString("yad908").startsWith("验签出错："));
    }

    @Test
    public void serverCertificateAndUserFolders() throws Exception {
        // Starts from fresh singletons without enter, so the u1 folder has no server certificate
        // until imporotPublicKey imports one.
        CaTestSupport.reset(activity);
        IkeyManager manager = IkeyManager.getInstance(activity);
        File folder = new File(activity.getFilesDir(), "itruscadb/" + manager.getCaSaveDir("u1"));
        folder.mkdirs();
        assertEquals(0, ClientForAndroid.getInstance(activity).setSystemDBDir(folder.getPath()));
        assertFalse(manager.hasPublicKey());
        assertTrue(manager.imporotPublicKey());
        assertTrue(manager.hasPublicKey());
        assertTrue(manager.isPublickExpire());
        CaTestSupport.enter(activity, "u2");
        // enter makes the u2 folder beside u1 under itruscadb, and getCaPaths is expected to list
        // both.
        assertEquals(2, manager.getCaPaths(activity).size());
    }

    @Test
    public void handleBusByCaLoginAndLogout() throws Exception {
        CaTestSupport.enter(activity, USER);
        List<String> result = new CopyOnWriteArrayList<>();
        BCPCSTool.handleBusByCa(activity, new JSONObject().put("jybh", "direct").put("yad906", login(USER, "123456"))
                .toString(), collect(result), false);
        // The answer may come by way of the main looper, so the loop idles it every 20 ms for up
        // to 1500 passes, about 30 seconds.
        for (int i = 0; i < 1500 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("direct", new JSONObject(result.get(0)).getJSONObject("yad909").getString("jybh"));

        // A saved token gives logout something to clear; it must leave an empty string.
        SharedPreferenceUtil.saveSiToken("token", activity);
        assertTrue(CdSi.logout(activity));
        assertEquals("", SharedPreferenceUtil.getSiToken(activity));

        Bundle extras = new Bundle();
        extras.putString("loginData", "{}");
        // login must start SiLogin and pass loginData through unchanged.
        CdSi.login(activity, extras);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SiLogin.class.getName(), started.getComponent().getClassName());
        assertEquals("{}", started.getStringExtra("loginData"));
    }
}
