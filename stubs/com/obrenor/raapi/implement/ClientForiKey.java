// Stands in for the CA SDK's ClientForiKey (its jar can't be had): the abstract client whose every
// method ClientForAndroid implements over the native library.
package com.obrenor.raapi.implement;

public abstract class ClientForiKey {

	public abstract int setLicense(String license);
	public abstract int setSystemDBDir(String dbdir);
	public abstract String getSystemDBDir();
	public abstract String getLastErrInfo();
	public abstract String[] filterCert(String certSubject, String certTrust, String certIssuer, int idx, int keyUsage);
	public abstract int certExpireRemind(String certID);
	public abstract String getCertNickName(String certID);
	public abstract String getCertSubject(String certID);
	public abstract String getCertSerialNumber(String certID);
	public abstract CertInfo getCertAttribute(String certID);
	public abstract String getCertBuf(String certID);
	public abstract String signMessage(String input, String certID, String pin, int nDigestBits);
	public abstract String signMessageBYTEWithLength(byte[] input, int length, String certID, String pin, int nDigestBits);
	public abstract String signMessageBYTE(byte[] input, String certID, String pin, int nDigestBits);
	public abstract int verifyMessage(String signCertBuf, String sign, String input, String digest, int nDigestBits);
	public abstract String encryptMessage(String sessionkey, String recipientCertBuf);
	public abstract String decryptMessage(String enCrSessionKey, String decryptCertID);
	public abstract String encryptMessageWithP7EnvelopedData(String input, String recipientCertBuf);
	public abstract String decryptMessageWithP7EnvelopedData(String input, String decryptCertID);
	public abstract String encryptMessageWithTWEnvelopedData(String input, String recipientCertBuf);
	public abstract String decryptMessageWithTWEnvelopedData(String input, String decryptCertID);
	public abstract String genCSR(String subjectInfo, String keyalg, String keyUsage, String keyParam, int keyBits, String digestAlg);
	public abstract String genCSRWithCertID(String certID, String subjectInfo, String keyalg, String keyUsage, String digestAlg);
	public abstract String enumKey();
	public abstract int enumKeyPair();
	public abstract int importCert(String x509Certificate);
	public abstract int importCertWithNickname(String x509Certificate, String nickname);
	public abstract int verifyUserPIN(String sPin);
	public abstract int changeUserPIN(String oldPin, String newPin);
	public abstract int setAdminPIN(String oldPin, String newPin);
	public abstract int initUserPIN(String adminPin, String newPin);
	public abstract int deleteCertBySerialNumber(String serialNumber);
	public abstract int deleteCertByNickname(String nickName);
	public abstract int importDEPrivateKey(int level, String userPrivateKeyBuf, int atlen, String userX509CertBuf, String nickname);
	public abstract int fileCrypt(String path, int mode);
	public abstract String isRemovableDevice();
	public abstract int connect(String host, String port);
	public abstract void destory();
	public abstract String sm3hash(String srcData);
	public abstract byte[] sm4_enc_ecb(byte[] data, byte[] sm4key);
	public abstract byte[] sm4_dec_ecb(byte[] data, byte[] sm4key);
	public abstract byte[] getSM4Key();
	public abstract int importPfxCert(String path, String password);
}
