// Stands in for the CA SDK's native library O_All (libO_All.so can't be had): a Robolectric shadow of
// the ClientForAndroid natives that IkeyManager's calls reach. One store per setSystemDBDir folder,
// kept in a file there: an ordered list of certificates (id "0", "1", ... by position), each with
// its nickname and, when its key pair was made here, its private key. The licence is never accepted.
package com.obrenor.raapi.implement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ClientForAndroid.class)
public class ShadowClientForAndroid {

	private File store;
	private String lastErr = "";

	@Implementation
	protected int CsetLicense(String appName, String license) {
		return fail(-1, "license is not valid for " + appName);
	}

	@Implementation
	protected int CsetSystemDBDir(String dbdir) {
		File dir = new File(dbdir);
		if (!dir.isDirectory()) {
			return fail(-1, "no such folder: " + dbdir);
		}
		store = new File(dir, "castore.properties");
		return 0;
	}

	@Implementation
	protected String CgetSystemDBDir() {
		return store == null ? null : store.getParent();
	}

	@Implementation
	protected String CgetLastErrInfo() {
		return lastErr;
	}

	@Implementation
	protected int CverifyPIN(String certID, String userPin, int iPinLen) {
		Properties p = load();
		if (p == null) return -1;
		if (p.getProperty("userPin") == null) return fail(3, "user PIN not set");
		return p.getProperty("userPin").equals(userPin) ? 0 : fail(1, "wrong user PIN");
	}

	@Implementation
	protected int CSetPIN(String oldPin, String newPin, int iPinLen) {
		Properties p = load();
		if (p == null) return -1;
		if (!p.getProperty("adminPin", "").equals(oldPin)) return fail(1, "wrong admin PIN");
		p.setProperty("adminPin", newPin);
		return save(p);
	}

	@Implementation
	protected int CInitPIN(String oldPin, String newPin) {
		Properties p = load();
		if (p == null) return -1;
		if (!p.getProperty("adminPin", "").equals(oldPin)) return fail(1, "wrong admin PIN");
		p.setProperty("userPin", newPin);
		return save(p);
	}

