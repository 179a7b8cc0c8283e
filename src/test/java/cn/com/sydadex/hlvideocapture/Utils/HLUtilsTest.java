/*
 * Robolectric tests for HLCameraUtils' size and hardware-level choices and for HLImageUtils' NV21
 * repacking and bitmap rotation. camera() builds a legacy Camera and characteristics() builds a
 * camera2 description; both offer the same SIZES, so the two API paths are checked against
 * identical lists.
 */
package cn.com.sydadex.hlvideocapture.Utils;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class HLUtilsTest {
    /**
     * Aliases for the camera2 hardware levels. Their numeric values are not in capability order
     * (LEGACY is 2, LIMITED 0, FULL 1, LEVEL_3 3, EXTERNAL 4).
     */
    private static final int LEVEL_LEGACY = INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, LEVEL_LIMITED = INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
            LEVEL_FULL = INFO_SUPPORTED_HARDWARE_LEVEL_FULL, LEVEL_3 = INFO_SUPPORTED_HARDWARE_LEVEL_3, LEVEL_EXTERNAL = INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL;
    /**
     * Listed out of area order: three 16:9 sizes (1280x720, 2560x1440, 1920x1080) and two 4:3
     * sizes (800x600, 640x480).
     */
    private static final String SIZES = "1280x720,2560x1440,800x600,1920x1080,640x480";

    private static Camera camera() {
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        // Overwriting these two parameter strings replaces the supported preview and picture size
        // lists that the helpers choose from.
        p.set("preview-size-values", SIZES);
        p.set("picture-size-values", SIZES);
        camera.setParameters(p);
        return camera;
    }

    private static CameraCharacteristics characteristics(int facing, int level) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (String s : SIZES.split(",")) {
            map.addOutputSize(ImageFormat.PRIVATE, Size.parseSize(s));
        }
        shadowOf(c).set(LENS_FACING, facing);
        shadowOf(c).set(INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(c).set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    @Test
    public void legacyCameraTakesTheNearestRatio() {
        Camera camera = camera();
        // The request is portrait (600 wide, 800 high) while the camera sizes are landscape. The
        // expected 800 and 600 show that the sides are swapped when comparing and that 800x600
        // beats 640x480 of the same ratio.
        HLCameraUtils.setSuitableCameraPreviewSize(camera, 600, 800);
        HLCameraUtils.setSuitableCameraPictureSize(camera, 600, 800);
        assertEquals(800, camera.getParameters().getPreviewSize().width);
        assertEquals(600, camera.getParameters().getPictureSize().height);
    }

    @Test
    public void sizeChoiceTiesGoToTheLargerAreaWithinTheBound() {
        Camera camera = camera();
        // Three 16:9 sizes tie on ratio with 1080x1920. The unbounded choice takes the largest,
        // 2560, and the bounding variant stops at 1920.
        HLCameraUtils.setSuitableCameraPreviewSize(camera, 1080, 1920);
        assertEquals(2560, camera.getParameters().getPreviewSize().width);
        HLCameraUtils.setBoundingSuitableCameraPreviewSize(camera, 1080, 1920);
        assertEquals(1920, camera.getParameters().getPreviewSize().width);
        try {
            // The max size is static. A zero width comes back as 1920, and within 1920x720 only
            // 1280x720 fits among the 16:9 sizes.
            HLCameraUtils.setMaxSize(0, 720);
            assertEquals(new Size(1920, 720), HLCameraUtils.getMaxSize());
            HLCameraUtils.setBoundingSuitableCameraPictureSize(camera, 1920, 1080);
            assertEquals(1280, camera.getParameters().getPictureSize().width);
            // No size fits within 100x100, and the picture width still reads 1280 afterwards.
            // finally restores 1920x1080 for the tests that follow.
            HLCameraUtils.setMaxSize(100, 100);
            HLCameraUtils.setBoundingSuitableCameraPictureSize(camera, 640, 480);
            assertEquals(1280, camera.getParameters().getPictureSize().width);
        } finally {
            HLCameraUtils.setMaxSize(1920, 1080);
        }
    }

    @Test
    public void camera2HelpersReadTheCameraFacingTheWayAsked() {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = characteristics(LENS_FACING_BACK, LEVEL_FULL);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Back camera 0 is FULL and front camera 1 is LEGACY. So the boolean selects the facing:
        // true reads the back camera (meets LIMITED) and false reads the front camera (does not).
        shadowOf(manager).addCamera("0", back);
        shadowOf(manager).addCamera("1", characteristics(LENS_FACING_FRONT, LEVEL_LEGACY));
        assertTrue(HLCameraUtils.isHardwareLevelHigherOrEquals(context, true, LEVEL_LIMITED));
        assertFalse(HLCameraUtils.isHardwareLevelHigherOrEquals(context, false, LEVEL_LIMITED));

        // The camera2 helpers choose as the legacy ones do. camera2HasSize matches the exact
        // orientation only, so 600x800 is absent although 800x600 exists.
        assertEquals(new Size(2560, 1440), HLCameraUtils.getCamera2SuitableSize(back, 1080, 1920));
        assertEquals(new Size(1920, 1080), HLCameraUtils.getCamera2BoundingSuitableSize(back, 1080, 1920));
        assertTrue(HLCameraUtils.camera2HasSize(back, 800, 600));
        assertFalse(HLCameraUtils.camera2HasSize(back, 600, 800));
        assertEquals(new Size(1280, 720), HLCameraUtils.getCamera2SizeWithSameWidth(back, 1280));
        assertEquals(new Size(640, 480), HLCameraUtils.getCamera2SizeWithSameHeight(back, 480));
    }

    @Test
    public void hardwareLevelsOrderLegacyLimitedFullLevel3() {
        // Rows are {camera level, asked level, expected}. They encode LEGACY < LIMITED < FULL <
        // LEVEL_3, and a LIMITED camera does not meet EXTERNAL.
        int[][] cameraAskedExpected = {{LEVEL_FULL, LEVEL_LEGACY, 1}, {LEVEL_FULL, LEVEL_FULL, 1}, {LEVEL_FULL, LEVEL_3, 0},
                {LEVEL_3, LEVEL_FULL, 1}, {LEVEL_LEGACY, LEVEL_LIMITED, 0}, {LEVEL_LIMITED, LEVEL_EXTERNAL, 0}};
        for (int[] c : cameraAskedExpected) {
            assertEquals(c[0] + " asked " + c[1], c[2] == 1, HLCameraUtils.isHardwareLevelHigherOrEquals(characteristics(LENS_FACING_BACK, c[0]), c[1]));
        }
    }

    /** A 4x2 frame: Y, then NV21's V/U pairs, one per 2x2 block. */
    @Test
    public void yuvPlanesRepackIntoNv21() {
        byte[] y = {1, 2, 3, 4, 5, 6, 7, 8};
        // Expected layout: the eight Y bytes, then one V,U pair per 2x2 block with V first, giving
        // 21,11 and 22,12.
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 21, 11, 22, 12};
        byte[] out = new byte[12];
        // 4:2:0 planes, one byte a sample
        HLImageUtils.yuvToYuv420sp(y, new byte[] {11, 12}, new byte[] {21, 22}, out, 4, 2);
        assertArrayEquals(nv21, out);
        // half-size planes as camera2 hands them (pixel stride 2, w*h/2-1 bytes): every second byte
        out = new byte[12];
        // Only the plane lengths differ from the call above. Taking bytes 0 and 2 of each plane
        // gives U 11,12 and V 21,22 again.
        HLImageUtils.yuvToYuv420sp(y, new byte[] {11, 21, 12}, new byte[] {21, 11, 22}, out, 4, 2);
        assertArrayEquals(nv21, out);
    }

    @Test
    public void quarterTurnSwapsTheOutputSides() {
        HLImageUtils utils = new HLImageUtils(RuntimeEnvironment.getApplication());
        Bitmap dst = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
        // translate -2 -1 moves the source centre (2,1) to the origin, and translate 1 2 moves it
        // to the output's centre (1,2). The final scale is 1 about that point.
        utils.rotateBitmap(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), dst, 90);
        // about the source's centre, onto the centre of the 2x4 output, unscaled
        assertTrue(shadowOf(dst).getDescription(), shadowOf(dst).getDescription().endsWith(
                "Bitmap (4 x 2) transformed by Matrix[pre=[], set={}, post=[translate -2.0 -1.0, rotate 90.0, translate 1.0 2.0, scale 1.0 1.0 1.0 2.0]]"));
    }
}
