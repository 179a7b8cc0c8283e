/*
 * Sends CDSI business requests that are encrypted and signed with a per-user device certificate
 * managed by IkeyManager. callBusiness first points IkeyManager at the CA directory for
 * yad906.currentUser and sends at once if a valid personal certificate exists. With no
 * certificate, a background AsyncTask generates a CSR and the public key is imported if missing.
 * The CSR and the user's credentials then go to cdsiService/ca/requestKey, and the returned
 * certificate is imported before the request is sent. An expired certificate is deleted and the
 * call fails instead; every outcome, CA errors included, reaches the caller through the Callback.
 */
package com.pelronor.bcpcs.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.http.VolleyError;
import com.pelronor.bcpcs.http.tool.FileDownRequest;
import com.pelronor.bcpcs.http.tool.HttpService;
import com.pelronor.bcpcs.http.tool.StringRequest;
import com.pelronor.bcpcs.util.AppInfoUtil;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ca.IKeyException;
import com.pelronor.si.cd.ca.IkeyManager;
import com.pelronor.si.cd.ui.SiLogin;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责与CDSI平台的系调
 */
public class CdSi {

    public static final String CDSILOGIN_ACTION = "com.si.cd.login";
    /** Held by this app alone (signature level): only its own login broadcast reaches the receiver. */
    public static final String CDSILOGIN_PERMISSION = "com.pelronor.cdzzt.permission.CDSI_LOGIN";

    public static final int REQUESTCODE_SI_LOGIN = 101;

    /**
     * Tag-to-request map consulted by cacelRequest; Hashtable synchronises each single access.
     */
    private static Hashtable<String, StringRequest> requestList = new Hashtable<String, StringRequest>();

    private static final int CODE_CA_Expire = 10001;
    private static final String Flag_CA_Expire = "expire";


    /**
     * 调用总体业务时使用的方法。还会判断CA证书是否可用，不可用时通过listener返回错误
     *
     * @param context
     * @param jsonBizContent
     * @param listener
     * */
    public static void callBusiness(Context context, JSONObject jsonBizContent,
                                    final Callback listener) {

        // The listener is called synchronously from here when CA setup fails, and otherwise later
        // from the HTTP or AsyncTask callbacks.
        valiteCert(context, jsonBizContent, listener);
    }


    private static void performRequest(Context context, JSONObject jsonContnet, Callback listener) {
        // files wins over download, as in BCPCSTool, and each route posts to a ca/ endpoint.
        if (jsonContnet.has("files")) {
            upload(context, jsonContnet, listener);
        } else if (jsonContnet.optBoolean("download")) {
            download(context, jsonContnet, listener);
        } else {
            comonRequest(context, jsonContnet, listener);
        }
    }

