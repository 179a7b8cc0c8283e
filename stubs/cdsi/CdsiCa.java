/*
 * Stands in for the CDSI platform's CA endpoints (cdsiService/ca/...), which can't be had: the
 * certificate enrolment (ca/requestKey) and the CMS channel of ca/invoke, ca/upload, ca/download.
 * Its own key and certificate, made for the project, lie beside it: ca-server.key / ca-server.cer.
 * Requests are CMS envelopes to that certificate; replies to a person are sealed to the
 * certificate issued to them and signed MD5withRSA with the server key. Routed by CdsiServer.start.
 */
package cdsi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class CdsiCa {
    public static final String KEY_FILE = "stubs/cdsi/ca-server.key";
    public static final String CERT_FILE = "stubs/cdsi/ca-server.cer";
    private static final long DAY = 86400000L;

    private static PrivateKey key;
    private static X509Certificate cert;
    /** the certificates issued since the server started, newest last */
    private static final List<X509Certificate> issued = new CopyOnWriteArrayList<>();

    /** Serves the ca/ paths (CdsiServer.start calls it). */
    public static void routes() throws IOException {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        try {
            byte[] pem = Files.readAllBytes(Paths.get(KEY_FILE));
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                    .decode(new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", ""))));
            try (InputStream in = Files.newInputStream(Paths.get(CERT_FILE))) {
                cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        issued.clear();
        CdsiServer.route("cdsiService/ca/requestKey", CdsiCa::requestKey);
        CdsiServer.route("cdsiService/ca/invoke", CdsiCa::invoke);
        CdsiServer.route("cdsiService/ca/upload", CdsiCa::upload);
        CdsiServer.route("cdsiService/ca/download", CdsiCa::download);
    }

    /** The server certificate, Base64 DER (the app keeps it as "cdsiyh"). */
    public static String certificate() throws IOException {
        return new String(Files.readAllBytes(Paths.get(CERT_FILE)), StandardCharsets.US_ASCII)
                .replaceAll("-----[^-]*-----|\\s", "");
    }

    /**
     * appKey, source: envelopes to the server certificate; source {caToken, queryPass, loginId, csr}.
     * A known user with the right password gets a certificate for the CSR's key (yad909, Base64 DER).
     */
    public static void requestKey(HttpExchange exchange) throws IOException {
        CdsiServer.Body body = CdsiServer.read(exchange);
        open(body.fields.get("appKey"));
        JsonObject source = JsonParser.parseString(open(body.fields.get("source"))).getAsJsonObject();
        JsonObject login = new JsonObject();
        login.add("yad906", source);
        JsonObject result = JsonParser.parseString(CdsiServer.business(login.toString())).getAsJsonObject()
                .getAsJsonObject("yad909");
        if (result.get("code").getAsInt() == -1) {
            throw new CdsiServer.Refused(result.get("msg").getAsString());
        }
        try {
            CdsiServer.reply(exchange, CdsiServer.ok(new JsonPrimitive(
                    CdsiServer.b64(issue(source.get("csr").getAsString(), 365).getEncoded()))));
        } catch (CdsiServer.Refused e) {
            throw e;
        } catch (Exception e) {
            throw new CdsiServer.Refused("证书请求无效");
        }
    }

    public static void invoke(HttpExchange exchange) throws IOException {
        CdsiServer.Body body = CdsiServer.read(exchange);
        X509Certificate to = signer(body);
        CdsiServer.reply(exchange, seal(CdsiServer.business(open(body.fields.get("bizcontent"))), to));
    }

    /** Stores the files of the multipart post; the sealed yad909 lists each one's field, name and size. */
    public static void upload(HttpExchange exchange) throws IOException {
        CdsiServer.Body body = CdsiServer.read(exchange);
        X509Certificate to = signer(body);
        open(body.fields.get("bizcontent"));
        CdsiServer.reply(exchange, seal(CdsiServer.ok(CdsiServer.saveFiles(body)).toString(), to));
    }

    /** Streams the stored file named by the content's fileName; a missing one is a sealed refusal. */
    public static void download(HttpExchange exchange) throws IOException {
        CdsiServer.Body body = CdsiServer.read(exchange);
        X509Certificate to = signer(body);
        JsonObject content = JsonParser.parseString(open(body.fields.get("bizcontent"))).getAsJsonObject();
        try {
            CdsiServer.sendFile(exchange, content.get("fileName"));
        } catch (CdsiServer.Refused refused) {
            CdsiServer.reply(exchange, seal(CdsiServer.fail(refused.getMessage()).toString(), to));
        }
    }

    /** A certificate for the CSR's key and subject, signed by the server key, valid for days from now. */
    public static X509Certificate issue(String csrBase64, int days) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csrBase64));
        if (!csr.verify("BC")) {
            throw new CdsiServer.Refused("证书请求签名无效");
        }
        long notAfter = System.currentTimeMillis() + days * DAY;
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(64, new SecureRandom()).add(BigInteger.ONE));
        generator.setIssuerDN(cert.getSubjectX500Principal());
        generator.setSubjectDN(new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded()));
        generator.setNotBefore(new Date(Math.min(notAfter, System.currentTimeMillis()) - DAY));
        generator.setNotAfter(new Date(notAfter));
        generator.setPublicKey(csr.getPublicKey("BC"));
        generator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate issuedCert = generator.generate(key, "BC");
        issued.add(issuedCert);
        return issuedCert;
    }

    /** The issued certificate whose key made the bizcontent's sign (SHA1withRSA). */
    private static X509Certificate signer(CdsiServer.Body body) {
        for (int i = issued.size() - 1; i >= 0; i--) {
            if (CdsiServer.verify(body.fields.get("bizcontent"), body.fields.get("sign"),
                    issued.get(i).getPublicKey(), "SHA1withRSA")) {
                return issued.get(i);
            }
        }
        throw new CdsiServer.Refused("签名验证失败");
    }

    /** The content of a CMS envelope (Base64) to the server certificate. */
    private static String open(String envelope) {
        try {
            CMSEnvelopedData data = new CMSEnvelopedData(Base64.getMimeDecoder().decode(envelope));
            RecipientInformation recipient = (RecipientInformation) data.getRecipientInfos().getRecipients()
                    .iterator().next();
            return new String(recipient.getContent(key, "BC"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CdsiServer.Refused("解密失败");
        }
    }

    /** {"encrypt": the JSON sealed to the certificate (CMS, DER, Base64), "sign": MD5withRSA over encrypt}. */
    private static JsonObject seal(String json, X509Certificate to) {
        try {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addKeyTransRecipient(to);
            String encrypt = CdsiServer.b64(generator.generate(new CMSProcessableByteArray(json.getBytes(StandardCharsets.UTF_8)),
                    CMSEnvelopedDataGenerator.AES128_CBC, "BC").getContentInfo().getEncoded("DER"));
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initSign(key);
            signature.update(encrypt.getBytes(StandardCharsets.UTF_8));
            JsonObject reply = new JsonObject();
            reply.addProperty("encrypt", encrypt);
            reply.addProperty("sign", CdsiServer.b64(signature.sign()));
            return reply;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
