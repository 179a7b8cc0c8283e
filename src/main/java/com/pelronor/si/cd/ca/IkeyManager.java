/*
 * Wraps a single ClientForAndroid instance to manage a certificate store on the device, with a
 * personal certificate and a server certificate. setCaBaseInfo must succeed first: it applies the
 * app license, points the client at a per-user database directory under the app's files dir, and
 * verifies the user PIN. After that, the other methods pass straight through to the client for CSR
 * generation, signing, envelope encryption and decryption, certificate import and deletion, and
 * expiry checks. Index "1" is used for the personal certificate and "0" for the server one.
 */
package com.pelronor.si.cd.ca;

import android.content.Context;
import android.text.TextUtils;

import com.obrenor.raapi.implement.ClientForAndroid;
import com.pelronor.bcpcs.util.AppInfoUtil;
import com.pelronor.bcpcs.util.MyLog;

import java.io.File;
import java.util.ArrayList;

public class IkeyManager {
    /**
     * Base64 certificate text that imporotPublicKey imports under the nickname "cdsiyh";
     * hasPublicKey later looks for that same nickname.
     */
    private String pubKey = "MIIEeDCCA+GgAwIBAgIUDT0dlJ3i0wv6KfjVDBZ6V4IYAAAwDQYJKoZIhvcNAQEFBQAwggFiMQ0wCwYDVQQGHgQAQwBOMSswKQYDVQQKHiJW213ddwFlcFtXi8FOZouki8F7oXQGTi1fw2cJllBRbFP4MS8wLQYDVQQLHiYAQwBoAGkAbgBhACAAVAByAHUAcwB0ACAATgBlAHQAdwBvAHIAazF3MHUGA1UECx5uAFQAZQByAG0AcwAgAG8AZgAgAHUAcwBlACAAYQB0ACAAaAB0AHQAcABzADoALwAvAHcAdwB3AC4AaQB0AHIAdQBzAC4AYwBvAG0ALgBjAG4ALwBjAHQAbgByAHAAYQAgACgAYwApADIAMAAwADgxXzBdBgNVBAseVgBDAGwAYQBzAHMAIAAyACAARQBuAHQAZQByAHAAcgBpAHMAZQAgAEkAbgBkAGkAdgBpAGQAdQBhAGwAIABTAHUAYgBzAGMAcgBpAGIAZQByACAAQwBBMRkwFwYDVQQDHhAAUwBDAEUARwBCACAAQwBBMB4XDTE2MDcwNDAwMDAwMFoXDTIwMDcwMjIzNTk1OVowgf0xPDA6BgNVBAoMM+Wbm+W3neecgeaVsOWtl+ivgeS5puiupOivgeeuoeeQhuS4reW/g+aciemZkOWFrOWPuDERMA8GA1UECwwIU0NFR0IgQ0ExIzAhBgkqhkiG9w0BCQEWFHNlcnZpY2VAc2ljY2EuY29tLmNuMRswGQYDVQQLDBJJRDM6T3JnYW5pemF0aW9uYWwxDzANBgNVBAsMBk5PLjM6MzEXMBUGA1UECwwOTk8uMTo3NTU5NjM3NDUxEjAQBgNVBAQMCTc1NTk2Mzc0NTEqMCgGA1UEAwwh5oiQ6YO95biC5Lq656S+5pWw5o2u5byA5pS+5bmz5Y+wMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDeQA2Ajwap08kYvEvyLRMjmv+QEcFAVZPHZSrCggCxadJrxOItI1z6POMFpFpoFoIonjgyk9lfsgRUWdx+1UHYkD4NRQAOva9gJTk0uG0IZJhBEEjQCOj8CYmIcEGgEnzvk5khiE2qNSRCL/FnMvlz0DPRfMNhqdvAmoUzyhMCHwIDAQABo4GMMIGJMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgWgMG8GA1UdHwRoMGYwZKBioGCGXmh0dHA6Ly9pY2EtcHVibGljLml0cnVzLmNvbS5jbi9jZ2ktYmluL2l0cnVzY3JsLmRvP0NBPUJCNDM5RTJGOTFBOTY2NzU5OUIxRUQzNDk0NkIwNDgyNEQzNjFFMDMwDQYJKoZIhvcNAQEFBQADgYEACnCs8xevLdF+dq2sW6laN2q/d0wfBfCl/FaZv1M2LPuBp2tfNko5Yh+q6U+OuCE1dto19xkZiFO8Nx3UkiEYyFt03Wu3C4FTJOvs7XojDofv0AtgOf0fD2wv6idOhbRG9sELzEUKwgkwur7cNmlSrPl2Quti3NQDj2FvEmJvVXQ=";
    /**
     * Folder name under the app's files directory that holds every per-user database directory.
     */
    private static final String CADBDIR = "itruscadb"; // 认证中心数据库文件

