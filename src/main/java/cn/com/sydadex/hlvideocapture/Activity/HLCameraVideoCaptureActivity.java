/*
 * Records a front or back camera video for a set number of seconds, Base64-encodes the finished
 * clip and reports it through the HLVideoCapture singleton. initData reads the camera, quality,
 * duration and id number from the launching intent into fields before the layout is set. The
 * record button runs prepareRecord then startRecord, which also starts the countdown. When the
 * countdown ends, onTimesUp marks the clip complete, and stopRecord reads the file, builds the
 * liveness parameter, reports and finishes. A stop for any other reason resets the controls
 * without reporting, while close, back and camera-open failure report through returnResult with
 * the shared mVideoResult.
 */
package cn.com.sydadex.hlvideocapture.Activity;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.com.sydadex.hlvideocapture.Base.HLBaseCameraActivity;
import cn.com.sydadex.hlvideocapture.Enum.HLVideoQuality;
import cn.com.sydadex.hlvideocapture.Enum.HLVideoResultCode;
import cn.com.sydadex.hlvideocapture.HLVideoCapture;
import cn.com.sydadex.hlvideocapture.Model.HLParameter;
import cn.com.sydadex.hlvideocapture.Model.HLVideoKey;
import cn.com.sydadex.hlvideocapture.Model.HLVideoResult;
import cn.com.sydadex.hlvideocapture.Network.HLNetworkUtils;
import cn.com.sydadex.hlvideocapture.R;
import cn.com.sydadex.hlvideocapture.Utils.HLMediaFileUtils;
import cn.com.sydadex.hlvideocapture.View.HLCountdownTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as its own countdown listener, so onTimesUp is the only path that sets
 * mIsFullRecordComplete and leads to a successful report.
 */
