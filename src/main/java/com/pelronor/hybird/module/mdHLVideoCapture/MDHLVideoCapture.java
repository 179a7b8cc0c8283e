/*
 * Exposes a liveness video capture library to the web bridge. startCapture parses the JSON params,
 * maps integer quality and camera codes to library enums, configures the shared HLVideoCapture
 * singleton and starts capture. Its completion callback builds a JSON result and sends it to the
 * web callback. createLivenessDetectParameter uses the same singleton synchronously to produce
 * encryption parameters. Both send their result through handleCallbackOnUi.
 */
package com.pelronor.hybird.module.mdHLVideoCapture;

import android.content.Context;
import android.content.Intent;

import cn.com.sydadex.hlvideocapture.Enum.HLCameraType;
import cn.com.sydadex.hlvideocapture.Enum.HLVideoQuality;
import cn.com.sydadex.hlvideocapture.Enum.HLVideoResultCode;
import cn.com.sydadex.hlvideocapture.HLVideoCapture;
import cn.com.sydadex.hlvideocapture.Interface.HLVideoCaptureCallBack;
import cn.com.sydadex.hlvideocapture.Model.HLParameter;
import cn.com.sydadex.hlvideocapture.Model.HLVideoResult;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdHLVideoCapture.entity.MDHLVideoCaptureParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MDHLVideoCapture extends MDModule {
    private int code = -1;
    JSONObject resultObj;
    private String msg = "";
    private String startCheckCallback;


    public MDHLVideoCapture(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    public void startCapture(String params, final String callback) {
        //解析params

        MDHLVideoCaptureParams mdhlVideoCaptureParams = MDJsonUtil.fromJson(params, MDHLVideoCaptureParams.class);

        HLVideoQuality hlVideoQuality = null;
        // 1 is HIGH, 2 MEDIUM and 3 LOW; any other code leaves null to be passed to
        // setVideoQuality.
        switch (mdhlVideoCaptureParams.videoQuality) {
            case 1:
                hlVideoQuality = HLVideoQuality.HIGH;
                break;
            case 2:
                hlVideoQuality = HLVideoQuality.MEDIUM;
                break;
            case 3:
                hlVideoQuality = HLVideoQuality.LOW;
                break;
        }

        HLCameraType hlCameraType = null;
        // 1 is the front camera and 2 the back; any other code leaves null.
        switch (mdhlVideoCaptureParams.cameraType) {
            case 1:
                hlCameraType = HLCameraType.CAMERA_FRONT;
                break;
            case 2:
                hlCameraType = HLCameraType.CAMERA_BACK;
                break;
        }

        // The setters act on the singleton, so these values stay in place for later uses of the
        // instance until they are overwritten.
        HLVideoCapture.getInstance()// 获取活体检测实例
                .setCerFileName(mdhlVideoCaptureParams.cerFileName)               // 设置CA证书文件名
                .setVideoDuration(mdhlVideoCaptureParams.videoDuration)                 // 设置录制活体视频时长
                .setVideoQuality(hlVideoQuality)            // 设置录制活体视频质量
                .setCameraType(hlCameraType)                 // 设置摄像头类型
                .setIdCardNum(mdhlVideoCaptureParams.idCardNum);                              // 设置身份证号码
        HLVideoCapture.getInstance().startCapture(mContext, new HLVideoCaptureCallBack() {
            @Override
            public void captureComplete(HLVideoResult hlVideoResult) {
                JSONObject resultObj = new JSONObject();
                // SUCCEED maps to 1, OPEN_CAMERA_FAILED to 2 and EXIT to 3; any other result code
                // stays 0.
                int code = 0;
                if (hlVideoResult.getResultCode().equals(HLVideoResultCode.SUCCEED)) {
                    code = 1;
                } else if (hlVideoResult.getResultCode().equals(HLVideoResultCode.OPEN_CAMERA_FAILED)) {
                    code = 2;
                } else if (hlVideoResult.getResultCode().equals(HLVideoResultCode.EXIT)) {
                    code = 3;
                }
                try {
                    resultObj.put("resultCode", code);
                    resultObj.put("idNum", hlVideoResult.getIdNum());
                    // videoFilePath is left out when there is no URI; for the other keys, org.json
                    // removes a key when it is put with a null value, so null values are also
                    // absent.
                    if (hlVideoResult.getVideoFileUri() != null) {
                        resultObj.put("videoFilePath", hlVideoResult.getVideoFileUri().toString());
                    }
                    resultObj.put("videoFileBase64", hlVideoResult.getVideoFileBase64());
                    HLParameter hlParameter = hlVideoResult.getParameter();
                    // The four encryption fields appear only when the result carries an
                    // HLParameter.
                    if (hlParameter != null) {
                        resultObj.put("publicKeyAlias", hlParameter.publicKeyAlias);
                        resultObj.put("encryptedPasswdByPublicKey", hlParameter.encryptedPasswdByPublicKey);
                        resultObj.put("encryptedInputMsg", hlParameter.encryptedInputMsg);
                        resultObj.put("AESCipherAlgorithm", hlParameter.AESCipherAlgorithm);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent even if a JSONException stopped the filling partway, so the web side may
                // receive a partial object.
                handleCallbackOnUi(resultObj.toString(), callback);
            }
        });
    }

    public void createLivenessDetectParameter(String params, final String callback) {
        MDHLVideoCaptureParams mdhlVideoCaptureParams = MDJsonUtil.fromJson(params, MDHLVideoCaptureParams.class);
        HLVideoCapture.getInstance().setCerFileName(mdhlVideoCaptureParams.cerFileName);
        // Runs synchronously on the calling thread, and the returned HLParameter's four fields are
        // written straight into the JSON result.
        HLParameter hlParameter = HLVideoCapture.getInstance().createLivenessDetectParameter(
                mContext,// 上下文
                mdhlVideoCaptureParams.parameterType,// 加密类型
                mdhlVideoCaptureParams.idCardNum,// 身份证号码
                mdhlVideoCaptureParams.dataBase64String);// 上传的数据
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("publicKeyAlias", hlParameter.publicKeyAlias);
            resultObj.put("encryptedPasswdByPublicKey", hlParameter.encryptedPasswdByPublicKey);
            resultObj.put("encryptedInputMsg", hlParameter.encryptedInputMsg);
            resultObj.put("AESCipherAlgorithm", hlParameter.AESCipherAlgorithm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleCallbackOnUi(resultObj.toString(), callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates; this module's capture results arrive through the callback passed to
        // startCapture.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wraps the result as a success with a null error and hands it to excuteCallbackOnMainThread;
     * both the synchronous parameter path and the capture completion callback end here.
     */
    public void handleCallbackOnUi(String res, String callbackId) {
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackId;
        info.data = res;
        info.error = null;
        excuteCallbackOnMainThread(info);
    }
}
