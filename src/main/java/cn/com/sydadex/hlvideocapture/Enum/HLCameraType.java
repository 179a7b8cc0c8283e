/*
 * Names the front and back cameras as selectable camera types.
 */
package cn.com.sydadex.hlvideocapture.Enum;

public enum HLCameraType {
    CAMERA_FRONT,
    CAMERA_BACK
}
