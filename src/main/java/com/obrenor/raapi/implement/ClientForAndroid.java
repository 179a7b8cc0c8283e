/*
 * Bridges a Java certificate, key and PIN API to a native library. Most public methods forward
 * their arguments, sometimes with fixed extra values, to a private native counterpart. Every
 * public method is synchronized on the instance, so calls through one object reach the native
 * layer one at a time. One shared object is kept in a static field: getInstance creates it from
 * the first Context, and destory clears it. Two envelope formats are partly built in Java: CMS
 * enveloped data through Bouncy Castle, and an '&'-joined pair of a natively wrapped random key
 * and Des3Util ciphertext.
 */
package com.obrenor.raapi.implement;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.kobjects.base64.Base64;

public class ClientForAndroid extends ClientForiKey{

	static {
	    	try {
					// Runs once, when the class is initialized, so the library is loaded before
					// any native C* method below can be called.
					System.loadLibrary("O_All");
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
	}
	
	/**
	 * Read only by setLicense, to get the app name through Helper.getAppName.
	 */
	private Context activity = null;
	/**
	 * Null until the first getInstance call, and null again after destory.
	 */
	private static ClientForAndroid instance = null;

	
	private ClientForAndroid(Context act){
		activity = act;
	}

	/**
	 * Only the call that finds instance null stores its Context; later calls return the same
	 * object and ignore their argument until destory resets the field.
	 */
	public static ClientForAndroid getInstance(Context act){
		if (instance == null){
			instance = new ClientForAndroid(act);
		}
		return instance;
	}

	@Override
	public synchronized int setLicense(String license) {
		String appName = Helper.getAppName(activity);
		return CsetLicense(appName, license);
	}

	@Override
	public synchronized int setSystemDBDir(String dbdir) {
		return CsetSystemDBDir(dbdir);
	}

	@Override
	public synchronized String getSystemDBDir() {
		return CgetSystemDBDir();
	}
	
	@Override
	public synchronized String getLastErrInfo() {
		return CgetLastErrInfo();
	}

	@Override
	public synchronized String [] filterCert(String certSubject, String certTrust, String certIssuer, int idx, int keyUsage) {
		return CfilterCert(certSubject, certTrust, certIssuer, idx, keyUsage);
	}

	@Override
	public synchronized int certExpireRemind(String certID) {
		return CcertExpireRemind(certID);
	}
	
	
	@Override
	public synchronized String getCertNickName(String certID) {
		return CgetCertNickName(certID);
	}


	@Override
	public synchronized String getCertSubject(String certID) {
		return CgetCertSubject(certID);
	}

	@Override
	public synchronized String getCertSerialNumber(String certID) {
		return CgetCertSerialNumber(certID);
	}

	@Override
	public synchronized CertInfo getCertAttribute(String certID) {
		return CgetCertAttribute(certID);
	}

	@Override
	public synchronized String getCertBuf(String certID) {
		return CgetCertBuf(certID);
	}


	@Override
	public synchronized String signMessage(String input, String certID,
			String pin, int nDigestBits) {
		return CsignMessage(input, certID, pin, nDigestBits);
	}
	

	@Override
	public synchronized String signMessageBYTEWithLength(byte[] input, int length, String certID,
                                                        String pin, int nDigestBits) {
		return CsignMessageBYTEWithLength(input, length, certID, pin, nDigestBits);
	}

	@Override
	public synchronized String signMessageBYTE(byte[] input, String certID,
                                               String pin, int nDigestBits) {
		return CsignMessageBYTE(input, certID, pin, nDigestBits);
	}


	@Override
	public synchronized int verifyMessage(String signCertBuf, String sign,
			String input, String digest, int nDigestBits) {
		return CverifyMessage(signCertBuf, sign, input, digest, nDigestBits);
	}
	

	@Override
	public synchronized String encryptMessage(String sessionkey,
			String recipientCertBuf) {
		// The algorithm name is fixed to "RSA" here and in decryptMessage, while the TW envelope
		// methods pass an empty algorithm string to the same native calls.
		return CencryptMessage(sessionkey, "RSA", recipientCertBuf);
	}

	@Override
	public synchronized String decryptMessage(String enCrSessionKey,
			String decryptCertID) {
		return CdecryptMessage(enCrSessionKey, "RSA", decryptCertID);
	}
	
	
	/**
	 * recipientCertBuf is passed to getCertBuf as a certificate ID, and the Base64 certificate
	 * that comes back is decoded and parsed as X.509; an empty lookup returns null at once.
	 */
	@Override
	public synchronized String encryptMessageWithP7EnvelopedData(String input,
			String recipientCertBuf) {
		String recipientCert = getCertBuf(recipientCertBuf);
		if (TextUtils.isEmpty(recipientCert)) {
			return null;
		}
		String result = null;
		// The content is encrypted in Java with AES-128-CBC through the provider registered as
		// "BC"; if that provider is missing, generate throws and the catch below leaves result
		// null.
		String symmetricalKeyAlg = CMSEnvelopedDataGenerator.AES128_CBC;
		String provider = "BC";
		try {
			// Any failure from here on (encoding, certificate parsing, generation, encoding the
			// output) is printed and turns into a null result, never an exception.
			byte[] data = input.getBytes("UTF-8");
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			Certificate certificate = certFactory.generateCertificate(new ByteArrayInputStream(
					Base64.decode(recipientCert)));
			CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
			edGen.addKeyTransRecipient((X509Certificate) certificate);
			CMSProcessable msg = new CMSProcessableByteArray(data);
	        CMSEnvelopedData ciphertext = edGen.generate(msg, symmetricalKeyAlg, provider);
	     
	        ContentInfo contentInfo = ciphertext.getContentInfo();
	        // The whole ContentInfo is DER-encoded, not just the EnvelopedData, which is the form
	        // the CMSEnvelopedData(byte[]) constructor in the decrypt method parses.
	        byte[] cipherBytes = contentInfo.getEncoded("DER");
	        result = new String(Base64.encode(cipherBytes));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public synchronized String decryptMessageWithP7EnvelopedData(String input,
			String decryptCertID) {
		String result = null;
		
		byte[] envelopedBytes = Base64.decode(input);
		CMSEnvelopedData envData = null;
		try {
			envData = new CMSEnvelopedData(envelopedBytes);
		} catch (Exception e) {
			e.printStackTrace();
			// Not enveloped data: null, as when the content can't be decrypted.
			return result;
		}
		
				
		// EnvelopedData is a SEQUENCE of version, an optional originatorInfo, recipientInfos and
		// encryptedContentInfo. Index 1 is recipientInfos only while originatorInfo is absent, as
		// it is in this class's own output. Errors in this walk are not caught, so they reach the
		// caller.
		DERSequence derSequence = (DERSequence) envData.getContentInfo().getContent().getDERObject().toASN1Object();
		DERSet derSet = (DERSet) derSequence.getObjectAt(1);
		// Only the first recipient is read, and it is parsed as key transport, the kind
		// addKeyTransRecipient creates when encrypting.
		DERSequence recipientSequence = (DERSequence) derSet.getObjectAt(0).getDERObject();
		KeyTransRecipientInfo ktInfo = new KeyTransRecipientInfo(recipientSequence);
		ASN1OctetString octstr = ktInfo.getEncryptedKey();
		byte[] encKeyBytes = octstr.getOctets();
		// The wrapped session key goes to the native layer as Base64 text, and the answer comes
		// back as Base64 too, hence the decode below.
		String b64EncKey = new String(Base64.encode(encKeyBytes));
		
		// the native layer unwraps the session key with the recipient's private key
		String decKey = CdecryptMessageWithP7EnvelopedData(b64EncKey, decryptCertID);
		Log.d("o_all", "java b64encKey is "+b64EncKey);
		byte[] sessionKey = Base64.decode(decKey);
		
		// Encrypted content and IV both come from encryptedContentInfo. For AES-CBC, CMS stores
		// the IV as an OCTET STRING in the algorithm parameters, so it can be read with
		// ASN1OctetString.getInstance.
		byte[] content = EnvelopedData.getInstance(envData.getContentInfo().getContent()).getEncryptedContentInfo().getEncryptedContent().getOctets();
	    byte[] iv = ASN1OctetString.getInstance(EnvelopedData.getInstance(envData.getContentInfo().getContent()).getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters()).getOctets();
		
		try {
			// Decryption of the content happens in Java with the natively unwrapped key; only the
			// key unwrap used the private key in the native layer.
			byte[] decContent = Des3Util.aesDecodeCBC(sessionKey, iv, content);
			// Decoded with the platform default charset, which on Android is UTF-8, the same
			// encoding encryptMessageWithP7EnvelopedData applied.
			result = new String(decContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	@Override
	public synchronized String encryptMessageWithTWEnvelopedData(String input,
			String recipientCertBuf){
		// One random key string does two jobs: Des3Util.getKey turns it into the Key for the
		// content, and the native layer wraps the string itself for the recipient. A null or empty
		// result at any step returns null.
		String randomKey = Des3Util.getStrKey();
		if (TextUtils.isEmpty(randomKey)) {
			return null;
		}
		Key key = Des3Util.getKey(randomKey);
		if (key == null) {
			return null;
		}
		String envelope = CencryptMessage(randomKey, "", recipientCertBuf);
		if (TextUtils.isEmpty(envelope)) {
			return null;
		}
		String cnt = Des3Util.symmetricEncry(key, input);
		if (cnt == null) {
			return null;
		}
		// For envelope "E" and ciphertext "C" the result is "E&C";
		// decryptMessageWithTWEnvelopedData relies on neither part containing '&'.
		return envelope + "&" + cnt;
	}
	
	@Override
	public synchronized String decryptMessageWithTWEnvelopedData(String input,
			String decryptCertID){
		// Exactly two parts are required. An extra '&' gives three parts, and a missing one gives
		// a single part, both returning null. Because split drops trailing empty strings, "E&"
		// also gives length 1.
		String[] splitInfo = input.split("&");
		if (splitInfo == null || splitInfo.length != 2) {
			return null;
		}
		String envelope = splitInfo[0];
		String cnt = splitInfo[1];
		// The empty algorithm string matches the one used when the key was wrapped in
		// encryptMessageWithTWEnvelopedData.
		String randomKey = CdecryptMessage(envelope, "", decryptCertID);
		if (TextUtils.isEmpty(randomKey)) {
			return null;
		}
		Key key = Des3Util.getKey(randomKey);
		if (key == null) {
			return null;
		}
		return Des3Util.symmetricDecry(key, cnt);
	}


	@Override
	public synchronized String genCSR(String subjectInfo,
			String keyalg, String keyUsage, String keyParam, int keyBits,
			String digestAlg) {
		// The native certID slot is given "", and CR-LF pairs are stripped from the result so the
		// request comes back without those line breaks.
		return CgenCSR("", subjectInfo, keyalg, keyUsage, keyParam, keyBits,
				digestAlg).replaceAll("\r\n", "");
	}

	
	@Override
	public synchronized String genCSRWithCertID(String certID,
			String subjectInfo, String keyalg, String keyUsage, String digestAlg) {
		// The certID parameter fills the native certID slot, while the keyID slot is always "".
		return CgenCSRWithCertID("", certID, subjectInfo, keyalg, keyUsage, digestAlg);
	}


	@Override
	public synchronized String enumKey() {
		return CenumKey();
	}

	@Override
	public synchronized int enumKeyPair() {
		return CenumKeyPair();
	}

	@Override
	public synchronized int importCert(String x509Certificate) {
		// Both import methods pass "" as the native certID argument, leaving the native layer to
		// place the certificate.
		return CimportCert("", x509Certificate);
	}
	
	
	@Override
	public synchronized int importCertWithNickname(String x509Certificate, String nickname) {
		return CimportCertWithNickname("", x509Certificate, nickname);
	}
	


	@Override
	public synchronized int verifyUserPIN(String sPin) {
		return CverifyPIN("", sPin, 1);
	}

	@Override
	public synchronized int changeUserPIN(String oldPin, String newPin) {
		return CchangePIN("",oldPin, newPin);
	}

	
	@Override
	public synchronized int setAdminPIN(String oldPin, String newPin) {
		// Admin PINs go through CSetPIN and CInitPIN, which take no certificate ID, unlike the
		// user PIN calls that pass "".
		return CSetPIN(oldPin, newPin, 0);
	}

	@Override
	public synchronized int initUserPIN(String adminPin, String newPin) {
		// The admin PIN fills the native parameter named oldPin, so initUserPIN authorizes with
		// the admin PIN rather than an earlier user PIN.
		return CInitPIN(adminPin, newPin);
	}
	
	@Override
	public synchronized int deleteCertBySerialNumber(String serialNumber) {
		return CdeleteCertBySerialNumber(serialNumber);
	}
	

	@Override
	public synchronized int deleteCertByNickname(String nickName) {
		return CdeleteCertByNickname(nickName);
	}

	@Override
	public synchronized int importDEPrivateKey(int level,
			String userPrivateKeyBuf, int atlen, String userX509CertBuf,
			String nickname) {
		return CimportDEPrivateKey(level, userPrivateKeyBuf, atlen, userX509CertBuf, nickname);
	}
	
	
	@Override
	public synchronized int fileCrypt(String path, int mode) {
		return CfileCrypt(path, mode);
	}
	
	
	@Override
	public synchronized String isRemovableDevice() {
		return CisRemovableDevice("");
	}

	@Override
	public synchronized int connect(String host, String port) {
		return 0;
	}

	@Override
	public synchronized void destory() {
		// Only the static reference is cleared; callers that still hold the old object keep it,
		// and the next getInstance builds a new one from its own Context.
		instance = null;
	}

	@Override
	public synchronized String sm3hash(String srcData) {
		return CSM3Hash(srcData);
	}


	@Override
	public synchronized byte[] sm4_enc_ecb(byte[] data, byte[] sm4key) {
		return Csm4_enc_ecb(data, sm4key);
	}

	@Override
	public synchronized byte[] sm4_dec_ecb(byte[] data, byte[] sm4key) {
		return Csm4_dec_ecb(data, sm4key);
	}

	@Override
	public synchronized byte[] getSM4Key() {
		// The SM4 key comes from Helper, not from the native layer that performs the SM4 ECB
		// operations.
		return Helper.getsm4key();
	}


	@Override
	public synchronized int importPfxCert(String path, String password) {
		return CimportPfxCert(path, password);
	}
	

	/**
	 * These declarations are bound by JNI through the package, class and method names, so renaming
	 * any of them breaks linking, with an UnsatisfiedLinkError at the first call.
	 */
	private native int CsetLicense(String appName, String license);

	private native int CsetSystemDBDir(String dbdir);
	private native String CgetSystemDBDir();
	

	private native String CgetLastErrInfo();
	

	private native String [] CfilterCert(String certSubject, String certTrust,
			String certIssuer, int idx, int keyUsage);
	
	private native int CcertExpireRemind(String certID);
	
	private native String CgetCertNickName(String certID);

	private native String CgetCertSubject(String certID);

	private native String CgetCertSerialNumber(String certID);

	/**
	 * Returns a CertInfo object straight from native code, so getCertAttribute adds no conversion
	 * of its own.
	 */
	private native CertInfo CgetCertAttribute(String certID);
	

	private native String CgetCertBuf(String certID);
	
		
	private native String CsignMessage(String input, String signCertId, String pin,
			int nDigestBits);
	
 	private native String CsignMessageBYTEWithLength(byte[] input, int length, String signCertId, 
                      String pin, int nDigestBits);
 	private native String CsignMessageBYTE(byte[] input, String signCertId,
            String pin, int nDigestBits);

 	private native int CverifyMessage(String signCertBuf, String sign, String input,
			String digest, int nDigestBits);
 	
 
	private native String CencryptMessage(String sessionkey,
			String encryptAlg, String recipientCertBuf);
	
	private native String CdecryptMessage(String enCrSessionKey,
			String encryptAlg, String decryptCertID);
	

	/**
	 * Takes the Base64 wrapped key built in decryptMessageWithP7EnvelopedData and returns the
	 * unwrapped session key as Base64.
	 */
	private native String CdecryptMessageWithP7EnvelopedData(String enCrSessionKey, String decryptCertID);
	
	
	private native String CgenCSR(String certID, String subjectInfo,
			String keyalg, String keyUsage, String keyParam, int keyBits,
			String digestAlg);

	private native String CgenCSRWithCertID(String keyID, String certID, String subjectInfo,
			String keyalg, String keyUsage, String digestAlg);
	

	
	private native String CenumKey();

	private native int CenumKeyPair();

	private native int CimportCert(String certID, String x509Certficiate);
	
	private native int CimportCertWithNickname(String certID, String x509Certficiate, String nickname);

	
	private native int CverifyPIN(String certID, String userPin, int iPinLen);

	private native int CchangePIN(String certID, String newPin, String oldPin);
	
	private native int CInitPIN(String oldPin, String newPin);

	private native int CSetPIN(String oldPin, String newPin, int iPinLen);
	
	private native int CdeleteCertByNickname(String nickname);
	
	private native int CdeleteCertBySerialNumber(String serialNumber);
	
	private native int CimportDEPrivateKey(int level, String userPrivateKeyBuf, int atlen, String userX509CertBuf, String nickname);
	
	private native int CfileCrypt(String path, int mode);
	
	private native String CisRemovableDevice(String param);

	private native String CSM3Hash(String srcData);

	private native byte[] Csm4_enc_ecb(byte[] data, byte[] key);

	private native byte[] Csm4_dec_ecb(byte[] data, byte[] key);
	
	private native int CimportPfxCert(String path, String pwd);

}
