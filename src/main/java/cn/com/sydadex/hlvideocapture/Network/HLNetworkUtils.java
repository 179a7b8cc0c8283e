/*
 * Builds the encrypted liveness-detection request. An HLLivenessDetectParam is filled in, turned
 * into JSON by reading its public field names through their getters, and wrapped with a service
 * code. The JSON is then Base64-encoded and encrypted with a fresh random AES key, and that key is
 * encrypted with the RSA public key from the certificate named after HL_ALIAS. The result travels
 * as an HLParameter. The other private helpers map a JSON reply back onto an object through its
 * setters.
 */
package cn.com.sydadex.hlvideocapture.Network;

import android.content.Context;
import android.util.Base64;

import cn.com.sydadex.hlvideocapture.Model.HLParameter;
import cn.com.sydadex.hlvideocapture.Network.Enc.HLAesUtils;
import cn.com.sydadex.hlvideocapture.Network.Enc.HLRsaUtils;
import cn.com.sydadex.hlvideocapture.Network.Param.HLLivenessDetectParam;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class HLNetworkUtils {
    private static final String HL_NAME_SPACE = "http://webservice.facewebservice.example/";
    private static final String HL_ALGORITHM = "AES/ECB/NoPadding";

    /**
     * Shared, mutable settings. HL_ALIAS is read once in the constructor to pick the certificate
     * file and again on every call as the alias sent, so set it before construction. TimeOut is
     * read on every call.
     */
    public static String HL_ALIAS = "";
    public static int TimeOut = 10;

    private HLRsaUtils mRsaUtils;
    private HLAesUtils mAesUtils;

    public HLNetworkUtils(Context context) {
        mRsaUtils = new HLRsaUtils(context, HL_ALIAS + ".cer");
        mAesUtils = new HLAesUtils();
    }

    /**
     * Null inputs become empty strings, so every field reaches the JSON. A new AES key is drawn
     * per call; it encrypts the message and is then RSA-encrypted itself, so only the holder of
     * the matching private key can recover it.
     */
    public HLParameter createLivenessDetectParameter(String verifyText, String idNum, String captureResult) {
        HLLivenessDetectParam param = new HLLivenessDetectParam();

        param.livenessType = verifyText == null ? "" : verifyText;
        param.livenessString = captureResult == null ? "" : captureResult;
        param.value = idNum == null ? "" : idNum;
        param.timeoutSec = String.valueOf(TimeOut);

        // Produces {"fnId":"33","inputMsg":{"data":{...}}}, where data holds the param's reflected
        // fields as strings.
        String realMsg = getInputMsgJsonString("33", param);

        // 将真实传参 inputMsg 进行 Base64 编码
        realMsg = Base64.encodeToString(realMsg.getBytes(), Base64.NO_WRAP);

        String passwd = mAesUtils.getRandomKey();
        String encryptedInputMsg = mAesUtils.encrypt(realMsg, passwd);

        String encryptedPasswdByPublicKey = mRsaUtils.encryptByPublicKey(passwd);

        HLParameter result = new HLParameter();
        result.publicKeyAlias = HL_ALIAS;
        result.encryptedPasswdByPublicKey = encryptedPasswdByPublicKey;
        result.encryptedInputMsg = encryptedInputMsg;
        result.AESCipherAlgorithm = HL_ALGORITHM;

        return result;
    }

    private String getJsonObjectStringByKey(JSONObject object, String key) {
        // Returns "" for a null object, an empty key, a missing key or a value getString rejects,
        // so callers never get null.
        if (object != null && key != null && key.length() != 0) {
            if (object.has(key)) {
                try {
                    return object.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    // 获取真实传参数据JSON字符串
    private String getInputMsgJsonString(String serviceCode, Object input) {
        // If input is null, data is null as well, and any JSONException while building is only
        // logged.
        JSONObject data = objectToJSONObject(input);
        JSONObject inputMsg = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            inputMsg.put("data", data);
            result.put("fnId", serviceCode);
            result.put("inputMsg", inputMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    // 将对象转换为JSONObject
    private JSONObject objectToJSONObject(Object obj) {
        // String values are stored as they are, and any other non-null value is converted
        // recursively the same way; null values are left out of the object.
        if (obj == null) {
            return null;
        }

        String[] fieldNames = getFieldName(obj);
        JSONObject object = new JSONObject();
        Object fieldValue;
        for (String name : fieldNames) {
            fieldValue = getFieldValueByName(name, obj);
            if (fieldValue != null) {
                try {
                    if (fieldValue instanceof String) {
                        object.put(name, fieldValue);
                    } else {
                        object.put(name, objectToJSONObject(fieldValue));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    // 设置对象的属性值
    private boolean setObjectValue(String inputMsg, Object object) throws JSONException {

        // Expects JSON whose "result" member is itself JSON text; each of the object's public
        // field names found there is copied through the matching setter. Returns false only for
        // empty input or a null target; a missing "result" gives "", and parsing it throws
        // JSONException.
        if (inputMsg == null || inputMsg.length() == 0 || object == null) {
            return false;
        }

        // 解析返回数据
        JSONObject jsonObj = new JSONObject(inputMsg);
        String responseData = getJsonObjectStringByKey(jsonObj, "result");
        JSONObject data = new JSONObject(responseData);

        // 获取数据的KEY值
        String[] keys = getFieldName(object);
        // 通过KEY获取VALUE值
        if (keys != null) {
            for (String key : keys) {
                if (data.has(key)) {
                    setFieldValueByName(object, key, data.get(key));
                }
            }
        }

        return true;
    }

    /**
     * 根据属性名获取属性值
     *
     * @param fieldName   属性名
     * @param o           对象
     */
    private Object getFieldValueByName(String fieldName, Object o) {
        if (o == null || fieldName == null || fieldName.length() == 0) {
            return null;
        }

        try {
            // Builds the getter name, so field "value" becomes getValue; any failure, including a
            // missing getter, is logged and returns null, which drops that field.
            String firstLetter = fieldName.substring(0, 1).toUpperCase();
            String getter = "get" + firstLetter + fieldName.substring(1);
            Method method = o.getClass().getMethod(getter);
            return method.invoke(o);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据对象和属性名通过反射调用其对应的 set 方法
     *
     * @param o 操作的对象
     */
    private void setFieldValueByName(Object o, String fieldName, Object value) {
        try {
            // The setter is looked up by the runtime class of value, so a String value needs
            // setX(String); a null value or a failed lookup is only logged.
            String firstLetter = fieldName.substring(0, 1).toUpperCase();
            String setter = "set" + firstLetter + fieldName.substring(1);
            Method method = o.getClass().getMethod(setter, value.getClass());
            method.invoke(o, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取对象属性名列表
     */
    private String[] getFieldName(Object o) {
        if (o == null) {
            return null;
        }

        // getFields returns public fields only, including inherited ones, in no particular order.
        Field[] fields = o.getClass().getFields();
        String[] fieldsName = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldsName[i] = fields[i].getName();
        }

        return fieldsName;
    }
}
