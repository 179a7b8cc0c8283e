/*
 * Carries a request timeout as a string, empty by default, through a public field as well as a
 * getter and setter.
 */
package cn.com.sydadex.hlvideocapture.Network.Param;

/**
 * Fields every request carries. Public, with getters, as objectToJSONObject reads them.
 */
public class HLBaseRequestParam {

    public String timeoutSec = "";

    public String getTimeoutSec() {
        return timeoutSec;
    }

    public void setTimeoutSec(String timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

}
