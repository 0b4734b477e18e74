/*
 * Runs the SDK's crypto helpers under Robolectric in the order a transaction uses them, and prints
 * each result: loading DS certificates, encrypting device data to an EC public key, encrypting and
 * decrypting a challenge request with one AES key, hashing that JWE and checking a licence.
 * Nothing is asserted. Only the licence check catches what it throws.
 */
package com.elvevio.threeds2.sdk.util.crypto;

import android.app.Activity;
import android.content.Context;

import com.elvevio.threeds2.sdk.pojo.CReq;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's crypto steps as a transaction takes them, each result printed. */
@RunWith(RobolectricTestRunner.class)
public class CryptoExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, and the challenge calls get
        // it together with the session key.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        X509Certificate ds = (X509Certificate) CryptoUtil.loadDsCertificate(ctx, "A000000004");
        System.out.println("DS certificate A000000004: " + ds.getSubjectX500Principal());
        System.out.println("DS certificate A000000003: " + CryptoUtil.loadDsCertificate(ctx, "A000000003"));

        // The public half of a new EC key pair is turned into Base64 of its X.509 encoding, and
        // parsePublicKey gets that text with .EC appended.
        String dsKey = Base64.getEncoder().encodeToString(CryptoUtil.generateEcKeyPair().getPublic().getEncoded());
        PublicKey publicKey = CryptoUtil.parsePublicKey(ctx, dsKey + ".EC");
        String deviceData = CryptoUtil.encryptJwe("{\"DV\":\"1.0\"}", publicKey, "A000000004");
        // Only the header is printed, parsed back from the compact JWE, because the payload is
        // encrypted.
        System.out.println("device data JWE header: " + JWEObject.parse(deviceData).getHeader());

        SecretKeySpec sessionKey = new SecretKeySpec(new byte[32], "AES");
        String cReq = CryptoUtil.encryptChallengeRequest(new CReq("acs-trans-1"), sessionKey, activity);
        System.out.println("CReq JWE: " + cReq);
        // The same key object encrypts and decrypts, so the printed text can be compared with the
        // request that went in.
        System.out.println("decrypted: " + CryptoUtil.decryptChallengeResponse(cReq, sessionKey, activity));
        System.out.println("sha256Base64(CReq JWE): " + CryptoUtil.sha256Base64(cReq));

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        // A fresh 2048-bit RSA key signs this PS256 token, so verifyLicense sees a key made at run
        // time. An exception it throws is printed instead of failing the run.
        JWSObject licence = new JWSObject(new JWSHeader(JWSAlgorithm.PS256), new Payload("{\"issuer\":\"www.elvevio.com\"}"));
        licence.sign(new RSASSASigner(rsa.generateKeyPair().getPrivate()));
        try {
            System.out.println("self-made licence accepted: " + CryptoUtil.verifyLicense(ctx, licence.serialize()));
        } catch (Exception e) {
            System.out.println("self-made licence refused: " + e);
        }
    }
}
