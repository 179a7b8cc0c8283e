/*
 * Chooses camera output sizes whose aspect ratio best matches a requested width and height, for
 * the old Camera API (by writing the choice into the camera's parameters) and for camera2 (by
 * returning a Size). Every chooser scores a candidate with
 * getDifferenceBetweenPreviewScalingWithSize, keeps the lowest score and breaks ties by the larger
 * pixel area. The Bounding variants first drop candidates whose area exceeds MAX_WIDTH ×
 * MAX_HEIGHT, a static limit that setMaxSize changes for all later calls. It also ranks a camera's
 * hardware level against a requested one and looks up camera2 sizes by exact width, height or
 * both.
 */
package cn.com.sydadex.hlvideocapture.Utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Size;

import java.util.List;

public class HLCameraUtils {

    /**
     * Together with MAX_HEIGHT this bounds the pixel area, not each side: the default allows up to
     * 1920 × 1080 = 2,073,600 pixels, so 1440 × 1440 and 2560 × 720 pass while 1920 × 1088
     * (2,088,960) does not.
     */
    private static int MAX_WIDTH = 1920;
    private static int MAX_HEIGHT = 1080;

    /**
     * A value of zero or below leaves that limit as it was, so setMaxSize(0, 720) keeps width 1920
     * and gives a bound of 1920 × 720. The fields are static, so the change applies to every later
     * call from any caller.
     */
    public static void setMaxSize(int width, int height) {
        MAX_WIDTH = width <= 0 ? MAX_WIDTH : width;
        MAX_HEIGHT = height <= 0 ? MAX_HEIGHT : height;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getMaxSize() {
        return new Size(HLCameraUtils.MAX_WIDTH, HLCameraUtils.MAX_HEIGHT);
    }

    /**
     * Starts from the first supported size and replaces it whenever a later one has a smaller
     * aspect-ratio difference, or an equal difference with more pixels; for example, with a 720 ×
     * 1280 target (treated as 16:9), 1920 × 1080 beats 640 × 480. Expects at least one supported
     * size, because get(0) on an empty list throws. The choice only takes effect through the final
     * setParameters call.
     */
    public static void setSuitableCameraPreviewSize(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> previewSizeList = params.getSupportedPreviewSizes();
        Camera.Size suitableSize = previewSizeList.get(0);

        for (int i = 1; i < previewSizeList.size(); i++) {
            Camera.Size tmpSize = previewSizeList.get(i);
            float tmpPreviewScaling = getDifferenceBetweenPreviewScalingWithSize(tmpSize, width, height);
            float suitableSizePreviewScaling = getDifferenceBetweenPreviewScalingWithSize(suitableSize, width, height);
            if (tmpPreviewScaling < suitableSizePreviewScaling || (tmpPreviewScaling == suitableSizePreviewScaling && tmpSize.width * tmpSize.height > suitableSize.width * suitableSize.height)) {
                suitableSize = tmpSize;
            }
        }

        params.setPreviewSize(suitableSize.width, suitableSize.height);
        camera.setParameters(params);
    }

    /**
     * Uses the same selection as setSuitableCameraPreviewSize, applied to the supported picture
     * sizes and stored with setPictureSize.
     */
    public static void setSuitableCameraPictureSize(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> pictureSizeList = params.getSupportedPictureSizes();
        Camera.Size suitableSize = pictureSizeList.get(0);

        for (int i = 1; i < pictureSizeList.size(); i++) {
            Camera.Size tmpSize = pictureSizeList.get(i);
            float tmpPreviewScaling = getDifferenceBetweenPreviewScalingWithSize(tmpSize, width, height);
            float suitableSizePreviewScaling = getDifferenceBetweenPreviewScalingWithSize(suitableSize, width, height);
            if (tmpPreviewScaling < suitableSizePreviewScaling || (tmpPreviewScaling == suitableSizePreviewScaling && tmpSize.width * tmpSize.height > suitableSize.width * suitableSize.height)) {
                suitableSize = tmpSize;
            }
        }

        params.setPictureSize(suitableSize.width, suitableSize.height);
        camera.setParameters(params);
    }

    /**
     * Unlike the unbounded version, returns without touching the camera when no preview sizes are
     * reported or none fits within the MAX_WIDTH × MAX_HEIGHT area.
     */
    public static void setBoundingSuitableCameraPreviewSize(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> previewSizeList = params.getSupportedPreviewSizes();
        if (previewSizeList.size() <= 0) {
            return ;
        }

        int areaBounding = HLCameraUtils.MAX_WIDTH * HLCameraUtils.MAX_HEIGHT;
        Camera.Size suitableSize = null;
        int suitableStartIndex = 0;
        // Finds the first size within the area bound to seed the search, so an oversized first
        // entry can never be chosen; the scan below starts at this index because every earlier
        // entry is over the bound.
        for (int i = 0; i < previewSizeList.size(); i++) {
            Camera.Size tmpSize = previewSizeList.get(i);
            if (tmpSize.width * tmpSize.height <= areaBounding) {
                suitableSize = tmpSize;
                suitableStartIndex = i;
                break;
            }
        }
        if (suitableSize == null) {
            return ;
        }

        for (int i = suitableStartIndex; i < previewSizeList.size(); i++) {
            Camera.Size tmpSize = previewSizeList.get(i);
            // Oversized entries after the seed are skipped rather than compared, so they cannot
            // win even with a perfect ratio.
            if (tmpSize.width * tmpSize.height <= areaBounding) {
                float tmpPreviewScaling = getDifferenceBetweenPreviewScalingWithSize(tmpSize, width, height);
                float suitableSizePreviewScaling = getDifferenceBetweenPreviewScalingWithSize(suitableSize, width, height);
                if (tmpPreviewScaling < suitableSizePreviewScaling || (tmpPreviewScaling == suitableSizePreviewScaling && tmpSize.width * tmpSize.height > suitableSize.width * suitableSize.height)) {
                    suitableSize = tmpSize;
                }
            }
        }

        params.setPreviewSize(suitableSize.width, suitableSize.height);
        camera.setParameters(params);
    }

    /**
     * Picture-size counterpart of setBoundingSuitableCameraPreviewSize, with the same early
     * returns for an empty list and for all sizes being oversized.
     */
    public static void setBoundingSuitableCameraPictureSize(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> pictureSizeList = params.getSupportedPictureSizes();
        if (pictureSizeList.size() <= 0) {
            return ;
        }

        int areaBounding = HLCameraUtils.MAX_WIDTH * HLCameraUtils.MAX_HEIGHT;
        Camera.Size suitableSize = null;
        int suitableStartIndex = 0;
        for (int i = 0; i < pictureSizeList.size(); i++) {
            Camera.Size tmpSize = pictureSizeList.get(i);
            if (tmpSize.width * tmpSize.height <= areaBounding) {
                suitableSize = tmpSize;
                suitableStartIndex = i;
                break;
            }
        }
        if (suitableSize == null) {
            return ;
        }

        for (int i = suitableStartIndex; i < pictureSizeList.size(); i++) {
            Camera.Size tmpSize = pictureSizeList.get(i);
            if (tmpSize.width * tmpSize.height <= areaBounding) {
                float tmpPreviewScaling = getDifferenceBetweenPreviewScalingWithSize(tmpSize, width, height);
                float suitableSizePreviewScaling = getDifferenceBetweenPreviewScalingWithSize(suitableSize, width, height);
                if (tmpPreviewScaling < suitableSizePreviewScaling || (tmpPreviewScaling == suitableSizePreviewScaling && tmpSize.width * tmpSize.height > suitableSize.width * suitableSize.height)) {
                    suitableSize = tmpSize;
                }
            }
        }

        params.setPictureSize(suitableSize.width, suitableSize.height);
        camera.setParameters(params);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isHardwareLevelHigherOrEquals(Context context, boolean back, int hardwareLevel) {
        if (context != null) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                if (cameraManager != null) {
                    for (String cameraId : cameraManager.getCameraIdList()) {
                        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                        Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        if(lensFacing != null) {
                            if(lensFacing == (back ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT)) {
                                return isHardwareLevelHigherOrEquals(cameraCharacteristics, hardwareLevel);
                            }
                        }
                    }
                }
            }
            catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isHardwareLevelHigherOrEquals(CameraCharacteristics cameraCharacteristics, int hardwareLevel) {
        if (cameraCharacteristics != null) {
            Integer cameraLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (cameraLevel != null) {
                if (hardwareLevel == cameraLevel) {
                    return true;
                }
                else {
                    // The rank comes from the array order, with LEGACY lowest, not from the
                    // constants' numeric values; LEVEL_3 joins the list only from Android N.
                    int[] levels;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        levels = new int[] {
                                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
                        };
                    }
                    else {
                        levels = new int[] {
                                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                        };
                    }

                    // Walks from lowest to highest and stops at whichever level it meets first;
                    // meeting the requested level first means the camera's level is higher. For a
                    // FULL camera and a LIMITED request, LEGACY matches neither and LIMITED
                    // matches the request, giving true. For a LIMITED camera and a FULL request,
                    // LIMITED matches the camera first, giving false. When neither level is in the
                    // list, the loop ends and false is returned.
                    for (int level : levels) {
                        if (hardwareLevel == level) {
                            return true;
                        }
                        else if (cameraLevel == level) {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getCamera2SuitableSize(CameraCharacteristics cameraCharacteristics, int width, int height) {
        if (cameraCharacteristics != null) {
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return null;
            }
            Size[] sizeList = map.getOutputSizes(SurfaceTexture.class);
            return getSuitableSize(sizeList, width, height);
        }
        return null;
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getCamera2BoundingSuitableSize(CameraCharacteristics cameraCharacteristics, int width, int height) {
        if (cameraCharacteristics != null) {
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return null;
            }
            Size[] sizeList = map.getOutputSizes(SurfaceTexture.class);
            return getBoundingSuitableSize(sizeList, width, height);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getSuitableSize(Size[] previewSizeList, int width, int height) {
        Size suitableSize = null;
        if (previewSizeList.length > 0) {
            suitableSize = previewSizeList[0];

            for (int i = 1; i < previewSizeList.length; i++) {
                Size tmpSize = previewSizeList[i];
                float tmpPreviewScaling = getDifferenceBetweenPreviewScalingWithSize(tmpSize, width, height);
                float suitableSizePreviewScaling = getDifferenceBetweenPreviewScalingWithSize(suitableSize, width, height);
                if (tmpPreviewScaling < suitableSizePreviewScaling || (tmpPreviewScaling == suitableSizePreviewScaling && tmpSize.getWidth() * tmpSize.getHeight() > suitableSize.getWidth() * suitableSize.getHeight())) {
                    suitableSize = tmpSize;
                }
            }
        }
        return suitableSize;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getBoundingSuitableSize(Size[] previewSizeList, int width, int height) {
        Size suitableSize = null;

        if (previewSizeList.length <= 0) {
            return suitableSize;
        }

        int areaBounding = HLCameraUtils.MAX_WIDTH * HLCameraUtils.MAX_HEIGHT;
        int suitableStartIndex = 0;
        for (int i = 0; i < previewSizeList.length; i++) {
            Size tmpSize = previewSizeList[i];
            if (tmpSize.getWidth() * tmpSize.getHeight() <= areaBounding) {
                suitableSize = tmpSize;
                suitableStartIndex = i;
                break;
            }
        }
        if (suitableSize == null) {
            return suitableSize;
        }

        for (int i = suitableStartIndex; i < previewSizeList.length; i++) {
            Size tmpSize = previewSizeList[i];
            if (tmpSize.getWidth() * tmpSize.getHeight() <= areaBounding) {
                float tmpPreviewScaling = getDifferenceBetweenPreviewScalingWithSize(tmpSize, width, height);
                float suitableSizePreviewScaling = getDifferenceBetweenPreviewScalingWithSize(suitableSize, width, height);
                if (tmpPreviewScaling < suitableSizePreviewScaling || (tmpPreviewScaling == suitableSizePreviewScaling && tmpSize.getWidth() * tmpSize.getHeight() > suitableSize.getWidth() * suitableSize.getHeight() && tmpSize.getWidth() * tmpSize.getHeight() <= HLCameraUtils.MAX_WIDTH * HLCameraUtils.MAX_HEIGHT)) {
                    suitableSize = tmpSize;
                }
            }
        }

        return suitableSize;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean camera2HasSize(CameraCharacteristics cameraCharacteristics, int width, int height) {
        if (cameraCharacteristics != null) {
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return false;
            }
            Size[] previewSizeList = map.getOutputSizes(SurfaceTexture.class);
            if (previewSizeList.length > 0) {

                for (int i = 0; i < previewSizeList.length; i++) {
                    Size tmpSize = previewSizeList[i];
                    if (tmpSize.getWidth() == width && tmpSize.getHeight() == height) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getCamera2SizeWithSameWidth(CameraCharacteristics cameraCharacteristics, int width) {
        if (cameraCharacteristics != null) {
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return null;
            }
            Size[] previewSizeList = map.getOutputSizes(SurfaceTexture.class);
            if (previewSizeList.length > 0) {

                for (int i = 0; i < previewSizeList.length; i++) {
                    Size tmpSize = previewSizeList[i];
                    if (tmpSize.getWidth() == width){
                        return tmpSize;
                    }
                }
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getCamera2SizeWithSameHeight(CameraCharacteristics cameraCharacteristics, int height) {
        if (cameraCharacteristics != null) {
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return null;
            }
            Size[] previewSizeList = map.getOutputSizes(SurfaceTexture.class);
            if (previewSizeList.length > 0) {

                for (int i = 0; i < previewSizeList.length; i++) {
                    Size tmpSize = previewSizeList[i];
                    if (tmpSize.getHeight() == height){
                        return tmpSize;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Swaps the target to landscape so its ratio is at least 1, but leaves the candidate as
     * reported, so portrait and landscape requests score the same. For example, a 720 × 1280
     * target becomes 1280 × 720, a ratio of about 1.778; a 640 × 480 candidate then scores |1.333
     * − 1.778| ≈ 0.444, and 1280 × 720 scores 0. A zero target height makes every score infinite,
     * so the largest area wins the ties; a 0 × 0 target gives NaN, every comparison fails, and the
     * starting candidate is kept.
     */
    private static float getDifferenceBetweenPreviewScalingWithSize(Camera.Size size, int previewWidth, int previewHeight) {
        if (previewHeight > previewWidth) {
            int tmpWidth = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmpWidth;
        }
        return Math.abs((float) size.width / size.height - (float) previewWidth / previewHeight);
    }
    
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static float getDifferenceBetweenPreviewScalingWithSize(Size size, int previewWidth, int previewHeight) {
        if (previewHeight > previewWidth) {
            int tmpWidth = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmpWidth;
        }
        return Math.abs((float) size.getWidth() / size.getHeight() - (float) previewWidth / previewHeight);
    }

}