    /**
     * 发送普通的请求
     */
    private static void comonRequest(Context context, JSONObject jsonParam,
                                     final Callback listener) {

        // createRequestParam also serves a plain call: without a files object it returns just the
        // encrypted bizcontent and sign.
        RequestParam param = createRequestParam(context, jsonParam);

        StringRequest request = new StringRequest(true, context, "cdsiService/ca/invoke", param, new Response.Listener<String>() {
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
        RequestParam param = createRequestParam(context, jsonParam);

        StringRequest request = new StringRequest(true, context, "cdsiService/ca/upload",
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

    public static void download(Context context, JSONObject jsonParam, final Callback listener) {
        // Only bizcontent and sign are sent; when reached through performRequest there is no files
        // entry, since files would have routed the call to upload.
        RequestParam param = getCommonRequestParam(context, jsonParam);
        String path = jsonParam.optString("savePath");
        File saveFile = new File(path);
        FileDownRequest request = new FileDownRequest(context,
                "cdsiService/ca/download", saveFile, param,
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
        request.setCa(true);

        HttpService.getInstance(context).doPostRequest(request);
    }

    /**
     * Encrypts the serialised JSON with the device key and removes CRLF pairs from the result
     * before signing, so the signature covers exactly the bizcontent string that is sent.
     */
    private static RequestParam getCommonRequestParam(Context context, JSONObject jsonParam) {

        RequestParam param = new RequestParam();
        IkeyManager ikeyManager = IkeyManager.getInstance(context);

        String bizData = jsonParam.toString();
        bizData = ikeyManager.encrytData(bizData);
        bizData = bizData.replaceAll("\r\n", "");
        String signData = ikeyManager.signData(bizData);

        // An empty or null signature is added unchanged; the check only keeps replaceAll from
        // running on a null.
        if (!TextUtils.isEmpty(signData)) {
            signData = signData.replaceAll("\r\n", "");
        }

        param.addStringParam("bizcontent", bizData);
        param.addStringParam("sign", signData);
        return param;
    }

    /**
     * Same file-part layout as in BCPCSTool: array values go to setReqFileSameName as a
     * de-duplicated set and other values to addFileParam as text, while the files object also
     * stays inside the encrypted bizcontent.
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
     * 跳转到CDSI应用的登录页面
     *
     * @param context 需要一个上下文对象
     */
    public static void login(Context context) {
        login(context, null);
    }

    /**
     * 跳转到CDSI应用的登录页面
     *
     * @param context 上下文对象
     * @param extras  登录时传入的附加信息
     */
    public static void login(Context context, Bundle extras) {
        Intent i = new Intent(context, SiLogin.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        context.startActivity(i);
    }

    /**
     * 注销登录。
     *
     * @return 是否注销成功
     */
    public static boolean logout(Context context) {
        // Only overwrites the saved token with an empty string, leaving device certificates
        // untouched; the result is whatever saveSiToken reports.
        return SharedPreferenceUtil.saveSiToken("", context);
    }

    /**
     * 取消指定的异步请求
     *
     * @param tag 异步请求的标签
     */
    public static void cacelRequest(String tag) {
        // An unknown tag is ignored; a known one is cancelled and removed from the map, so the tag
        // can be used again.
        if (requestList.containsKey(tag)) {
            requestList.get(tag).cancel();
            removeRequest(tag);
        }

    }

    private static void addRequest(String tag, StringRequest request) {
        requestList.put(tag, request);
    }

    private static void removeRequest(String tag) {
        requestList.remove(tag);
    }

    private static void valiteCert(final Context context,
                                   final JSONObject contentJson, final Callback listener) {
        JSONObject reqSourceObject = contentJson
                .optJSONObject("yad906");
        // currentUser, set by BCPCSTool, selects the per-user CA directory. A missing value, or a
        // missing yad906, passes "" to getCaSaveDir.
        String nUserName = reqSourceObject == null ? "" : reqSourceObject.optString("currentUser", "");
        IkeyManager manager = IkeyManager.getInstance(context);
        String basePath = manager.getCaSaveDir(nUserName);

        try {
            // Failure can arrive either as false, read back through getLastErrorInfo, or as an
            // IKeyException; both paths end in the same code -1 error and nothing is sent.
            boolean initCaBaseInfoSuccess = manager.setCaBaseInfo(basePath);
            if (initCaBaseInfoSuccess) {
                handlePersonCer(manager, context, contentJson, listener);
            } else {
                String errorStr = "CA异常：" + manager.getLastErrorInfo();
                handleErrorLisener(listener, getAppkeyError(errorStr));
            }
        } catch (IKeyException e) {
            String errorStr = "CA异常：" + e.getErrMsg();
            handleErrorLisener(listener, getAppkeyError(errorStr));
        }
    }


    /**
     * Chooses between sending now and obtaining a certificate first. A valid certificate sends the
     * request, and an expired one is deleted with no request sent. With no certificate, GenClass
     * starts only when currentUser and queryPass are both non-empty; otherwise the caller gets
     * CODE_NO_CA asking for a login.
     */
    private static void handlePersonCer(IkeyManager manager, Context context, JSONObject jsonParams, Callback listener) {
        if (manager.hasPersonCert()) {
            if (manager.isPersonCertExpire()) {
                boolean ret = manager.deletePersonCer();
                if (!ret) {
                    // This deletion-failure text goes to the listener as a plain string, without
                    // the crateErrorInfo wrapping used in the other branches.
                    String errorStr = "CA证书异常，删除证书出错:" + manager.getLastErrorInfo();
                    handleErrorLisener(listener, errorStr);
                } else {
                    String errorStr = UIHelper.crateErrorInfo(UIHelper.CODE_NO_CA, "CA异常：" + manager.getLastErrorInfo());
                    handleErrorLisener(listener, errorStr);
                }
            } else {
                performRequest(context, jsonParams, listener);
            }
        } else {
            JSONObject loginInfo = jsonParams.optJSONObject("yad906");
            if (loginInfo != null) {

                String caUsername = loginInfo.optString("currentUser");
                String caPassword = loginInfo.optString("queryPass");
                // Both are needed: currentUser chose the CA directory in valiteCert, and queryPass
                // is sent to the server by applayServerCer.
                if (!TextUtils.isEmpty(caUsername) && !TextUtils.isEmpty(caPassword)) {
                    new GenClass(context, jsonParams, listener).execute();
                } else {
                    handleErrorLisener(listener, UIHelper.crateErrorInfo(UIHelper.CODE_NO_CA, "请登录下载证书后再使用"));
                }
            } else {
                handleErrorLisener(listener, UIHelper.crateErrorInfo(UIHelper.CODE_NO_CA, "请登录下载证书后再使用"));
            }

        }
    }

    /**
     * Runs CSR generation off the main thread. onPostExecute continues on the main thread with the
     * public-key check and the certificate request, and the task holds the context, content and
     * listener for the whole chain.
     */
    private static class GenClass extends AsyncTask<Void, Void, String> {
        private Context context;
        private JSONObject jsonParams;
        private Callback listener;

        public GenClass(Context context, JSONObject jsonParams, Callback listener) {
            this.context = context;
            this.jsonParams = jsonParams;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            // An IKeyException leaves result null, and onPostExecute then reports the failure
            // using getLastErrorInfo.
            try {
                result = IkeyManager.getInstance(context).genCSR("test",
                        "test@test.com", "test", "test");
            } catch (IKeyException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String certServerBase64) {

            IkeyManager manager = IkeyManager.getInstance(context);

            if (TextUtils.isEmpty(certServerBase64)) {
                String errorStr = "CA生成个人证书异常：" + manager.getLastErrorInfo();
                handleErrorLisener(listener, getAppkeyError(errorStr));
            } else {
                // When the public key is missing it is imported before the certificate request; if
                // that import fails, no request is made.
                boolean hasPublicKey = manager.hasPublicKey();
                if (!hasPublicKey) {
                    boolean pubkey = manager.imporotPublicKey();
                    if (pubkey) {
                        applayServerCer(certServerBase64, context, jsonParams, listener);
                    } else {
                        String errorStr = "CA证书异常：" + manager.getLastErrorInfo();
                        handleErrorLisener(listener, getAppkeyError(errorStr));
                    }
                } else {
                    applayServerCer(certServerBase64, context, jsonParams, listener);
                }
            }

        }
    }

    /**
     * Wraps the CSR and yad906's caToken, queryPass and loginId (each "" when absent) in one JSON
     * object and encrypts it. That object is posted with the encrypted apk info to
     * cdsiService/ca/requestKey. yad906 is non-null here because handlePersonCer only starts
     * GenClass when it exists.
     */
    private static void applayServerCer(final String cer,
                                        final Context context, final JSONObject jsonParams,
                                        final Callback listener) {

        String apkInfo = AppInfoUtil.getApkInfo(context);

        JSONObject certJson = new JSONObject();
        try {
            JSONObject loginInfo = jsonParams.optJSONObject("yad906");
            certJson.put("caToken", loginInfo.optString("caToken", ""));
            certJson.put("queryPass", loginInfo.optString("queryPass", ""));
            certJson.put("loginId", loginInfo.optString("loginId", ""));
            certJson.put("csr", cer);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestParam param = new RequestParam();
        param.addStringParam("appKey", IkeyManager.getInstance(context).encrytData(apkInfo));
        param.addStringParam("source", IkeyManager.getInstance(context).encrytData(certJson.toString()));


        StringRequest request = new StringRequest(context,
                "cdsiService/ca/requestKey", param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        IkeyManager manager = IkeyManager.getInstance(context);
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            int errorCode = responseJson.optInt("yad907", -1);
                            // Only yad907 equal to 1 counts as success, and a missing code reads
                            // as -1. A success still fails if yad909 is empty, and the original
                            // request is sent only after importPersonCert returns true.
                            if (errorCode == 1) {
                                String personCert = responseJson.optString("yad909", null);
                                if (TextUtils.isEmpty(personCert)) {
                                    String errorStr = "服务端返回证书信息为空";
                                    handleErrorLisener(listener, getAppkeyError(errorStr));
                                } else {
                                    try {
                                        boolean importPersoncert = manager.importPersonCert(personCert);
                                        if (importPersoncert) {
                                            performRequest(context, jsonParams, listener);
                                        } else {
                                            String errorStr = "CA异常：" + manager.getLastErrorInfo();
                                            handleErrorLisener(listener, getAppkeyError(errorStr));
                                        }
                                    } catch (IKeyException e) {
                                        String errorStr = "CA异常：" + e.getErrMsg();
                                        handleErrorLisener(listener, getAppkeyError(errorStr));
                                    }

                                }

                            } else {

                                // A server-side rejection passes yad908's text on as a code -1
                                // error.
                                handleErrorLisener(listener, getAppkeyError(responseJson.optString("yad908")));
                            }
                        } catch (JSONException e) {
                            // Only an unparsable response reaches here; the server text is
                            // replaced by a fixed message.
                            e.printStackTrace();
                            String errorStr = "CA异常：下载个人证书出错";
                            handleErrorLisener(listener, getAppkeyError(errorStr));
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
     * Wraps a message as a code -1 error through crateErrorInfo, the code this class uses for CA
     * and certificate failures.
     */
    private static String getAppkeyError(String err) {
        return UIHelper.crateErrorInfo(-1, err);
    }

    /**
     * Null-safe delivery used by the CA error paths.
     */
    private static void handleErrorLisener(Callback listener, String err) {
        if (listener != null) {
            listener.onError(err);
        }
    }
}
