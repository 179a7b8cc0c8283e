/*
 * Converts YUV frames to rotated ARGB bitmaps with the RenderScript YUV-to-RGB intrinsic, and
 * packs separate Y, U and V planes into one buffer whose chroma bytes alternate V then U.
 * convertYuvToBitmap builds its allocations and a scratch bitmap on its first call. It then
 * converts into that scratch bitmap and hands the result to rotateBitmap, which draws it onto the
 * caller's bitmap through a matrix from getTransformationMatrix. The buffers are sized by the
 * first frame and reused, so later frames must keep the same data length, width and height.
 */
package cn.com.sydadex.hlvideocapture.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class HLImageUtils {

    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    /**
     * A null yuvType marks that the allocations and bmpOut have not yet been built.
     */
    private Type.Builder yuvType;
    private Allocation inAllocation;
    private Allocation outAllocation;
    private Bitmap bmpOut;

    public HLImageUtils(Context context) {
        rs = RenderScript.create(context);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    /**
     * dstBitmap must be mutable, because a Canvas is opened on it. It should also match the
     * rotated size, or the drawn image is clipped.
     */
    public void convertYuvToBitmap(byte[] data, int width, int height, int rotateDegree, Bitmap dstBitmap) {
        if (yuvType == null) {
            yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
            inAllocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

            Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            outAllocation = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

            bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        inAllocation.copyFrom(data);
        // The input must be bound before forEach runs the conversion into outAllocation.
        yuvToRgbIntrinsic.setInput(inAllocation);
        yuvToRgbIntrinsic.forEach(outAllocation);
        outAllocation.copyTo(bmpOut);

        rotateBitmap(bmpOut,dstBitmap,rotateDegree);
    }

    public void rotateBitmap(Bitmap b, Bitmap dstBitmap,int rotateDegree){

        // A null source or an angle that is not a multiple of 90 returns without drawing, so
        // dstBitmap keeps its old pixels.
        if (b == null || rotateDegree % 90 != 0) {
            return;
        }
        Canvas canvas = new Canvas(dstBitmap);

        // 根据旋转角度，将原图旋转后绘制到画布尺寸范围
        int times = rotateDegree / 90;
        int rWidth = b.getWidth();
        int rHeight = b.getHeight();
        // Odd quarter turns swap the sides without a temporary. For example, 640x480 at 90 degrees
        // gives times 1, then 1120, 640 and 480, which yields 480x640.
        if (times == 1 || times == 3 || times == -1 || times == -3) {
            rWidth = rHeight + rWidth;
            rHeight = rWidth - rHeight;
            rWidth = rWidth - rHeight;
        }

        // With the swapped size as the output, the matrix only rotates and recentres, and does not
        // scale.
        Matrix transformationMatrix = getTransformationMatrix(b.getWidth(), b.getHeight(), rWidth, rHeight, rotateDegree, false,false,false);
        canvas.drawBitmap(b, transformationMatrix, null);
    }

    /**
     * The Y plane is copied whole to the front, which assumes y.length equals width*height. Then
     * only every second V and U byte is written, alternately, from width*height onward. For a 4x2
     * image with 4-byte U and V planes, uv_length is 8+2+2=12, and bytes 8 to 11 become v[0],
     * u[0], v[2], u[2].
     */
    public static void yuv422ToYuv420sp(byte[] yuv422, byte[] u422, byte[] v422,byte[] yuv420sp, int width, int height){
        System.arraycopy(yuv422, 0, yuv420sp, 0, yuv422.length);
        int uv_length = yuv422.length + (u422.length + 1)/2 + (v422.length + 1)/2;
        int uv_index = width * height;
        int m =0, n=0;
        while(uv_index<uv_length && m < v422.length && n < u422.length){
            yuv420sp[uv_index] = v422[m];
            yuv420sp[uv_index+1] = u422[n];
            m+=2; n+=2; uv_index+=2;
        }
    }

    /**
     * Every chroma sample is used here. For a 4x2 image with 2-byte U and V planes, bytes 8 to 11
     * become v[0], u[0], v[1], u[1].
     */
    public static void yuv420ToYuv420sp(byte[] y, byte[] u, byte[] v,byte[] yuv420sp, int width, int height){
        System.arraycopy(y, 0, yuv420sp, 0, y.length);
        int uv_length = y.length + u.length + v.length;
        int uv_index = width * height;
        int m =0, n=0;
        while(uv_index<uv_length && m < v.length && n < u.length){
            yuv420sp[uv_index] = v[m];
            yuv420sp[uv_index+1] = u[n];
            m++; n++; uv_index+=2;
        }
    }

    private static boolean arrayIsEmpty(byte[] array) {
        return array == null || array.length == 0;
    }


    /**
     * The plane layout is chosen by integer ratio. y/u of 2 is treated as 4:2:2 and y/u of 4 as
     * 4:2:0, so 8/3 also counts as 2. Any other ratio, or any null or empty array, writes nothing.
     */
    public static void yuvToYuv420sp(byte[] y, byte[] u, byte[] v,byte[] yuv420sp, int width, int height){
        if (arrayIsEmpty(y) || arrayIsEmpty(u) || arrayIsEmpty(v) || arrayIsEmpty(yuv420sp)) {
            return;
        }
        if(y.length / u.length == 2){
            yuv422ToYuv420sp(y, u, v, yuv420sp, width, height);
        }else if(y.length / u.length == 4){
            yuv420ToYuv420sp(y, u, v, yuv420sp, width, height);
        }
    }

    /**
     * The matrix moves the source centre to the origin and rotates it. It scales when the rotated
     * size differs from the output, then moves the image to the output centre. swapXY and
     * interpolation only turn the X or Y scale sign to -1, and centerCrop uses one uniform scale
     * equal to the larger factor.
     */
    private Matrix getTransformationMatrix(int srcWidth, int srcHeight, int outWidth, int outHeight, int degree, boolean swapXY, boolean interpolation, boolean centerCrop) {
        final Matrix matrix = new Matrix();

        if(degree !=0 ) {
            if (degree % 90 != 0) {
                throw new IllegalArgumentException(String.format("Rotation of %d % 90 != 0", degree));
            }

            // 以图片中心点为原点进行旋转
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(degree);
        }

        // This is true for 90, 270, -90 and similar angles: (90+90)%180 is 0, while 0 degrees
        // gives 90 and is not swapped.
        final boolean needSwapXY = (Math.abs(degree) + 90) % 180 == 0;
        final int rw = needSwapXY ? srcHeight : srcWidth;
        final int rh = needSwapXY ? srcWidth : srcHeight;
        final float scale, dx, dy;
        int inX = !swapXY ? 1 : -1, inY = !interpolation ? 1 : -1;
        // For example, 640x480 turned 90 degrees gives rw 480 and rh 640. A 480x640 output
        // therefore needs no scale.
        if (rw != outWidth || rh != outHeight) {
            final float scaleX = (inX * outWidth) / (float) rw;
            final float scaleY = (inY * outHeight) / (float) rh;

            if (centerCrop) {
                scale = Math.max(Math.abs(scaleX), Math.abs(scaleY));
                matrix.postScale(scale, scale);
            }else{
                matrix.postScale(scaleX, scaleY);
            }
        }

        if (degree != 0) {
            // 图形原点回到原位，进行移动
            dx = outWidth / 2.0f;
            dy = outHeight / 2.0f;
            matrix.postTranslate(dx, dy);
            // This mirrors around the output centre by inX and inY. With both flags false it is
            // the identity.
            matrix.postScale(inX, inY, dx, dy);
        }

        return matrix;
    }
}
