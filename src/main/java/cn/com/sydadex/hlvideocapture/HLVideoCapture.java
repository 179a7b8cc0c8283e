package cn.com.sydadex.hlvideocapture;

import android.content.Context;
import android.content.Intent;

import cn.com.sydadex.hlvideocapture.Activity.HLCameraVideoCaptureActivity;
import cn.com.sydadex.hlvideocapture.Enum.HLCameraType;
import cn.com.sydadex.hlvideocapture.Enum.HLVideoQuality;
import cn.com.sydadex.hlvideocapture.Interface.HLVideoCaptureCallBack;
import cn.com.sydadex.hlvideocapture.Model.HLParameter;
import cn.com.sydadex.hlvideocapture.Model.HLVideoKey;
import cn.com.sydadex.hlvideocapture.Model.HLVideoResult;
import cn.com.sydadex.hlvideocapture.Network.HLNetworkUtils;

/**
 * Process-wide holder of the capture settings and the pending result callback. Settings persist
 * between captures until changed.
 */
public class HLVideoCapture {
    private static HLVideoCapture singletonInstance;
    private HLCameraType mCameraType = HLCameraType.CAMERA_BACK;
    private HLVideoQuality mQuality = HLVideoQuality.MEDIUM;
    private String mIdCardNum = "";
    private int mVideoDuration = 10;
    private HLVideoCaptureCallBack mCallBack;

    private HLVideoCapture() { }

    /**
     * Lazily creates the single shared instance. The lock is taken only while no instance exists
     * yet.
     */
    public static HLVideoCapture getInstance() {
        if (singletonInstance == null) {
            synchronized (HLVideoCapture.class) {
                if (singletonInstance == null) {
                    singletonInstance = new HLVideoCapture();
                }
            }
        }

        return singletonInstance;
    }

    /**
     * 修改公钥证书
     * @param cerFileName 公钥证书名
     * @return 活体检测对象
     */
    public HLVideoCapture setCerFileName(String cerFileName) {
        // Null or empty names are ignored, keeping the alias already set.
        if (cerFileName == null || cerFileName.length() == 0) { return this; }

        // Every ".cer" is removed from the name before it is stored in the static alias, e.g.
        // "key.cer" becomes "key".
        HLNetworkUtils.HL_ALIAS = cerFileName.replace(".cer", "");

        return this;
    }

    /**
     * 设置测试对象身份证号（可选）
     * @param idCardNum 身份证号码
     * @return 活体检测对象
     */
    public HLVideoCapture setIdCardNum(String idCardNum) {
        // Null is stored as "" so the "id_number" extra is never null from here.
        if (idCardNum == null) {
            idCardNum = "";
        }

        mIdCardNum = idCardNum;

        return this;
    }

    /**
     * 设置活体检测视频录制时长，默认10s，范围5~30s
     * @param videoDuration 视频时长，单位：秒
     * @return 活体检测对象
     */
    public HLVideoCapture setVideoDuration(int videoDuration) {
        // Clamps to 5..30 seconds, e.g. 3 becomes 5 and 45 becomes 30.
        if (videoDuration < 5) {
            videoDuration = 5;
        } else if (videoDuration > 30) {
            videoDuration = 30;
        }

        mVideoDuration = videoDuration;

        return this;
    }

    /**
     * 设置视频保存质量
     * @param videoQuality 视频保存质量
     * @return 活体检测对象
     */
    public HLVideoCapture setVideoQuality(HLVideoQuality videoQuality) {
        mQuality = videoQuality;

        return this;
    }

    /**
     * 设置活体检测所用相机类型
     * @param cameraType 相机类型
     * @return 活体检测对象
     */
    public HLVideoCapture setCameraType(HLCameraType cameraType) {
        mCameraType = cameraType;

        return this;
    }

    /**
     * 开始活体检测视频采集
     * @param context 调用者的Context对象
     * @param callBack 自定义的视频采集结果回调接口
     */
    public void startCapture(Context context, HLVideoCaptureCallBack callBack) {
        if (context == null) { return; }

        Intent intent = new Intent();
        // The activity is started from the application context, which is not an Activity, so it
        // needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context.getApplicationContext(), HLCameraVideoCaptureActivity.class);

        // HIGH=0, MEDIUM=1, LOW=2. The activity decodes the same indices, and a null quality maps
        // to 1.
        int videoQualityIndex = 1;
        if (mQuality == HLVideoQuality.HIGH) {
            videoQualityIndex = 0;
        } else if (mQuality == HLVideoQuality.LOW) {
            videoQualityIndex = 2;
        }

        // Front is 0 and anything else is 1 (back). This must match initData in the capture
        // activity.
        intent.putExtra(HLVideoKey.KEY_CAMERA_TYPE, mCameraType == HLCameraType.CAMERA_FRONT ? 0 : 1);
        intent.putExtra(HLVideoKey.KEY_VIDEO_QUALITY, videoQualityIndex);
        intent.putExtra(HLVideoKey.KEY_VIDEO_DURATION, mVideoDuration);
        intent.putExtra(HLVideoKey.KEY_ID_NUMBER, mIdCardNum);

        context.startActivity(intent);

        // Only one callback is held, so a second startCapture replaces the first.
        mCallBack = callBack;
    }

    /**
     * 生成用于活体检测的网络请求参数
     * @param context 调用者的Context对象
     * @param verifyText 校验字符串
     * @param idCardNum 身份证号码
     * @param captureResult 视频采集结果
     * @return 用于活体检测的网络请求参数，context为空时返回null
     */
    public HLParameter createLivenessDetectParameter(Context context, String verifyText, String idCardNum, String captureResult) {
        // Returns null when context is null, as documented.
        if (context == null) { return null; }

        HLNetworkUtils networkUtils = new HLNetworkUtils(context);

        return networkUtils.createLivenessDetectParameter(verifyText, idCardNum, captureResult);
    }

    /**
     * Called by the capture activity. Clearing the callback makes each capture report at most
     * once, and later calls do nothing. It is cleared before it runs, so a capture that the
     * callback starts keeps its own callback.
     */
    public void videoCaptureComplete(HLVideoResult videoResult) {
        HLVideoCaptureCallBack callBack = mCallBack;
        mCallBack = null;

        if (callBack != null) {
            callBack.captureComplete(videoResult);
        }
    }
}
