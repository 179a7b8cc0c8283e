/*
 * Turns a caller's JSON string into a CDSI business request and reports the outcome through a
 * Callback. createContent parses the string and stamps it with a timestamp, a hyphen-free UUID and
 * the APPKEY that init saved. The two handleBusByCa methods then fill yad906.currentUser and hand
 * the object to CdSi. handleBusByCusRsa instead signs it here with the RSA key held in
 * Constance.PERCON_CERT; while that static key is empty, applayCert fetches it from the server
 * first and only then sends. performRequest routes each prepared request to upload, download or a
 * plain invoke, and all of them are posted through HttpService.
 */
package com.pelronor.bcpcs.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.http.VolleyError;
import com.pelronor.bcpcs.http.tool.FileDownRequest;
import com.pelronor.bcpcs.http.tool.HttpService;
import com.pelronor.bcpcs.http.tool.StringRequest;
import com.pelronor.bcpcs.util.AppInfoUtil;
import com.pelronor.bcpcs.util.Base64;
import com.pelronor.bcpcs.util.Constance;
import com.pelronor.bcpcs.util.RSATool;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ui.SiLogin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用业务相关的类
 */
public class BCPCSTool {


    /**
     * CDSI方式请求，UI交互，如果请求参数要求显示登录（showCDSILogin），会弹出登录页面
     *
     * @param context  上下文对象
     * @param content  请求的业务参数
     * @param listener 请求结果的监听类
     * @param ca       为true时作为文件下载请求发送
     */

    public static void handleBusByCaWithUI(Context context, String content, Callback listener, boolean ca) {
        JSONObject jsonBizContent;
        try {
            jsonBizContent = createContent(content, context);

            // When the caller asks for the login screen, the stamped content goes to SiLogin as a
            // string extra and nothing is sent, so the listener gets no callback from this call.
            if (jsonBizContent.optBoolean("showCDSILogin")) {
                Intent intent = new Intent(context, SiLogin.class);
                intent.putExtra("loginData", jsonBizContent.toString());
                context.startActivity(intent);
                return;
            }

            // download is added only after the login check, so content handed to the login screen
            // never carries it; CdSi.performRequest reads it to pick the download endpoint.
            if (ca) {
                jsonBizContent.put("download", true);
            }

            // currentUser is filled in here rather than by the caller; getUserId prefers
            // yad906.loginId over the user name saved on the device.
            JSONObject userNameInfo = jsonBizContent.optJSONObject("yad906");
            userNameInfo.put("currentUser", getUserId(context, userNameInfo));
            CdSi.callBusiness(context, jsonBizContent, listener);
        } catch (Exception e) {
            // Content that is not a JSON object, or has no yad906, is reported as callBusiness
            // reports it.
            if (listener != null) {
                listener.onError(UIHelper.crateErrorInfo(-1, "输入的参数格式有误"));
            }
        }

    }


    /**
     * Returns loginId when it is non-empty, else the saved user name; e.g. loginId "u2" with saved
     * name "u1" gives "u2", and a missing or empty loginId gives "u1".
     */
    private static String getUserId(Context context, JSONObject loginObject) {
        String tempName = SharedPreferenceUtil.getUserName(context);
        String userId = loginObject.optString("loginId", "");
        if (!TextUtils.isEmpty(userId)) {
            tempName = userId;
        }
        return tempName;
    }

