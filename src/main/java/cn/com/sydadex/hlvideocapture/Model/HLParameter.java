/*
 * Carries the encrypted request built by HLNetworkUtils; every field defaults to an empty string
 * until it is filled.
 */
package cn.com.sydadex.hlvideocapture.Model;

public class HLParameter {
    // 公钥证书别名
    public String publicKeyAlias = "";
    // 通过 RSA 方式加密后的 AES 密钥
    public String encryptedPasswdByPublicKey = "";
    // 通过 AES 加密的真实传参信息
    public String encryptedInputMsg = "";
    // 传参加密算法
    public String AESCipherAlgorithm = "";
}
