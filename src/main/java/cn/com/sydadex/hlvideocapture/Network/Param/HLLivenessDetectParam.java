/*
 * Carries five string request fields on top of HLBaseRequestParam, each with a default ("1" for
 * procLevel and type, empty for the rest), plus a plain getter and setter for each; the fields are
 * public, so callers can also read or set them directly.
 */
package cn.com.sydadex.hlvideocapture.Network.Param;

public class HLLivenessDetectParam extends HLBaseRequestParam {

    public String livenessType = "";
    public String procLevel = "1";
    public String livenessString = "";
    public String type = "1";
    public String value = "";

    public String getLivenessType() {
        return livenessType;
    }

    public void setLivenessType(String livenessType) {
        this.livenessType = livenessType;
    }

    public String getProcLevel() {
        return procLevel;
    }

    public void setProcLevel(String procLevel) {
        this.procLevel = procLevel;
    }

    public String getLivenessString() {
        return livenessString;
    }

    public void setLivenessString(String livenessString) {
        this.livenessString = livenessString;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
