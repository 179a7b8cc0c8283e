/*
 * Exercises the video liveness capture that the page starts through the MDHLVideoCapture bridge,
 * on Robolectric shadows of the camera, the recorder and the surface. phone sets up cameras,
 * recording profiles and permissions. start sends startCapture and brings up the capture screen
 * from the intent it launches, and tick moves the clock forward so countdowns and recordings run.
 * Results come back as the page's last MD.callback, read by pageResult, and decrypt opens the
 * sealed message inside them. The qualifiers give 360x640 dp at xxhdpi, which is 1080x1920 pixels.
 */
package com.pelronor.hybird.module.mdHLVideoCapture;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.sydadex.hlvideocapture.Activity.HLCameraVideoCaptureActivity;
import cn.com.sydadex.hlvideocapture.Enum.HLVideoResultCode;
import cn.com.sydadex.hlvideocapture.HLVideoCapture;
import cn.com.sydadex.hlvideocapture.Model.HLParameter;
import cn.com.sydadex.hlvideocapture.Network.HLNetworkUtils;
import cn.com.sydadex.hlvideocapture.R;
import cn.com.sydadex.hlvideocapture.View.HLCountdownTextView;

import com.pelronor.cdzzt.MainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The page's liveness capture through the app's bridge, on a 1080x1920 phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MDHLVideoCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Parameters of camera 0 (back) and camera 1 (front), filled in by phone; tests read the
     * preview size and flash mode back from them to see what the screen set.
     */
    private final Camera.Parameters[] cameraParams = new Camera.Parameters[2];
    private MDWebview page;

    @Before
    public void setUp() {
        // Camera infos are static in ShadowCamera, so any left over from an earlier test are
        // dropped first.
        ShadowCamera.clearCameraInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MDWebview) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A phone with or without its back and front cameras (and profiles), the permissions granted or not. */
    private void phone(boolean cameras, boolean granted) {
        // Grants are never revoked here, so a later phone(false, true) only adds them.
        if (granted) {
            shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        }
        for (int id = 0; cameras && id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The facing value equals the id: in Camera.CameraInfo, 0 is back-facing and 1 is
            // front-facing.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters params = cameraParams[id] = camera.getParameters();
            // These are the supported values the screen chooses from; only the back camera offers
            // torch.
            params.set("preview-size-values", "2560x1440,1920x1080,1280x720,640x480");
            params.set("focus-mode-values", "auto,continuous-video");
            params.set("flash-mode-values", id == 0 ? "off,torch" : "off");
            // Released once set up so the capture screen can open the camera itself.
            camera.release();
            // Each camera gets a 1280x720 recording profile under QUALITY_720P.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile
                    .createProfile(30, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 2, 48000, 5));
        }
    }

    /** The page starts a capture; its screen comes up with its surface. */
    private ActivityController<HLCameraVideoCaptureActivity> start(String params) {
        // The callback id is cb; the bridge launches the capture screen as the application's next
        // started activity.
        page.callNative("MDHLVideoCapture", "startCapture", params, "cb");
        ActivityController<HLCameraVideoCaptureActivity> capture = Robolectric.buildActivity(
                HLCameraVideoCaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Sends the surface-changed callback with the view's laid-out size, as the platform would
        // once the surface exists.
        surfaceChanged(capture.get());
        return capture;
    }

    private static void surfaceChanged(HLCameraVideoCaptureActivity activity) {
        SurfaceView surface = activity.findViewById(R.id.sv_camera_video_capture_hl);
        ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder()
                .emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
    }

    /** One second of the device's clock, on every looper. */
    private static void tick() {
        // Moves the main looper's clock forward one second, then runs every looper so work posted
        // by background threads runs, and then the main looper again for anything they post back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the page's last MD.callback(id, data, error). */
    private JSONObject pageResult() throws Exception {
        // Runs pending main-thread work so that the last evaluateJavascript has already happened.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // The arguments lie between the first ( and the closing ); the second argument is the
        // data, which is itself a JSON string.
        return new JSONObject(new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]").getString(1));
    }

    /** The input message, opened with the certificate's private key (test data) and the AES key. */
    private JSONObject decrypt(String encryptedKey, String encryptedMsg) throws Exception {
        String pem = new String(getClass().getResourceAsStream("/hlfaceapi_key.pem").readAllBytes(), UTF_8);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The MIME decoder tolerates the PEM line breaks once the header and footer lines have
        // been removed.
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        // The RSA layer yields the raw AES key that opens the message.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(encryptedKey)), "AES"));
        String msg = new String(aes.doFinal(Base64.getDecoder().decode(encryptedMsg)), UTF_8);
        // trim drops trailing characters at or below space, where the unpadded AES block's fill
        // lands; what remains is the Base64 of the JSON message.
        return new JSONObject(new String(Base64.getDecoder().decode(msg.trim()), UTF_8));
    }

    @Test
    public void asksPermissionsThenOpensCameraAtChosenPreviewSize() throws Exception {
        phone(true, false);
        ActivityController<HLCameraVideoCaptureActivity> capture = start("{}");
        HLCameraVideoCaptureActivity activity = capture.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without grants, the screen asks for all three permissions in this order.
        assertArrayEquals(new String[] {RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // The permission dialog pauses the screen; granted, it resumes and its surface comes back.
        capture.pause();
        phone(false, true);
        // new int[3] is all zeros, which is PERMISSION_GRANTED for each of the three.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
        capture.resume();
        Camera openedOnResume = ReflectionHelpers.getField(activity, "mCamera");
        surfaceChanged(activity);
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // Either the camera opened on resume was released and replaced, or it is the same one now
        // previewing, so no second camera stays open.
        assertTrue(shadowOf(openedOnResume).isReleased() || openedOnResume == camera);
        assertTrue(shadowOf(camera).isPreviewing());
        // 2560x1440 is over the area bound; of the two 16:9 sizes the larger wins.
        assertEquals(1920, cameraParams[0].getPreviewSize().width);
        assertEquals(1080, cameraParams[0].getPreviewSize().height);
    }

    @Test
    public void noCameraReportsOpenCameraFailed() throws Exception {
        phone(false, true);
        start("{}");
        // With no camera registered, opening fails and is reported as resultCode 2.
        assertEquals(2, pageResult().getInt("resultCode"));
    }

    @Test
    public void flashTogglesTorchAndSwitchingToFrontHidesIt() {
        phone(true, true);
        HLCameraVideoCaptureActivity activity = start("{}").get();
        View flash = activity.findViewById(R.id.fl_camera_flash_hl);
        View icon = activity.findViewById(R.id.v_camera_flash_hl);
        int[] icons = {R.drawable.hl_camera_flash_on, R.drawable.hl_camera_flash_off};
        String[] modes = {Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF};
        // The first click turns torch on and shows the on icon; the second turns it off and shows
        // the off icon.
        for (int i = 0; i < 2; i++) {
            flash.performClick();
            assertEquals(modes[i], cameraParams[0].getFlashMode());
            assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
        }

        activity.findViewById(R.id.fl_camera_change_camera_hl).performClick();
        // Switching opens camera 1, the front one, and the flash control is hidden.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, flash.getVisibility());
    }

    @Test
    public void recordsForTheDurationAndReportsClipAndParameter() throws Exception {
        phone(true, true);
        HLCameraVideoCaptureActivity activity = start("{\"idCardNum\":\"510101\",\"videoDuration\":5}").get();
        activity.findViewById(R.id.fl_camera_record_hl).performClick();
        // While recording, the record, flash and switch-camera controls are all hidden.
        for (int id : new int[] {R.id.fl_camera_record_hl, R.id.fl_camera_flash_hl, R.id.fl_camera_change_camera_hl}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        // The device writes the clip.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
        String path = shadowOf(recorder).getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("clip".getBytes(UTF_8));
        }

        int seconds = 0;
        // One tick per second until the screen finishes, capped at 60 so that a stuck recording
        // fails instead of looping forever.
        while (!activity.isFinishing() && seconds < 60) {
            tick();
            seconds++;
        }
        // videoDuration 5 makes the screen finish after exactly five ticks.
        assertEquals(5, seconds);
        JSONObject result = pageResult();
        assertEquals(1, result.getInt("resultCode"));
        assertEquals("510101", result.getString("idNum"));
        assertEquals(path, result.getString("videoFilePath"));
        // This is the Base64 of the four bytes written above; the same text must appear inside the
        // sealed message as livenessString.
        assertEquals("Y2xpcA==", result.getString("videoFileBase64"));
        assertEquals("hlfaceapi", result.getString("publicKeyAlias"));
        assertEquals("Y2xpcA==", decrypt(result.getString("encryptedPasswdByPublicKey"),
                result.getString("encryptedInputMsg")).getJSONObject("inputMsg").getJSONObject("data").get("livenessString"));
    }

    @Test
    public void closeButtonAndBackKeyReportExit() throws Exception {
        phone(true, true);
        start("{}").get().findViewById(R.id.fl_camera_close_hl).performClick();
        assertEquals(3, pageResult().getInt("resultCode"));
        // Replaces the last evaluated script so the second pageResult can only read the back key's
        // callback.
        page.evaluateJavascript("", null);

        start("{}").get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(3, pageResult().getInt("resultCode"));
    }

    /** A retry started from the result callback gets its own result. */
    @Test
    public void aCaptureStartedFromTheResultCallbackReportsToo() {
        phone(true, true);
        final List<HLVideoResultCode> codes = new ArrayList<>();
        final HLVideoCapture capture = HLVideoCapture.getInstance();
        // The second capture starts inside the first one's callback, before that callback returns.
        capture.startCapture(app, first -> {
            codes.add(first.getResultCode());
            capture.startCapture(app, second -> codes.add(second.getResultCode()));
        });
        // Each pass builds the next launched screen and closes it; the second launch exists only
        // because closing the first ran its callback.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(HLCameraVideoCaptureActivity.class, shadowOf(app).getNextStartedActivity())
                    .setup().get().findViewById(R.id.fl_camera_close_hl).performClick();
        }
        // Both callbacks must fire, in order, and each must get EXIT.
        assertEquals(Arrays.asList(HLVideoResultCode.EXIT, HLVideoResultCode.EXIT), codes);
    }

    @Test
    public void livenessParameterOpensWithTheCertificateKey() throws Exception {
        HLNetworkUtils.HL_ALIAS = "";
        page.callNative("MDHLVideoCapture", "createLivenessDetectParameter",
                "{\"parameterType\":\"2\",\"idCardNum\":\"510101\",\"dataBase64String\":\"aW1n\"}", "p");
        JSONObject param = pageResult();
        assertEquals("hlfaceapi", param.getString("publicKeyAlias"));
        assertEquals("AES/ECB/NoPadding", param.getString("AESCipherAlgorithm"));
        JSONObject msg = decrypt(param.getString("encryptedPasswdByPublicKey"), param.getString("encryptedInputMsg"));
        // The sealed message carries fnId 33 and the data fields below, including the fixed ones
        // the page never sent.
        assertEquals("33", msg.getString("fnId"));
        JSONObject data = msg.getJSONObject("inputMsg").getJSONObject("data");
        // Key and value pairs, read two at a time by the loop below.
        String[] fields = {"livenessType", "2", "value", "510101", "livenessString", "aW1n", "procLevel", "1",
                "type", "1", "timeoutSec", "10"};
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(fields[i + 1], data.getString(fields[i]));
        }

        // Calling the library directly with the certificate file seals the same message as the
        // bridge did, so the bridge adds nothing of its own.
        HLParameter api = HLVideoCapture.getInstance().setCerFileName("hlfaceapi.cer")
                .createLivenessDetectParameter(app, "2", "510101", "aW1n");
        assertEquals(msg.toString(), decrypt(api.encryptedPasswdByPublicKey, api.encryptedInputMsg).toString());

        // A certificate name that is not found leaves no wrapped key.
        api = HLVideoCapture.getInstance().setCerFileName("none").createLivenessDetectParameter(app, "2", "1", "aW1n");
        assertEquals("", api.encryptedPasswdByPublicKey);
    }

    /** Page settings to the screen: quality 1/2/3 and camera 1 front / 2 back, duration clamped to 5..30. */
    @Test
    public void pageSettingsReachCameraRecorderAndCountdown() {
        phone(true, true);
        String[] params = {"{\"videoQuality\":1,\"cameraType\":1,\"videoDuration\":3}",
                "{\"videoQuality\":2,\"cameraType\":2,\"videoDuration\":10}",
                "{\"videoQuality\":3,\"cameraType\":2,\"videoDuration\":45}"};
        // cameraType 1 opens camera 1, the front one, and cameraType 2 opens camera 0, the back
        // one.
        int[] cameras = {1, 0, 0};
        // Bit rates for qualities 1, 2 and 3: 1048576, 524288 and 393216 bits per second.
        int[] bitRates = {1024 * 1024, 512 * 1024, 384 * 1024};
        // Durations 3, 10 and 45 are clamped to 5, 10 and 30, and right after the record click the
        // display reads one second less than the clamped value.
        String[] countdowns = {"00:00:04", "00:00:09", "00:00:29"};
        for (int i = 0; i < params.length; i++) {
            ActivityController<HLCameraVideoCaptureActivity> capture = start(params[i]);
            assertEquals(cameras[i], ShadowCamera.getLastOpenedCameraId());
            capture.get().findViewById(R.id.fl_camera_record_hl).performClick();
            MediaRecorder recorder = ReflectionHelpers.getField(capture.get(), "mMediaRecorder");
            assertEquals(bitRates[i], shadowOf(recorder).getVideoEncodingBitRate());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(countdowns[i], ((TextView) capture.get().findViewById(R.id.tv_camera_countdown_hl)).getText().toString());
            // Each screen is destroyed before the next one starts, so only one screen uses the
            // cameras at a time.
            capture.pause().stop().destroy();
        }
    }

    /** An empty unit borrows from the next larger one. */
    @Test
    public void countdownBorrowsFromLargerUnits() {
        HLCountdownTextView countdown = new HLCountdownTextView(app, null);
        long[] starts = {3600, 60};
        String[] afterOneSecond = {"00:59:59", "00:00:59"};
        for (int i = 0; i < starts.length; i++) {
            // 3600 seconds read 00:59:59 after one tick, because the empty seconds and minutes
            // borrow from the hour; 60 seconds borrow only from the minute.
            countdown.startCountdown(starts[i]);
            tick();
            assertEquals(afterOneSecond[i], countdown.getText().toString());
        }
    }
}
