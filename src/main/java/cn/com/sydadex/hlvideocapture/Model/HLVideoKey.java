package cn.com.sydadex.hlvideocapture.Model;

/**
 * 输入键
 */
public class HLVideoKey {
    // 视频时长
    public static final String KEY_VIDEO_DURATION = "video_duration";
    // 是否自动比对
    public static final String KEY_AUTO_COMPARE = "auto_compare";
    // 摄像头类型
    public static final String KEY_CAMERA_TYPE = "camera_type";
    // 身份证号
    public static final String KEY_ID_NUMBER = "id_number";

    // 视频质量
    // HIGH 高 MEDIUM 中 LOW 低
    public static final String KEY_VIDEO_QUALITY = "video_quality";
}
