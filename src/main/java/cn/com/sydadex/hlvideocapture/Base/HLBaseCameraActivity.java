/*
 * Base activity that owns the camera for video-capture subclasses. It opens the camera on resume,
 * releases it on pause, and reopens it whenever the preview surface changes. Subclasses supply the
 * SurfaceView and any extra permissions, and get hooks for open, open failure, closing and each
 * raw preview frame. openCamera checks permissions first, then sets preview size, focus, rotation
 * and flash before starting the preview. The camera id and torch flag persist across reopenings,
 * so switching cameras or reattaching the surface keeps those choices.
 */
package cn.com.sydadex.hlvideocapture.Base;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.sydadex.hlvideocapture.Utils.HLCameraUtils;
import cn.com.sydadex.hlvideocapture.Utils.HLViewUtils;
import cn.com.sydadex.hlvideocapture.Utils.Permission.EasyPermissions;

import java.util.List;

public abstract class HLBaseCameraActivity extends AppCompatActivity implements
        EasyPermissions.PermissionCallbacks, Camera.PreviewCallback {
    private static final int ACTION_REQUEST_PERMISSIONS = 1;

    /**
     * Private and only ever set to true, so at most one permission request is started per activity
     * instance.
     */
    private boolean mIsRequestingPermissions = false;
    /**
     * Remembered torch choice, reapplied to the back camera every time it is opened.
     */
    private boolean mIsPreviewTorchMode = false;

    /**
     * Static, so the first checkPermissions call in the process builds it and every later instance
     * reuses it, whatever its subclass.
     */
    private static String[] NEEDED_PERMISSIONS;

    /**
     * Camera index: 0 is treated as the back camera and 1 as the front (see isBackCamera and
     * changeCamera).
     */
    protected int mCurrentCameraId = 0;
    protected Camera mCamera;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mHolder;

    /**
     * Preview size actually set on the camera, read back in openCamera; 0 until a camera has been
     * configured.
     */
    protected int mPreviewWidth = 0;
    protected int mPreviewHeight = 0;

    /**
     * Called from initView after the layout is set. Returning null skips the surface callbacks,
     * and openCamera then fails at mSurfaceView.getWidth() and reports onCameraOpenFailed.
     */
    protected abstract SurfaceView onGetSurfaceView();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with closeCamera in onPause, so the camera is held only while the activity is in
        // the foreground.
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    protected void requestPermission() {
        if (!mIsRequestingPermissions) {
            mIsRequestingPermissions = true;
            EasyPermissions.requestPermissions(this, "需要访问您的摄像头、麦克风和媒体资料库，以用于视频录制和存储",
                    ACTION_REQUEST_PERMISSIONS, NEEDED_PERMISSIONS);
        }
    }

    /**
     * 初始化视图
     */
    protected void initView() {
        // 视频录制锁定为竖屏状态
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The portrait lock above matches the fixed 90-degree display orientation set in
        // openCamera.
        mSurfaceView = onGetSurfaceView();
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Only stores the holder; the camera is bound to it when surfaceChanged
                    // reopens.
                    mHolder = holder;
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // The camera opened on resume had no surface yet: release it before reopening.
                    closeCamera();
                    openCamera();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // With the holder dropped, an openCamera before the next surfaceCreated binds
                    // no display.
                    mHolder = null;
                    closeCamera();
                }
            });
        }
    }

    /**
     * Extra permissions a subclass needs, placed ahead of CAMERA and WRITE_EXTERNAL_STORAGE; read
     * only once (see NEEDED_PERMISSIONS).
     */
    protected String[] onGetNeededPermissions() {
        return null;
    }

    protected boolean checkPermissions() {
        if (NEEDED_PERMISSIONS == null) {
            String[] permissions = onGetNeededPermissions();
            // With {RECORD_AUDIO} from the subclass, base is 1 and the array becomes
            // [RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE]; with null it holds just the two
            // fixed entries.
            final int base = permissions != null ? permissions.length : 0;
            NEEDED_PERMISSIONS = new String[base + 2];

            if (base > 0) {
                System.arraycopy(permissions, 0, NEEDED_PERMISSIONS, 0, base);
            }

            NEEDED_PERMISSIONS[base] = Manifest.permission.CAMERA;
            NEEDED_PERMISSIONS[base + 1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        boolean result = true;
        // Using &= checks every entry and gives false if any one is not granted, so even an empty
        // subclass list still needs the two fixed permissions.
        for (String permission : NEEDED_PERMISSIONS) {
            result &= (ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }

    /**
     * 打开摄像头
     */
    protected void openCamera() {
        // Without permissions nothing is opened; the camera opens on a later call, such as the
        // next onResume or surfaceChanged.
        if (!checkPermissions()) {
            requestPermission();
            return;
        }

        try {
            final int nums = Camera.getNumberOfCameras();
            if (nums == 0) {
                HLViewUtils.showToast(HLBaseCameraActivity.this, "未检测到摄像头");
                onCameraOpenFailed();
                return;
            }

            // Reached, for example, on a one-camera device after changeCamera sets id 1; it fails
            // without a toast.
            if (mCurrentCameraId >= nums) {
                onCameraOpenFailed();
                return;
            }

            mCamera = Camera.open(mCurrentCameraId);
            // A null camera returns without calling any hook.
            if (mCamera == null) {
                return;
            }

            // mHolder is still null when onResume runs before the surface exists; surfaceChanged
            // later reopens with the real holder.
            mCamera.setPreviewDisplay(mHolder);
            // HLCameraUtils picks the preview size bounded by the view's current size; it is read
            // back below so subclasses see the size actually set.
            HLCameraUtils.setBoundingSuitableCameraPreviewSize(mCamera,
                    mSurfaceView.getWidth(), mSurfaceView.getHeight());

            final Camera.Parameters parameters = mCamera.getParameters();

            mPreviewWidth = parameters.getPreviewSize().width;
            mPreviewHeight = parameters.getPreviewSize().height;

            // Prefers continuous-video focus, then auto; with neither, the camera's default focus
            // mode stays.
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Output rotation is 90 for id 0 and 270 otherwise, for portrait use.
            parameters.setRotation(isBackCamera() ? 90 : 270);

            // Flash is set only on the back camera, restoring the stored torch choice after each
            // reopen.
            if (isBackCamera()) {
                parameters.setFlashMode(mIsPreviewTorchMode ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF);
            }

            mCamera.setDisplayOrientation(90);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
            // Once registered, each preview frame reaches onPreviewFrame and then onYuvFrame.
            mCamera.setPreviewCallback(this);

            onCameraOpened();
        } catch (Exception e) {
            e.printStackTrace();
            HLViewUtils.showToast(HLBaseCameraActivity.this, "打开摄像头失败");
            onCameraOpenFailed();
        }
    }

    /**
     * 关闭摄像头
     */
    protected void closeCamera() {
        // onCameraClosing runs even when no camera is open, so a repeated call only fires the hook
        // again.
        onCameraClosing();
        if (mCamera != null) {
            mCamera.stopPreview();
            // Clearing the callback before release stops further frames from this camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    protected void onCameraOpened() {
    }

    protected void onCameraOpenFailed() {
    }

    protected void onCameraClosing() {
    }

    /**
     * 预览数据回调
     */
    protected void onYuvFrame(byte[] data) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Passes each raw preview buffer on unchanged; it stays in the camera's preview format,
        // which openCamera leaves at its default.
        onYuvFrame(data);
    }

    /**
     * 切换摄像头
     */
    protected void changeCamera() {
        // Only ids 0 and 1 are used, and the torch flag is kept, so returning to the back camera
        // restores the torch.
        mCurrentCameraId = mCurrentCameraId == 0 ? 1 : 0;
        closeCamera();
        openCamera();
    }

    /**
     * 打开或者关闭预览闪光灯
     */
    protected boolean openOrClosePreviewTorchMode() {
        boolean result = false;
        // With the front camera or no open camera it returns false and leaves the flag as it was;
        // otherwise the flag flips and takes effect at once.
        if (isBackCamera() && mCamera != null) {
            mIsPreviewTorchMode = !mIsPreviewTorchMode;
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mIsPreviewTorchMode ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            result = true;
        }

        return result;
    }

    protected boolean isBackCamera() {
        // Treats index 0 as the back camera; the camera's reported facing is not consulted.
        return mCurrentCameraId == 0;
    }

    protected boolean isTorchModeOpened() {
        return mIsPreviewTorchMode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this activity as the PermissionCallbacks receiver for the methods below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Empty; subclasses override these to react to the permission outcome.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }
}
