/*
 * Runs SiLogin and SiForgetPwd as Robolectric activities the way a user would. Views are found by
 * their shown text or hint, text is typed and buttons are tapped. The test then waits on the main
 * looper for the toasts, activity results, broadcasts and page callbacks that follow a local
 * CdsiServer's replies. setUp restarts that server on a free port, points BCPCSTool at it, clears
 * the saved user name and enters USER's CA folder; tearDown stops it and points the app at
 * DEFAULT_PORT. The helpers build on one another: click needs view, and tapToToast and smsCode
 * need click and waitFor.
 */
package com.pelronor.si.cd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelronor.bcpcs.auth.BCPCSTool;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.cdzzt.MainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.bcpcs.BcdpConfig;
import com.pelronor.si.cd.ca.CaTestSupport;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cdsi.CdsiServer;

/** SiLogin and SiForgetPwd as a user runs them (typed text, taps, toasts, broadcasts) on the CA and plain channels. */
@RunWith(RobolectricTestRunner.class)
public class SiLoginTest {
    private static final String USER = "510104199001011234"; // password 123456, phone 13800138000
    private static final String NEW_USER = "510104198505052345"; // 654321, not registered in the app
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Stops any running server first, so that start below begins afresh.
        CdsiServer.stop();
        host(CdsiServer.start(0));
        SharedPreferenceUtil.saveUserName("", app);
        // Each test starts with USER's CA folder entered, so the login form goes through the CA
        // channel.
        CaTestSupport.enter(app, USER);
    }

    /** The next test starts the stand-in afresh (users as in their file), at Config.json's URL if elsewhere. */
    @After
    public void tearDown() {
        CdsiServer.stop();
        host(CdsiServer.DEFAULT_PORT);
    }

    /** Points the app at the stand-in on port, as MDBCPCS does from Config.json. */
    private void host(int port) {
        BCPCSTool.init(app, "http://127.0.0.1:" + port, "cdzzt-app");
    }

    /** The shown view that reads text or hints it. */
    private static TextView view(Activity activity, String text) {
        // Fails the test at once when no shown view matches, where find only answers null.
        TextView found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            fail("nothing shown reads " + text);
        }
        return found;
    }

    private static TextView find(View v, String text) {
        // A shown view matches on its exact text or hint, spaces included, so 提 交 and 提  交 are
        // different buttons. String.valueOf turns a null hint into "null" instead of throwing.
        if (v instanceof TextView && v.isShown() && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) {
            return (TextView) v;
        }
        // Searches depth first in child order, and the first match wins. Children of a hidden
        // group are not shown, so find answers null once a form is hidden.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void type(Activity activity, String hint, String text) {
        view(activity, hint).setText(text);
    }

    /** A tap: only a shown, enabled view takes it. */
    private static void click(Activity activity, String text) {
        // performClick runs the listener even on a disabled view, so the enabled check here limits
        // taps to what a user could make.
        TextView v = view(activity, text);
        assertTrue(text + " is disabled", v.isEnabled());
        v.performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper, so posted work runs, then sleeps 15 ms. 1000 passes
        // give about 15 seconds before the final check fails with "timed out".
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Taps and answers the toast the tap ends in. */
    private static String tapToToast(Activity activity, String text) throws InterruptedException {
        // The count taken before the tap keeps an earlier toast from ending the wait; only the
        // latest toast's text is returned.
        int before = ShadowToast.shownToastCount();
        click(activity, text);
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    private static SiLogin loginForm(String id, String password) {
        // Built with no intent, so the form carries no loginData.
        SiLogin login = Robolectric.buildActivity(SiLogin.class).setup().get();
        type(login, "请输入身份证号", id);
        type(login, "请输入网站查询密码", password);
        return login;
    }

    /** Gets a code for tel with the shown 获取验证码 and types it where the SMS code goes. */
    private static void smsCode(Activity activity, String tel) throws InterruptedException {
        assertEquals("验证码发送成功", tapToToast(activity, "获取验证码"));
        // The code is read from the server for that phone number, after the tap has asked it to
        // send one.
        type(activity, "请输入短信验证码", CdsiServer.smsCode(tel));
    }

    private static JSONObject result(Activity activity) throws Exception {
        // An OK result is required before its result extra is parsed as JSON.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void pageLoginThroughShowCDSILoginCallsThePageBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MDWebview page = (MDWebview) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Switches the shared config to the CA channel; the finally block sets cakey back even
        // when an assertion fails.
        BcdpConfig config = CaTestSupport.caChannel();
        // Points the app at this test's server again, now that MainActivity is built.
        host(CdsiServer.port());
        try {
            // Asks the module to show the login, with login1 as the callback id that the answer
            // must carry.
            page.callNative("MDBCPCS", "callBusiness", "{\"showCDSILogin\":true}", "login1");
            // Another app's broadcast of the login action does not reach the page.
            PackageInfo other = new PackageInfo();
            other.packageName = "com.example.other";
            shadowOf(app.getPackageManager()).installPackage(other);
            app.createPackageContext(other.packageName, 0)
                    .sendBroadcast(new Intent("com.si.cd.login").putExtra("result", "{\"yad907\":1}"));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("MD.callback(\"login1\""));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertTrue(new JSONObject(intent.getStringExtra("loginData")).has("yad904"));
            SiLogin login = Robolectric.buildActivity(SiLogin.class, intent).setup().get();
            type(login, "请输入身份证号", USER);
            type(login, "请输入网站查询密码", "123456");
            click(login, "登  录");
            waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("MD.callback(\"login1\""));
            String js = shadowOf(page).getLastEvaluatedJavascript();
            // Strips the 12 characters of MD.callback( and the closing parenthesis, then parses
            // the arguments as a JSON array. For MD.callback("login1","{...}"), element 1 is the
            // data string.
            JSONObject data = new JSONObject(new JSONArray("[" + js.substring(12, js.length() - 1) + "]").getString(1));
            assertEquals(1, data.getJSONObject("yad909").getInt("code"));
            // The page's data and the activity's result must be the same JSON.
            assertEquals(data.toString(), result(login).toString());
            assertEquals(USER, SharedPreferenceUtil.getUserName(app));
            assertTrue(login.isFinishing());
        } finally {
            config.cakey = "";
        }
    }

    @Test
    public void loginRefusalsShowToastsAndKeepTheForm() throws Exception {
        // The checks run in order: an empty id is refused before the password is looked at.
        SiLogin login = loginForm("", "123456");
        assertEquals("请输入社保卡编号", tapToToast(login, "登  录"));
        type(login, "请输入身份证号", USER);
        type(login, "请输入网站查询密码", "");
        assertEquals("请输入社保卡查询密码", tapToToast(login, "登  录"));
        // No dialog appears for either field refusal.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, "请输入网站查询密码", "111111");
        // A wrong password is refused by the server, which the form shows as a toast.
        assertEquals("社保卡编号或查询密码错误", tapToToast(login, "登  录"));
        // Dropping the CA singletons leaves the next login to the licence check, which refuses it.
        // The form stays open and no user name is saved.
        CaTestSupport.reset(app);
        assertTrue(tapToToast(login, "登  录").startsWith("CA异常：setLicense error"));
        assertFalse(login.isFinishing());
        assertEquals("", SharedPreferenceUtil.getUserName(app));
    }

    @Test
    public void loginAnsweredMinus3RegistersWithAnSmsCode() throws Exception {
        // NEW_USER gets a folder of its own, since setUp only entered USER's.
        CaTestSupport.enter(app, NEW_USER);
        SiLogin login = loginForm(NEW_USER, "654321");
        click(login, "登  录");
        // The login reply switches the form to registration: 提 交 appears, disabled, and the 登  录
        // button is hidden.
        waitFor(() -> find(login.getWindow().getDecorView(), "提 交") != null);
        assertNull(find(login.getWindow().getDecorView(), "登  录"));
        assertFalse(view(login, "提 交").isEnabled());
        // The back key does not close the form in registration mode.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(login.isFinishing());

        // Typing the phone and code is what enables 提 交; click would fail on it while it is
        // disabled.
        type(login, "请输入手机号码", "13900139000");
        smsCode(login, "13900139000");
        click(login, "提 交");
        waitFor(login::isFinishing);
        // Registration answers code 1 as a string and keeps the token out of the result; a
        // 32-character token is saved instead.
        assertEquals("1", result(login).getString("code"));
        assertFalse(result(login).has("token"));
        assertEquals(32, SharedPreferenceUtil.getSiToken(app).length());
    }

    @Test
    public void rebindPhoneChangesItAndReturnsToTheLoginForm() throws Exception {
        SiLogin login = loginForm(USER, "123456");
        // Opens the rebind form, whose submit button is 提  交, with two spaces.
        click(login, "重新绑定手机号");
        type(login, "请输入新手机号码", "13700137000");
        smsCode(login, "13700137000");
        assertEquals("更换手机号码成功", tapToToast(login, "提  交"));
        // Success returns to the login form: 登  录 is enabled again and the new-phone field is
        // hidden.
        assertTrue(view(login, "登  录").isEnabled());
        assertNull(find(login.getWindow().getDecorView(), "请输入新手机号码"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordResetsItWithoutACertificateForTheNextLogin() throws Exception {
        SiLogin login = Robolectric.buildActivity(SiLogin.class).setup().get();
        // The tap starts SiForgetPwd, which is built here from the intent that SiLogin started.
        click(login, "忘记查询密码?");
        SiForgetPwd forget = Robolectric.buildActivity(SiForgetPwd.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(forget, "请输入身份证号", USER);
        type(forget, "请输入手机号码", "13800138000");
        smsCode(forget, "13800138000");
        type(forget, "请输入新查询密码", "888888");
        assertEquals("查询密码重置成功", tapToToast(forget, "提  交"));
        assertTrue(forget.isFinishing());

        // The original SiLogin, still open, logs in with the new password and finishes with code
        // 1.
        type(login, "请输入身份证号", USER);
        type(login, "请输入网站查询密码", "888888");
        click(login, "登  录");
        waitFor(login::isFinishing);
        assertEquals(1, result(login).getJSONObject("yad909").getInt("code"));
    }

    @Test
    public void backKeyFollowsTheMode() throws Exception {
        SiLogin login = loginForm(USER, "123456");
        click(login, "重新绑定手机号");
        assertEquals("重新绑定手机号", view(login, "重新绑定手机号").getText().toString());
        // Submit stays disabled until a phone and code are given.
        assertFalse(view(login, "提  交").isEnabled());
        // In rebind mode, 返回 only leaves that mode. In login mode, the next tap closes SiLogin
        // with yad907 -1 and broadcasts com.si.cd.login with the failure message.
        click(login, "返回");
        assertNull(find(login.getWindow().getDecorView(), "请输入新手机号码"));
        assertTrue(view(login, "登  录").isEnabled());
        assertFalse(login.isFinishing());

        click(login, "返回");
        assertTrue(login.isFinishing());
        assertEquals(-1, result(login).getInt("yad907"));
        // Idling delivers the broadcast before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.si.cd.login", sent.getAction());
        assertEquals("登录失败", new JSONObject(sent.getStringExtra("result")).getString("yad908"));

        SiForgetPwd forget = Robolectric.buildActivity(SiForgetPwd.class).setup().get();
        // SiForgetPwd's back key finishes it without a broadcast of its own, so the count stays at
        // one.
        forget.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(forget.isFinishing());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void smsFieldChecksAndTheCountdown() throws Exception {
        SiLogin login = loginForm("", "123456");
        click(login, "重新绑定手机号");
        type(login, "请输入新手机号码", "13700137000");
        // The checks run id first, then an empty phone, then the phone's format, each ending in
        // its own toast.
        assertEquals("请输入社保卡编号", tapToToast(login, "获取验证码"));
        type(login, "请输入身份证号", USER);
        type(login, "请输入新手机号码", "");
        assertEquals("请输入手机号码", tapToToast(login, "获取验证码"));
        // A number starting with 2 is refused as malformed.
        type(login, "请输入新手机号码", "23700137000");
        assertEquals("您输入的手机号码有误", tapToToast(login, "获取验证码"));

        type(login, "请输入新手机号码", "13700137000");
        smsCode(login, "13700137000");
        // A wrong code is refused on submit, while the countdown started by the send keeps
        // running.
        type(login, "请输入短信验证码", "12345");
        assertEquals("您输入的验证码有误", tapToToast(login, "提  交"));
        TextView button = view(login, "获取验证码");
        assertFalse(button.isEnabled());
        // The countdown starts at 90. After 1 second the button reads 89s, and after 88 more it
        // reads 1s and is still disabled. At 90 seconds it reads 重新获取 and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("89s", button.getText().toString());
        for (int i = 0; i < 88; i++) { // a tick a second, each posted by the one before
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("1s", button.getText().toString());
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("重新获取", button.getText().toString());
        assertTrue(button.isEnabled());
    }
}