    private Context             context;
    /**
     * Created on the first getInstance call, so the Context passed then is the one kept for the
     * life of the process.
     */
    private static IkeyManager  instance;

    private ClientForAndroid    clientForiKey;

    /**
     * The directory last configured by setCaBaseInfo; every failure path sets it back to null so
     * the next call for the same dir runs the full setup again.
     */
    private String              nowDir; // 当前

    private IkeyManager(Context context){
        this.context = context;
        clientForiKey = ClientForAndroid.getInstance(context);

    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static IkeyManager getInstance(Context context){

        if(instance == null){
            instance = new IkeyManager(context);

        }
        return instance;

    }

    /**
     * 初始化基础的数据库目录
     */
    public synchronized boolean setCaBaseInfo(String dir) throws IKeyException{

        // A repeat call with the configured dir skips all client setup; a null dir throws
        // NullPointerException here.
        if(dir.equals(nowDir)){
            return true;
        }

        // Set before the setup steps, so each throw below has to clear it again.
        nowDir = dir;

        if(clientForiKey == null){
            nowDir = null;
            throw new IKeyException("ClientForAndroid init failed!");
        }

        String license = AppInfoUtil.getAppCaLicense(context);

        // Any nonzero return from the client is treated as failure, both here and in the steps
        // below.
        if(clientForiKey.setLicense(license) != 0){
            nowDir = null;
            throw new IKeyException("setLicense error" + this.getLastErrorInfo());
        }

        // Creates the per-user directory if absent, e.g. dir "97" becomes filesDir/itruscadb/97.
        String caPath = this.getCaSavePath(context, dir);

        if(clientForiKey.setSystemDBDir(caPath) != 0){
            nowDir = null;
            throw new IKeyException("setSystemDBDir error:" + clientForiKey.getLastErrInfo());
        }

        /* 签章用户登录校验,SetSystemDBDir接口成功后,需要校验签章用户 */
        // 1.校验用户默认PIN，返回3时重置管理员PIN,初始化用户默认PIN，再校验用户默认PIN

        if(clientForiKey.verifyUserPIN("admin") == 3){
            // 1.1重置管理员PIN,初始化用户默认PIN
            if(clientForiKey.setAdminPIN("", "admin") != 0){ // 第一个参数为原管理员PIN,值为空,第二个参数为设置的新管理员PIN
                nowDir = null;
                throw new IKeyException("setAdminPIN error");

            }
            if(clientForiKey.initUserPIN("admin", "admin") != 0){ // 参数为,设置的新用户默认口令
                nowDir = null;
                throw new IKeyException("initUserPIN error");
            }
            // 1.2校验用户默认PIN,
            if(clientForiKey.verifyUserPIN("admin") != 0){
                nowDir = null;
                throw new IKeyException("verifyUserPIN error");
            }
        }
        // Runs on both paths; after the reset branch this is a second verification with the same
        // PIN, and any nonzero code aborts setup.
        if(clientForiKey.verifyUserPIN("admin") != 0){
            nowDir = null;
            throw new IKeyException("verifyUserPIN error");

        }

        return true;
    }

    /**
     * 生成 CSR(证书请求)
     */
    public String genCSR(String subjectDN, String RDNList, String containerName, String PIN) throws IKeyException{
        String result = null;
        // Taken only to log how long key generation takes; the log line is reached only on
        // success.
        long oldTime = System.currentTimeMillis();

        result = clientForiKey.genCSR(subjectDN, RDNList,
                                      containerName, PIN, 2048, "RSA");

        // A null or empty CSR counts as failure, and the client's last error text goes into the
        // exception.
        if(TextUtils.isEmpty(result)){
            throw new IKeyException("genCSR error" + clientForiKey.getLastErrInfo());
        }
        MyLog.d("---------cust time----- :" + String.valueOf(System.currentTimeMillis() - oldTime));
        return result;
    }

    /**
     * 个人证书签名
     */
    public String signData(String data){
        // Returns the client's result unchecked; failures surface only through getLastErrorInfo.
        return clientForiKey.signMessage(data, "1", "SHA1", 2);
    }

    /**
     * 个人证书验签
     */
    public int validateSignData(String content, String data){
        // Returns the raw client code rather than a boolean, so the caller must interpret it.
        return clientForiKey.verifyMessage(content, data, "0", "MD5",
                                           2);
    }

    /**
     * 公钥加密接口
     */
    public String encrytData(String data){
        // Encrypts with certificate "0", while decryptData uses "1"; decryptDataByServerPubKey
        // below passes "0" instead.
        return clientForiKey.encryptMessageWithP7EnvelopedData(data, "0");
    }

    /**
     * 私钥解密接口
     */
    public String decryptData(String data){

        return clientForiKey.decryptMessageWithP7EnvelopedData(data, "1");
    }

    /**
     * 解密数据
     */
    public String decryptDataByServerPubKey(String data){
        return clientForiKey.decryptMessageWithP7EnvelopedData(data, "0");
    }

    /**
     * 导入cer证书
     */
    public boolean importPersonCert(String cert) throws IKeyException{
        int code = clientForiKey.importCert(cert); // 0:成功
        if(code != 0){
            throw new IKeyException("importCert certSignBuf error" + clientForiKey.getLastErrInfo());
        }

        // The filtered list is discarded; the call's result plays no part in the return value.
        filterCert();
        return true;
    }

    /**
     * 是否存在个人证书
     */
    public boolean hasPersonCert(){
        // Needs more than one certificate in the filtered list, so a store holding only one
        // certificate reports false.
        return filterCert().length > 1;
    }

    /**
     * 个人证书是否过期
     */
    public boolean isPersonCertExpire(){
        int daysLeft = clientForiKey.certExpireRemind("1");
        // Zero or negative days count as expired, e.g. a return of 0 gives true.
        if(daysLeft > 0){
            return false;
        }
        return true;
    }

    /**
     * 删除个人证书
     */
    public boolean deletePersonCer(){
        // Looks up the serial number of certificate "1" and deletes by it; true only when the
        // delete returns 0.
        return clientForiKey.deleteCertBySerialNumber(clientForiKey.getCertSerialNumber("1")) == 0;
    }

    /***************************************************************************************************
     * CADB 数据库部分
     **************************************************************************************************/
    /**
     * 获取数据库存时基础路径
     */
    private String getCaBaseDbPath(Context context){
        // The result of mkdir is ignored, and the path string is returned either way.
        String path = context.getFilesDir().getAbsolutePath() + "/" + CADBDIR;
        File file = new File(path);
        if(!file.exists()){
            file.mkdir();
        }
        return file.toString();
    }

    /**
     * 获取某一初始化的数据库文件路径
     */
    private String getCaSavePath(Context context, String dir){
        // Also creates the base folder through getCaBaseDbPath before building the user subfolder.
        String path = getCaBaseDbPath(context) + "/" + dir;
        File file = new File(path);
        if(!file.exists()){
            file.mkdir();
        }
        return file.toString();
    }

    /**
     * 获取所有已初始化数据库文件目录名字
     */
    public ArrayList<String> getCaPaths(Context context){
        String path = getCaBaseDbPath(context);

        ArrayList<String> caPaths = new ArrayList<String>();
        File file = new File(path);
        if(!file.exists()){
            return caPaths;
        }
        File[] files = file.listFiles();
        // Collects only subdirectory names, i.e. the dir values that setCaBaseInfo has created.
        for(int i = 0; i < files.length; i++){
            if(files[i].isDirectory()){
                caPaths.add(files[i].getName());
            }
        }
        return caPaths;

    }

    public String getCaSaveDir(String userId){
        // Maps a user id to a folder name through its hash, e.g. "a" gives "97". Different ids
        // with equal hashes share one folder.
        return String.valueOf(userId.hashCode());
    }

    /**
     * 获取最后的错误信息
     */
    public String getLastErrorInfo(){
        return clientForiKey.getLastErrInfo();
    }

    /*********************************************************************************************************************
     * 
     * 服务器公钥相关操作
     * 
     *******************************************************************************************************************/

    // 导入服务器公钥
    public boolean imporotPublicKey(){

        // Returns true only for client code 0, and filterCert runs after the import whatever the
        // result.
        int result = clientForiKey.importCertWithNickname(pubKey, "cdsiyh");
        filterCert();
        return result == 0;
    }

    // 是否有服务器公钥
    public boolean hasPublicKey(){

        // Checks that the list is non-empty before asking for the nickname of certificate "0".
        return filterCert().length > 0 ? clientForiKey.getCertNickName("0").equals("cdsiyh") : false;
    }

    // 筛选证书
    public String[] filterCert(){
        return clientForiKey.filterCert("", "", "", 1, 0);
    }

    /**
     * 服务器证书是否过期
     */
    public boolean isPublickExpire(){
        // Same rule as isPersonCertExpire, applied to certificate "0".
        int daysLeft = clientForiKey.certExpireRemind("0");

        if(daysLeft > 0){
            return false;
        }
        return true;
    }

}
