/*
 * Tests the SDK's crypto helpers end to end using freshly generated keys and certificates. It
 * covers JWS verification against a directory server root, JWE encryption to EC and RSA keys, and
 * the symmetric challenge request and response round trip. It also covers certificate lookup in
 * the bundled keystore, SHA-256 hashing and licence checking. The private helpers at the bottom
 * build every input: rsaKeyPair and certificate make RSA-signed X.509 chains, and jws signs the
 * fixed PAYLOAD with such a chain in its x5c header.
 */
package com.elvevio.threeds2.sdk.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.elvevio.threeds2.sdk.R;
import com.elvevio.threeds2.sdk.error.SDKRuntimeException;
import com.elvevio.threeds2.sdk.pojo.CReq;
import com.google.gson.JsonParseException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.EncryptedJWT;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jose4j.lang.IntegrityException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {
    /**
     * Signed into every JWS built by jws, and also the exact JSON that decryptChallengeResponse
     * returns for a request built from CReq("acs-7").
     */
    private static final String PAYLOAD = "{\"acsTransID\":\"acs-7\"}";
    /**
     * Robolectric's application context, used wherever a plain Context is enough.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void verifiesJwsOnlyFromChainIssuedByDsRoot() throws Exception {
        // The root uses RSA because certificate signs with SHA256withRSA, while the ACS leaf keeps
        // an EC key so it can sign ES256.
        KeyPair root = rsaKeyPair();
        KeyPair acs = CryptoUtil.generateEcKeyPair();
        X509Certificate rootCert = certificate("DS root", root.getPublic(), "DS root", root.getPrivate());
        X509Certificate acsCert = certificate("ACS", acs.getPublic(), "DS root", root.getPrivate());
        JWSSigner acsSigner = new ECDSASigner((ECPrivateKey) acs.getPrivate());
        // The x5c chain runs leaf first, then root, and verification succeeds only because the
        // leaf is issued by the root passed in.
        assertEquals(PAYLOAD, CryptoUtil.verifyJwsPayload(jws(JWSAlgorithm.ES256, acsSigner, acsCert, rootCert), rootCert));

        KeyPair other = rsaKeyPair();
        X509Certificate otherRoot = certificate("Other root", other.getPublic(), "Other root", other.getPrivate());
        X509Certificate otherAcsCert = certificate("ACS", acs.getPublic(), "Other root", other.getPrivate());
        // Same ACS key and subject, but a chain ending in a different root, so verifyJwsPayload
        // answers null instead of throwing.
        assertNull(CryptoUtil.verifyJwsPayload(jws(JWSAlgorithm.ES256, acsSigner, otherAcsCert, otherRoot), rootCert));
        // With no root to check against, even a well-formed chain is refused with null.
        assertNull(CryptoUtil.verifyJwsPayload(jws(JWSAlgorithm.ES256, acsSigner, otherAcsCert, otherRoot), null));

        JWSSigner wrongKey = new ECDSASigner((ECPrivateKey) CryptoUtil.generateEcKeyPair().getPrivate());
        // The chain is valid, but the signature comes from a key that does not match the leaf
        // certificate, so it is rejected.
        assertNull(CryptoUtil.verifyJwsPayload(jws(JWSAlgorithm.ES256, wrongKey, acsCert, rootCert), rootCert));
        // Input that cannot be parsed as a JWS throws an SDKRuntimeException rather than returning
        // null like the failed checks above.
        assertThrows(SDKRuntimeException.class, () -> CryptoUtil.verifyJwsPayload("not-a-jws", rootCert));
    }

    @Test
    public void encryptsJweToDsEcAndRsaKeys() throws Exception {
        String claims = "{\"sdkTransID\":\"t-1\"}";
        KeyPair ds = CryptoUtil.generateEcKeyPair();
        // parsePublicKey takes the Base64 of the X.509-encoded key followed by a suffix, ".EC"
        // here and ".RSA" below, that picks the key type.
        PublicKey dsKey = CryptoUtil.parsePublicKey(ctx, base64(ds.getPublic()) + ".EC");
        JWEObject ec = JWEObject.parse(CryptoUtil.encryptJwe(claims, dsKey, "A000000004"));
        // The EC result carries an ephemeral public key in its header, and it is read back as JSON
        // to rebuild that key.
        ECPublicKey ephemeral = CryptoUtil.parseEcPublicKey(ec.getHeader().getEphemeralPublicKey().toJSONString());
        // ECDH between the ephemeral key and the DS private key, under the same identifier, gives
        // the content key, so the EC path uses direct encryption.
        ec.decrypt(new DirectDecrypter(CryptoUtil.deriveSharedKey(ephemeral, (ECPrivateKey) ds.getPrivate(), "A000000004")));
        assertEquals("t-1", ec.getPayload().toJSONObject().get("sdkTransID"));

        KeyPair rsa = rsaKeyPair();
        PublicKey rsaKey = CryptoUtil.parsePublicKey(ctx, base64(rsa.getPublic()) + ".RSA");
        EncryptedJWT jwt = EncryptedJWT.parse(CryptoUtil.encryptJwe(claims, rsaKey, "A000000004"));
        // The expected key id is fixed while the RSA key is new on every run, so the header's kid
        // cannot be derived from this key.
        assertEquals("7c4debe3f4af7f9d1569a2ffea4343c2566826ee", jwt.getHeader().getKeyID());
        jwt.decrypt(new RSADecrypter(rsa.getPrivate()));
        assertEquals("t-1", jwt.getJWTClaimsSet().getStringClaim("sdkTransID"));
    }

    @Test
    public void challengeRequestAndResponseRoundTripWithOneKey() throws Exception {
        // The challenge methods take a started Activity rather than the application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] keyBytes = new byte[32];
        new SecureRandom().nextBytes(keyBytes);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");

        String cReq = CryptoUtil.encryptChallengeRequest(new CReq("acs-7"), key, activity);
        // The request's kid header carries the acsTransID of the CReq.
        assertEquals("acs-7", JWEObject.parse(cReq).getHeader().getKeyID());
        // The same 32-byte key both seals the request and opens it again.
        assertEquals(PAYLOAD, CryptoUtil.decryptChallengeResponse(cReq, key, activity));

        // an A128GCM response is sealed with the last 16 bytes of the key
        JWEObject cRes = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128GCM), new Payload(PAYLOAD));
        cRes.encrypt(new DirectEncrypter(new SecretKeySpec(Arrays.copyOfRange(keyBytes, 16, 32), "AES")));
        assertEquals(PAYLOAD, CryptoUtil.decryptChallengeResponse(cRes.serialize(), key, activity));

        SecretKey otherKey = new SecretKeySpec(new byte[32], "AES");
        // With a different key, decryption fails as a JSON parse error rather than a crypto
        // exception.
        assertThrows(JsonParseException.class, () -> CryptoUtil.decryptChallengeResponse(cReq, otherKey, activity));
    }

    @Test
    public void loadsDsCertificateFromBundledKeystore() throws Exception {
        X509Certificate ds = (X509Certificate) CryptoUtil.loadDsCertificate(ctx, "A000000004");
        // The certificate found for an identifier has that identifier in its subject name, and an
        // identifier missing from the keystore yields null.
        assertTrue(ds.getSubjectX500Principal().getName().contains("A000000004"));
        assertNull(CryptoUtil.loadDsCertificate(ctx, "A000000999"));
    }

    @Test
    public void sha256Base64() {
        // The expected value is the standard Base64 (with padding) of the SHA-256 digest of the
        // UTF-8 string "abc".
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", CryptoUtil.sha256Base64("abc"));
    }

    @Test
    public void refusesLicenceNotSignedWithLicenceRootKey() throws Exception {
        X509Certificate licenceRoot = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(ctx.getResources().openRawResource(R.raw.elvevio_staging_sdk_license));
        // The real licence root certificate sits in x5c, but the signature comes from an unrelated
        // RSA key, so verifyLicense must check the signature itself and not just trust the header
        // chain.
        String licence = jws(JWSAlgorithm.PS256, new RSASSASigner(rsaKeyPair().getPrivate()), licenceRoot);
        assertThrows(IntegrityException.class, () -> CryptoUtil.verifyLicense(ctx, licence));
    }

    /**
     * Always signs PAYLOAD, and copies the chain into x5c in the order given, leaf first by the
     * callers' convention.
     */
    private static String jws(JWSAlgorithm algorithm, JWSSigner signer, X509Certificate... chain) throws Exception {
        Base64[] x5c = new Base64[chain.length];
        for (int i = 0; i < chain.length; i++) {
            // Each certificate goes in as its DER encoding in standard Base64, as x5c requires.
            x5c[i] = Base64.encode(chain[i].getEncoded());
        }
        JWSObject jws = new JWSObject(new JWSHeader.Builder(algorithm).x509CertChain(List.of(x5c)).build(), new Payload(PAYLOAD));
        jws.sign(signer);
        return jws.serialize();
    }

    /**
     * 2048-bit RSA pairs serve both as certificate signers and as JWE recipient keys.
     */
    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * getEncoded on a public key gives its X.509 SubjectPublicKeyInfo, which is the form
     * parsePublicKey reads before its suffix.
     */
    private static String base64(PublicKey key) {
        return java.util.Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * subject and issuer are bare CN values, and the certificate is signed by signer, which must
     * be an RSA key because of SHA256withRSA.
     */
    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // nanoTime gives each certificate in one test a different serial number.
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubjectDN(new X500Principal("CN=" + subject));
        generator.setIssuerDN(new X500Principal("CN=" + issuer));
        // The validity window runs from one minute before now to one hour after, so the
        // certificate is valid while the test runs even with slight clock skew.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(signer);
    }
}
