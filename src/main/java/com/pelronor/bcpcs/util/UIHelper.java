/*
 * Builds JSON error strings that hold a numeric code and a message, and keeps shared key and flag
 * constants. decodeErrorInfo picks a message from the network error's type and always uses code
 * -1. The crateErrorInfo overloads take the code and message from the caller, and one of them also
 * takes the key for the code.
 */
package com.pelronor.bcpcs.util;

import com.pelronor.bcpcs.http.NoNetConnectionError;
import com.pelronor.bcpcs.http.TimeoutError;
import com.pelronor.bcpcs.http.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建错误消息
 *
 */
public class UIHelper {

    /**
     * All three builders write the message under APPMSG, and all but the codeKey overload write
     * the code under APPCODE.
     */
    public static final String APPCODE = "yad907";
    public static final String APPMSG = "yad908";
    public static final String YAD902 = "yad902";
    public static final String YAD906 = "yad906";
    public static final int CODE_NO_CA = 2001;
    public static final int CODE_CA_EXPIRE = 2002;

    public static final String Flag_UserName = "currentUser";
    public static final String Flag_UserPwd = "queryPass";
    public static final String Flag_UserID = "loginId";
    public static final String FLAG_CAUI_USER = "caToken";

    public static String decodeErrorInfo(VolleyError error) {
        JSONObject errorInfo = new JSONObject();
        String appmsg = "服务器出错";
        // Any other error type, including null, keeps the generic server-error text.
        if (error instanceof NoNetConnectionError) {
            // 这里认为是本地网络未连接
            appmsg = "无网络连接";
        } else if (error instanceof TimeoutError) {
            // 这里认为是网络连接超时
            appmsg = "网络连接超时";
        }
        try {
            errorInfo.put(APPCODE, -1);
            errorInfo.put(APPMSG, appmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorInfo.toString();
    }

    /**
     * Given code 2001 and message m, this returns a JSON object mapping APPCODE to 2001 and APPMSG
     * to m.
     */
    public static String crateErrorInfo(int code, String msg) {
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.put(APPCODE, code);
            errorInfo.put(APPMSG, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorInfo.toString();
    }

    public static String crateErrorInfo(String codeKey, int code, String msg) {
        JSONObject errorInfo = new JSONObject();
        try {
            // A null codeKey makes this put throw JSONException, which also skips the message put,
            // so the result is "{}".
            errorInfo.put(codeKey, code);
            errorInfo.put(APPMSG, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorInfo.toString();
    }
}
