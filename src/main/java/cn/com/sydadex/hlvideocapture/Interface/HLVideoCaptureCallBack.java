/*
 * Single callback that receives the HLVideoResult when a capture finishes.
 */
package cn.com.sydadex.hlvideocapture.Interface;

import cn.com.sydadex.hlvideocapture.Model.HLVideoResult;

public interface HLVideoCaptureCallBack {
    void captureComplete(HLVideoResult result);
}
