/*
 * Holds the outcome of one capture: a result code, the ID number, the video as a Uri and as Base64
 * text, and the encrypted HLParameter. Fields start as empty strings or null, and resultCode stays
 * null until it is set.
 */
package cn.com.sydadex.hlvideocapture.Model;

import android.net.Uri;

import cn.com.sydadex.hlvideocapture.Enum.HLVideoResultCode;

public class HLVideoResult {
    private HLVideoResultCode resultCode;
    private String idNum = "";
    private Uri videoFileUri = null;
    private String videoFileBase64 = "";
    private HLParameter parameter = null;

    public HLVideoResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(HLVideoResultCode code) {
        this.resultCode = code;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public Uri getVideoFileUri() {
        return videoFileUri;
    }

    public void setVideoFileUri(Uri videoFileUri) {
        this.videoFileUri = videoFileUri;
    }

    public String getVideoFileBase64() {
        return videoFileBase64;
    }

    public void setVideoFileBase64(String videoFileBase64) {
        this.videoFileBase64 = videoFileBase64;
    }

    public HLParameter getParameter() {
        return parameter;
    }

    public void setParameter(HLParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        // Leaves out the Base64 video and the parameter, and prints an empty uri when it is null.
        return "code: " + getResultCode()
                + " idNum: " + getIdNum()
                + " uri: " + (getVideoFileUri() == null ? "" : getVideoFileUri().toString());
    }
}
