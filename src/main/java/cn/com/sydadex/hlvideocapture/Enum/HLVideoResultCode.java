/*
 * Outcome codes for a capture: success, camera open failure, or exit.
 */
package cn.com.sydadex.hlvideocapture.Enum;

public enum HLVideoResultCode {
    SUCCEED,
    OPEN_CAMERA_FAILED,
    EXIT
}