public class HLCameraVideoCaptureActivity extends HLBaseCameraActivity implements HLCountdownTextView.CountdownListener {
    private FrameLayout mFlashFl, mChangeCameraFl, mRecordFl;
    private HLCountdownTextView mCountdownTv;
    private MediaRecorder mMediaRecorder;
    /**
     * Read by the record button, onCameraClosing and stopRecord; stopRecord clears it first so a
     * second stop does nothing.
     */
    private boolean mIsRecording = false;
    private File mRecordFile;
    private HLVideoQuality mVideoQuality = HLVideoQuality.MEDIUM;
    private String mIdNum = "";
    private int mCountdownSecond = 10;
    /**
     * Set only in onTimesUp and never cleared, since a completed clip finishes the activity.
     */
    private boolean mIsFullRecordComplete = false;
    private HLNetworkUtils mNetworkUtils;
    /**
     * One result object is changed along the way and passed on every report, so its code is
     * whatever was set last.
     */
    private HLVideoResult mVideoResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any view is created.
        this.setTheme(R.style.NoActionBarTheme);
        super.onCreate(savedInstanceState);
        // Fills mCurrentCameraId, mVideoResult and the other settings before the layout is set,
        // because the click handlers and camera callbacks read them.
        initData();
        setContentView(R.layout.activity_camera_video_capture_hl);
    }

    @Override
    protected void initView() {
        super.initView();

        View closeCameraFl = findViewById(R.id.fl_camera_close_hl);
        closeCameraFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports EXIT before finishing, so the caller's callback runs even though
                // nothing was recorded.
                mVideoResult.setResultCode(HLVideoResultCode.EXIT);
                returnResult();

                finish();
            }
        });

        final View flashIcon = findViewById(R.id.v_camera_flash_hl);
        mFlashFl = findViewById(R.id.fl_camera_flash_hl);
        mFlashFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon changes only when the toggle call returns true, and then follows
                // isTorchModeOpened.
                if (openOrClosePreviewTorchMode()) {
                    flashIcon.setBackgroundResource(isTorchModeOpened() ? R.drawable.hl_camera_flash_on : R.drawable.hl_camera_flash_off);
                }
            }
        });

        mChangeCameraFl = findViewById(R.id.fl_camera_change_camera_hl);
        mChangeCameraFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCamera();

                // Set flash light visibility.
                mFlashFl.setVisibility(isBackCamera() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mRecordFl = findViewById(R.id.fl_camera_record_hl);
        mRecordFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording needs the RECORD_AUDIO permission listed in onGetNeededPermissions;
                // without it the click does nothing.
                if (!checkPermissions()) { return; }

                // The button is disabled while the start or stop call runs and enabled again right
                // after.
                mRecordFl.setEnabled(false);

                if (mIsRecording) {
                    stopRecord();
                } else {
                    if (prepareRecord()) {
                        startRecord();
                    } else {
                        releaseMediaRecorder();
                    }
                }

                mRecordFl.setEnabled(true);
            }
        });

        mCountdownTv = findViewById(R.id.tv_camera_countdown_hl);
        mCountdownTv.setCountdownListener(this);

        final SurfaceView surfaceView = findViewById(R.id.sv_camera_video_capture_hl);
        final View faceContour = findViewById(R.id.v_camera_face_contour);
        // Posting waits for layout so surfaceView.getWidth is measured; a 1080 px wide surface
        // gives a 900 x 900 contour.
        faceContour.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = faceContour.getLayoutParams();
                params.width = surfaceView.getWidth() * 5 / 6;
                params.height = params.width;
                faceContour.setLayoutParams(params);
            }
        });
    }

    @Override
    protected String[] onGetNeededPermissions() {
        return new String[] {
                Manifest.permission.RECORD_AUDIO
        };
    }

    private void initData() {
        // Only 0 selects the front camera; any other value keeps the camera id set before this
        // call.
        int cameraTypeIndex = getIntent().getIntExtra(HLVideoKey.KEY_CAMERA_TYPE, 1);
        if (cameraTypeIndex == 0) {
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        // 0 gives HIGH and 2 gives LOW; any other value, including the default 1, keeps MEDIUM.
        int videoQualityIndex = getIntent().getIntExtra(HLVideoKey.KEY_VIDEO_QUALITY, 1);
        if (videoQualityIndex == 0) {
            mVideoQuality = HLVideoQuality.HIGH;
        } else if (videoQualityIndex == 2) {
            mVideoQuality = HLVideoQuality.LOW;
        }

        // The extra is used as sent; the 5 to 30 second limit is applied only in
        // HLVideoCapture.setVideoDuration.
        mCountdownSecond = getIntent().getIntExtra(HLVideoKey.KEY_VIDEO_DURATION, 10);
        mIdNum = getIntent().getStringExtra(HLVideoKey.KEY_ID_NUMBER);
        mNetworkUtils = new HLNetworkUtils(this);
        mVideoResult = new HLVideoResult();
        // The result starts as EXIT, so any report before a complete recording carries that code.
        mVideoResult.setResultCode(HLVideoResultCode.EXIT);
        mVideoResult.setIdNum(mIdNum);
    }

    @Override
    protected SurfaceView onGetSurfaceView() {
        return findViewById(R.id.sv_camera_video_capture_hl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeated key event is ignored. A result already marked OPEN_CAMERA_FAILED keeps that
        // code, and super still handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mVideoResult.getResultCode() != HLVideoResultCode.OPEN_CAMERA_FAILED) {
                mVideoResult.setResultCode(HLVideoResultCode.EXIT);
                returnResult();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCameraClosing() {
        // If the camera closes mid-recording, the clip is stopped without the complete flag, so
        // nothing is reported, and the countdown is stopped as well.
        if (mIsRecording) {
            stopRecord();

            if (mCountdownTv != null) {
                mCountdownTv.stopCountdown();
            }
        }
    }

    @Override
    protected void onCameraOpenFailed() {
        mVideoResult.setResultCode(HLVideoResultCode.OPEN_CAMERA_FAILED);
        returnResult();
    }

    @Override
    public void onTimesUp() {
        // The flag must be set before stopRecord, which checks it to decide whether to report.
        mIsFullRecordComplete = true;
        stopRecord();
    }

    /**
     * Steps follow MediaRecorder's required order: camera and sources first, then the profile,
     * then bit rate, output file and preview, then prepare.
     */
    private boolean prepareRecord() {
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }

        // Unlock camera from camera service for the use of media recorder.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The hint is 90 degrees for the back camera and 270 for the front.
        mMediaRecorder.setOrientationHint(isBackCamera() ? 90 : 270);

        // The first profile the device has wins, in the order 480P, 720P, 1080P, CIF; a device
        // with only 720P and 1080P gets 720P, and one with none of them gets QUALITY_LOW.
        int cameraQuality = CamcorderProfile.QUALITY_LOW;
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            cameraQuality = CamcorderProfile.QUALITY_480P;
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            cameraQuality = CamcorderProfile.QUALITY_720P;
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            cameraQuality = CamcorderProfile.QUALITY_1080P;
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
            cameraQuality = CamcorderProfile.QUALITY_CIF;
        }

        mMediaRecorder.setProfile(CamcorderProfile.get(cameraQuality));

        // Set after setProfile so it overrides the profile's bit rate: HIGH 1,048,576, MEDIUM
        // 524,288, LOW 393,216 bits per second.
        switch (mVideoQuality) {
            case HIGH:
                mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
                break;
            case MEDIUM:
                mMediaRecorder.setVideoEncodingBitRate(512 * 1024);
                break;
            case LOW:
                mMediaRecorder.setVideoEncodingBitRate(384 * 1024);
                break;
        }

        mRecordFile = HLMediaFileUtils.getOutputMediaFile(HLMediaFileUtils.MEDIA_TYPE_VIDEO);
        if (mRecordFile != null) {
            mMediaRecorder.setOutputFile(mRecordFile.toString());
            // The result's file URI is set only when an output file was created.
            mVideoResult.setVideoFileUri(Uri.parse(mRecordFile.getPath()));
        }

        mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());

        // Either failure releases the recorder, which also relocks the camera, and returns false.
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }

        return true;
    }

    /**
     * The camera is relocked only when a recorder existed, which pairs it with the unlock in
     * prepareRecord.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            mCamera.lock();
        }
    }

    private void startRecord() {
        mIsRecording = true;

        mMediaRecorder.start();

        mRecordFl.setVisibility(View.INVISIBLE);

        // Hide flash light and switch camera buttons while recording.
        if (isBackCamera()) {
            mFlashFl.setVisibility(View.INVISIBLE);
        }
        mChangeCameraFl.setVisibility(View.INVISIBLE);

        // Start countdown.
        mCountdownTv.setVisibility(View.VISIBLE);
        // The countdown receives one less than the duration, so 10 seconds passes 9.
        mCountdownTv.startCountdown(mCountdownSecond - 1);
    }

    private void stopRecord() {
        if (mIsRecording) {
            mIsRecording = false;

            mMediaRecorder.stop();
            releaseMediaRecorder();

            // The preview is restarted once the recorder has released the camera.
            mCamera.startPreview();

            mRecordFl.setVisibility(View.VISIBLE);

            // Set flash light and switch camera visibility to visible.
            if (isBackCamera()) {
                mFlashFl.setVisibility(View.VISIBLE);
            }
            mChangeCameraFl.setVisibility(View.VISIBLE);

            // Hide countdown.
            mCountdownTv.setVisibility(View.INVISIBLE);

            // Only a clip that ran its full time is encoded, reported and closed; any other stop
            // leaves the screen ready for another attempt.
            if (mIsFullRecordComplete) {
                String captureResult = "";

                try (InputStream in = new FileInputStream(mRecordFile)) {
                    byte[] data = new byte[(int) mRecordFile.length()];
                    if (-1 != in.read(data)) {
                        // If the read returns -1 or throws, captureResult stays "".
                        captureResult = Base64.encodeToString(data, Base64.NO_WRAP);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The parameter is built even when captureResult is empty.
                HLParameter parameter = mNetworkUtils.createLivenessDetectParameter("4", mIdNum, captureResult);

                // A clip that could not be read is reported as EXIT, the code of no clip.
                mVideoResult.setResultCode(captureResult.length() != 0 ? HLVideoResultCode.SUCCEED : HLVideoResultCode.EXIT);
                mVideoResult.setVideoFileBase64(captureResult);
                mVideoResult.setParameter(parameter);

                // The result is reported before finish.
                returnResult();

                finish();
            }
        }
    }

    private void returnResult() {
        // HLVideoCapture clears its callback on the first call, so only the first report from this
        // activity reaches the caller.
        HLVideoCapture.getInstance().videoCaptureComplete(mVideoResult);
    }
}