	@Implementation
	protected String CgenCSR(String certID, String subjectInfo, String keyalg, String keyUsage,
			String keyParam, int keyBits, String digestAlg) {
		Properties p = load();
		if (p == null) return null;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(keyBits);
			KeyPair pair = gen.generateKeyPair();
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA256withRSA",
					new X500Principal("CN=" + subjectInfo), pair.getPublic(), null, pair.getPrivate(), "BC");
			p.setProperty("pending", b64(pair.getPrivate().getEncoded()));
			p.setProperty("pendingPub", b64(pair.getPublic().getEncoded()));
			return save(p) == 0 ? b64(csr.getEncoded()) : null;
		} catch (Exception e) {
			fail(-1, "genCSR: " + e);
			return null;
		}
	}

	@Implementation
	protected int CimportCert(String certID, String x509Certficiate) {
		Properties p = load();
		X509Certificate cert = parse(x509Certficiate);
		if (p == null || cert == null) return -1;
		if (!b64(cert.getPublicKey().getEncoded()).equals(p.getProperty("pendingPub"))) {
			return fail(-1, "certificate does not match the pending key");
		}
		add(p, x509Certficiate, "", p.getProperty("pending"));
		p.remove("pending");
		p.remove("pendingPub");
		return save(p);
	}

	@Implementation
	protected int CimportCertWithNickname(String certID, String x509Certficiate, String nickname) {
		Properties p = load();
		if (p == null || parse(x509Certficiate) == null) return -1;
		add(p, x509Certficiate, nickname, null);
		return save(p);
	}

	@Implementation
	protected String[] CfilterCert(String certSubject, String certTrust, String certIssuer, int idx, int keyUsage) {
		Properties p = load();
		String[] ids = new String[p == null ? 0 : count(p)];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(i);
		}
		return ids;
	}

	@Implementation
	protected String CgetCertBuf(String certID) {
		return entry(certID, "cert");
	}

	@Implementation
	protected String CgetCertNickName(String certID) {
		return entry(certID, "nick");
	}

	@Implementation
	protected String CgetCertSerialNumber(String certID) {
		X509Certificate cert = parse(entry(certID, "cert"));
		return cert == null ? null : cert.getSerialNumber().toString(16);
	}

	@Implementation
	protected int CdeleteCertBySerialNumber(String serialNumber) {
		Properties p = load();
		if (p == null) return -1;
		int n = count(p);
		for (int i = 0; i < n; i++) {
			if (parse(p.getProperty("cert." + i)).getSerialNumber().toString(16).equals(serialNumber)) {
				for (int j = i; j < n - 1; j++) {
					for (String f : new String[] {"cert.", "nick.", "key."}) {
						move(p, f + (j + 1), f + j);
					}
				}
				for (String f : new String[] {"cert.", "nick.", "key."}) {
					p.remove(f + (n - 1));
				}
				p.setProperty("count", String.valueOf(n - 1));
				return save(p);
			}
		}
		return fail(-1, "no certificate with serial number " + serialNumber);
	}

	@Implementation
	protected int CcertExpireRemind(String certID) {
		X509Certificate cert = parse(entry(certID, "cert"));
		if (cert == null) return -1;
		// the wall clock: Robolectric's own clock, which System.currentTimeMillis reads here, starts near 1970
		return (int) Math.floorDiv(cert.getNotAfter().getTime() - Instant.now().toEpochMilli(), 86400000L);
	}

	@Implementation
	protected String CsignMessage(String input, String signCertId, String pin, int nDigestBits) {
		try {
			Signature s = Signature.getInstance(pin + "withRSA");
			s.initSign(key(signCertId));
			s.update(input.getBytes("UTF-8"));
			return b64(s.sign());
		} catch (Exception e) {
			fail(-1, "signMessage: " + e);
			return null;
		}
	}

	@Implementation
	protected int CverifyMessage(String signCertBuf, String sign, String input, String digest, int nDigestBits) {
		try {
			Signature s = Signature.getInstance(digest + "withRSA");
			s.initVerify(parse(entry(input, "cert")));
			s.update(signCertBuf.getBytes("UTF-8"));
			return s.verify(Base64.getDecoder().decode(sign)) ? 0 : fail(-1, "signature does not verify");
		} catch (Exception e) {
			return fail(-1, "verifyMessage: " + e);
		}
	}

	@Implementation
	protected String CdecryptMessageWithP7EnvelopedData(String enCrSessionKey, String decryptCertID) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(decryptCertID));
			return b64(cipher.doFinal(Base64.getDecoder().decode(enCrSessionKey)));
		} catch (Exception e) {
			fail(-1, "decryptMessage: " + e);
			return null;
		}
	}

	private PrivateKey key(String certID) throws Exception {
		String key = entry(certID, "key");
		if (key == null) throw new IllegalStateException("certificate " + certID + " has no private key");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
	}

	private String entry(String certID, String field) {
		Properties p = load();
		String value = p == null ? null : p.getProperty(field + "." + certID);
		if (value == null && (p == null || p.getProperty("cert." + certID) == null)) {
			fail(-1, "no certificate " + certID);
		}
		return value;
	}

	private static void add(Properties p, String cert, String nick, String key) {
		int n = count(p);
		p.setProperty("cert." + n, cert);
		p.setProperty("nick." + n, nick);
		if (key != null) p.setProperty("key." + n, key);
		p.setProperty("count", String.valueOf(n + 1));
	}

	private static void move(Properties p, String from, String to) {
		String v = p.getProperty(from);
		if (v == null) p.remove(to); else p.setProperty(to, v);
	}

	private static int count(Properties p) {
		return Integer.parseInt(p.getProperty("count", "0"));
	}

	private X509Certificate parse(String b64Cert) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64Cert)));
		} catch (Exception e) {
			fail(-1, "not a certificate: " + e);
			return null;
		}
	}

	private Properties load() {
		if (store == null) {
			fail(-1, "setSystemDBDir first");
			return null;
		}
		Properties p = new Properties();
		if (store.exists()) {
			try (FileInputStream in = new FileInputStream(store)) {
				p.load(in);
			} catch (Exception e) {
				fail(-1, "can't read " + store + ": " + e);
				return null;
			}
		}
		return p;
	}

	private int save(Properties p) {
		try (FileOutputStream out = new FileOutputStream(store)) {
			p.store(out, null);
			return 0;
		} catch (Exception e) {
			return fail(-1, "can't write " + store + ": " + e);
		}
	}

	private int fail(int code, String err) {
		lastErr = err;
		return code;
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
