/*
 * Builds a new timestamped .mp4 path under the public Movies folder and creates that folder when
 * needed. Only the video type is accepted, and the file itself is not created.
 */
package cn.com.sydadex.hlvideocapture.Utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HLMediaFileUtils {
    public static final int MEDIA_TYPE_VIDEO = 2;

    private static final String FOLDER_NAME = "HLVideoCapture";

    /**
     * 生成媒体输出文件
     * @param type 媒体类型，2：视频
     * @return 带时间戳的新文件，目录无法创建时返回null
     */
    public static File getOutputMediaFile(int type) {
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), FOLDER_NAME);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        // Millisecond precision keeps names apart between calls, but two calls in the same
        // millisecond get the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
    }
}
