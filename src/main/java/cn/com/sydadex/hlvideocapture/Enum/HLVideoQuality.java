/*
 * Three video quality levels: high, medium and low.
 */
package cn.com.sydadex.hlvideocapture.Enum;

public enum HLVideoQuality {
    HIGH,
    MEDIUM,
    LOW
}