    /**
     * CDSI方式请求，不带UI交互，如果有异常情况返回Callback的onError方法，异常情况包括本地CA异常，
     * 登录过期。
     *
     * @param context  上下文对象
     * @param content  请求的业务数据
     * @param listener 请求结果回显的接口
     * @param ca       为true时作为文件下载请求发送
     */
    public static void handleBusByCa(Context context, String content, Callback listener, boolean ca) {
        try {
            JSONObject jsonBizContent = createContent(content, context);
            if (ca) {
                jsonBizContent.put("download", true);
            }


            // Unlike the UI variant, currentUser comes only from loginId with no fallback, so an
            // absent loginId yields "". CdSi then uses an empty user for the CA directory, and if
            // no certificate exists yet the call fails with CODE_NO_CA instead of generating one.
            JSONObject userNameInfo = jsonBizContent.optJSONObject("yad906");
            userNameInfo.put("currentUser", userNameInfo.optString("loginId", ""));

            CdSi.callBusiness(context, jsonBizContent, listener);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(UIHelper.crateErrorInfo(-1, "输入的参数格式有误"));
            }
        }

    }

    /**
     * 发送表单方式的请求肯定要使用这个方法
     *
     * @param context  上下文对象
     * @param content  请求的数据
     * @param listener 请求结果的回调接口
     * @param ca       为true时作为文件下载请求发送
     */
    public static void handleBusByCusRsa(Context context, String content, Callback listener, boolean ca) {
        // Bypasses CdSi and the device CA entirely; the request is signed with the app-level RSA
        // key in Constance.PERCON_CERT.
        callBusiness(context, content, listener, ca);
    }


    /**
     * 初始化BCPCS平台需要的信息APPKEY以及服务器地址。该方法只需要在启动界面执行一次即可。
     *
     * @param context  上下文对象
     * @param url      业务请求的地址
     * @param APPKEY   APPKEY
     */
    public static void init(Context context, String url, String APPKEY) {
        // Both values are persisted. createContent and applayCert read the APPKEY back on each
        // call, so init must have run before the first request.
        SharedPreferenceUtil.saveURL(url, context);
        SharedPreferenceUtil.saveAPPKEY(APPKEY, context);
    }

    /**
     * 发送普通表单提交方式的请求，没有个人证书时先申请证书
     *
     * @param context  上下文对象
     * @param content  请求的业务参数
     * @param listener 请求结果的回显
     * @param ca       为true时作为文件下载请求发送
     */

    private static void callBusiness(Context context, String content, final Callback listener, boolean ca) {
        // A null result means the content was not a JSON object; the download branch guards itself
        // with the same null test because it runs before the null check below.
        JSONObject jsonBizContent = createContent(content, context);

        if (ca && jsonBizContent != null) {
            try {
                jsonBizContent.put("download", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonBizContent == null) {
            if (listener != null) {
                listener.onError(UIHelper.crateErrorInfo(-1, "输入的参数格式有误"));
            }
            return;
        }

        // The RSA key lives in a static field, so after one successful applayCert, later calls in
        // the same process sign directly.
        if (TextUtils.isEmpty(Constance.PERCON_CERT)) {
            // The content travels as a string and is re-parsed in the response handler, so the
            // request sent once the key arrives keeps the same timestamp and UUID.
            applayCert(context, jsonBizContent.toString(), listener);
        } else {
            performRequest(context, jsonBizContent, listener);
        }
    }

    private static void performRequest(Context context, JSONObject data, final Callback listener) {
        // files is checked first, so content with both files and download:true is uploaded, not
        // downloaded; anything else goes to cdsiService/invoke.
        if (data.has("files")) {
            upload(context, data, listener);
        } else if (data.optBoolean("download")) {
            download(context, data, listener);
        } else {
            comonRequest(context, data, listener);
        }
    }

    private static void comonRequest(Context context, JSONObject jsonParam, final Callback listener) {
        RequestParam param = getCommonRequestParam(context, jsonParam);

        StringRequest request = new StringRequest(context, "cdsiService/invoke", param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    // The response body is handed to the caller as is, without being inspected.
                    listener.onSucess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(UIHelper.decodeErrorInfo(error));
                }
            }
        });

        HttpService.getInstance(context).doPostRequest(request);
    }


    /**
     * The JSON is serialised once, and that same string is both sent and signed, so the signature
     * matches the bizcontent the server receives. The key is whatever Constance.PERCON_CERT holds
     * at that moment.
     */
    private static RequestParam getCommonRequestParam(Context context, JSONObject jsonParam) {
        String bizContent = jsonParam.toString();
        RequestParam param = new RequestParam();
        param.addStringParam("bizcontent", bizContent);
        param.addStringParam("sign", RSATool.sign(bizContent, Constance.PERCON_CERT));
        return param;
    }

    /**
     * Adds upload file parts on top of the signed bizcontent, which still contains the whole files
     * object. Each entry is either one path, added with addFileParam, or an array of paths passed
     * to setReqFileSameName under that key. For example
     * {"img":["/a.png","/b.png","/a.png"],"doc":"/c.pdf"} gives img→{/a.png,/b.png}, with the
     * duplicate collapsing in the HashSet, and doc→/c.pdf.
     */
    private static RequestParam createRequestParam(Context context, JSONObject jsonParam) {
        RequestParam param = getCommonRequestParam(context, jsonParam);

        JSONObject jsonObject = jsonParam.optJSONObject("files");
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key);
                if (value instanceof JSONArray) {
                    JSONArray fileArray = (JSONArray) value;
                    int length = fileArray.length();

                    HashMap<String, Set<String>> files = new HashMap<String, Set<String>>();
                    Set<String> set = new HashSet<String>();
                    for (int i = 0; i < length; i++) {
                        set.add(fileArray.optString(i));
                    }
                    files.put(key, set);
                    param.setReqFileSameName(files);

                } else {
                    param.addFileParam(key, value.toString());
                }
            }
            return param;
        } else {
            return param;
        }

    }

    /**
     * Public, so it can be reached without applayCert having run, and it then signs with whatever
     * Constance.PERCON_CERT holds. The file goes to savePath; a missing key gives an empty path
     * string.
     */
    public static void download(Context context, JSONObject jsonParam, final Callback listener) {
        RequestParam param = getCommonRequestParam(context, jsonParam);
        String path = jsonParam.optString("savePath");
        File saveFile = new File(path);
        FileDownRequest request = new FileDownRequest(context,
                "cdsiService/download", saveFile, param,
                new Response.ProgressListener() {
                    @Override
                    public void onProgress(int total, int current) {
                    }
                }, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onSucess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(UIHelper.decodeErrorInfo(error));
                }
            }
        });


        HttpService.getInstance(context).doPostRequest(request);
    }

    private static void upload(Context context, JSONObject jsonParam, final Callback listener) {
        // Same callback handling as comonRequest, but posts the multipart parameters from
        // createRequestParam to cdsiService/upload.
        RequestParam param = createRequestParam(context, jsonParam);

        StringRequest request = new StringRequest(context, "cdsiService/upload",
                param, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onSucess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(UIHelper.decodeErrorInfo(error));
                }
            }
        });

        request.setmProgressListerner(new Response.ProgressListener() {
            @Override
            public void onProgress(int total, int current) {

            }
        });

        HttpService.getInstance(context).doPostRequest(request);
    }

    /**
     * 组装数据为JSON,为了保证唯一性会增加APPKEY、时间戳、UUID这三个系统参数
     *
     * @return 组装后的JSON，内容不是合法JSON时返回null
     */
    private static JSONObject createContent(String content,
                                            Context context) {
        JSONObject jsonContent;
        try {

            // Text that is not a JSON object, such as an array, makes this throw, and the method
            // returns null.
            jsonContent = new JSONObject(content);
            // The three system fields overwrite any same-named keys in the caller's content;
            // yad901 is the current epoch time in milliseconds as a decimal string.
            jsonContent.put("yad901", String.valueOf(System.currentTimeMillis()));
            jsonContent.put("yad904", getUUID());
            jsonContent.put("yad900", SharedPreferenceUtil.getAPPKEY(context));
            return jsonContent;
        } catch (JSONException e) {
            return null;
        }


    }

    private static String getUUID() {
        String uuid = UUID.randomUUID().toString();
        // Removes the four hyphens from the 36-character form, e.g.
        // "123e4567-e89b-12d3-a456-426614174000" becomes the 32-character
        // "123e4567e89b12d3a456426614174000".
        uuid = uuid.replaceAll("-", "");
        return uuid;
    }

    /**
     * Obtains the app-level RSA key by signing a fresh random source with Constance.SYS_CERT and
     * posting it to cdsiService/requestKey together with the app identity. For example, APPKEY
     * "k1" and authority "a.b" give appKey "android#k1#a.b".
     */
    private static void applayCert(final Context context, final String input, final Callback listener) {
        RequestParam param = new RequestParam();
        String source = getUUID();
        param.addStringParam("source", source);
        param.addStringParam("sign", RSATool.sign(source, Constance.SYS_CERT));

        String appAuthority = AppInfoUtil.getAppAuthority(context);

        param.addStringParam("appKey", "android#" + SharedPreferenceUtil.getAPPKEY(context) + "#" + appAuthority);

        StringRequest request = new StringRequest(context,
                "cdsiService/requestKey", param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            int errorCode = responseJson.optInt("yad907", -1);
                            // Only yad907 equal to 1 counts as success; a missing field reads as
                            // -1, and the failure is reported with the server's yad908 text.
                            if (errorCode == 1) {
                                String keyFileBase64 = responseJson.optString("yad909");
                                // yad909 is Base64 key-file content. It is decoded and read into
                                // key text, which is stored statically before the original request
                                // is rebuilt from input and sent.
                                byte[] keyFileBytes = Base64.decode(keyFileBase64);
                                ByteArrayInputStream is = new ByteArrayInputStream(
                                        keyFileBytes);
                                String key = RSATool.readFileKey(is);
                                Constance.PERCON_CERT = key;
                                JSONObject inputJson = new JSONObject(input);
                                performRequest(context, inputJson, listener);
                            } else {
                                if (listener != null) {
                                    listener.onError(UIHelper.crateErrorInfo(-1, "证书申请出错：" + responseJson.optString("yad908")));
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in this chain, including one from decoding or reading
                            // the key, is reported as a certificate-application error carrying the
                            // exception message.
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onError(UIHelper.crateErrorInfo(-1, "证书申请出错：" + e.getMessage()));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(UIHelper.decodeErrorInfo(error));
                }
            }
        });

        HttpService.getInstance(context).doPostRequest(request);
    }
}
