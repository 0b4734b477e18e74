/*
 * Verifies JWS tokens against a root certificate and encrypts or decrypts JWE messages for
 * challenge and directory-server traffic. verifyJwsPayload and verifyLicense both call
 * validateCertChain on the token's x5c chain before they accept its signature. encryptJwe sends EC
 * keys to encryptJweEc, which uses generateEcKeyPair and deriveSharedKey, and sends all other keys
 * to encryptJweRsa. The two challenge methods use a shared SecretKey supplied by the caller.
 * Static state is a SHA-256 digest set up once at class load and the last key returned by
 * parsePublicKey.
 */
package com.elvevio.threeds2.sdk.util.crypto;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.elvevio.threeds2.sdk.R;
import com.elvevio.threeds2.sdk.error.SDKRuntimeException;
import com.elvevio.threeds2.sdk.pojo.CReq;
import com.elvevio.threeds2.sdk.util.ActivityEventLogger;
import com.elvevio.threeds2.sdk.util.Base64Codec;
import com.elvevio.threeds2.sdk.util.JsonHelper;
import com.elvevio.threeds2.sdk.util.location.HexEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.AesKey;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoUtil {
    /**
     * Set once in the static block. It stays null if the "sha256" lookup fails, and then
     * sha256Base64 returns null for every input.
     */
    private static MessageDigest sha256Digest;
    /**
     * Overwritten by each call to parsePublicKey, so it holds only the most recently parsed
     * directory-server key.
     */
    private static PublicKey cachedPublicKey;

    static {
        try {
            // A lookup failure is logged and not rethrown, so class loading still succeeds.
            sha256Digest = MessageDigest.getInstance("sha256");
        } catch (Exception e) {
            Log.e("elvevio.3dssdk.CryptoUtil", "Error: " + e, e);
        }

        final char[] hexArray = "0123456789ABCDEF".toCharArray();
    }

    /**
     * Returns the payload only when the x5c chain ends at dsCertificate and the signature verifies
     * with the leaf certificate's key. It returns null when dsCertificate is null, when the chain
     * is not anchored there, or when the signature is invalid. Parse, chain and key failures are
     * thrown as SDKRuntimeException with code "2".
     */
    public static String verifyJwsPayload(final String jws, X509Certificate dsCertificate) {
        try {
            Log.v("elvevio.3dssdk.CryptoUtil","jwsValidateSignatureAndReturnBodyUsingNimbus");
            if (dsCertificate != null) {
                Log.v("elvevio.3dssdk.CryptoUtil","dsRoot: " + dsCertificate.getSubjectDN());
            } else {
                Log.w("elvevio.3dssdk.CryptoUtil","dsRoot was null!");
            }

            JWSObject jwsObject;
            try {
                // The Nimbus parse is used only to read the header: the x5c chain and the
                // algorithm name.
                jwsObject = JWSObject.parse(jws);
            } catch (ParseException pe) {
                Log.e("elvevio.3dssdk.CryptoUtil","ParseException Error: " + pe, pe);
                throw new SDKRuntimeException("JWS parsing failed"+pe,"2", pe);
            }

            // With no x5c header the list is null, and validateCertChain fails on it; that failure
            // surfaces through the catch below.
            List<Base64> certChain = jwsObject.getHeader().getX509CertChain();
            if (dsCertificate != null) {
                boolean certChainValid;
                try {
                    certChainValid = validateCertChain(dsCertificate, certChain);
                } catch (Exception e) {
                    Log.e("elvevio.3dssdk.CryptoUtil","validateCertChain Error: " + e, e);
                    throw new SDKRuntimeException("JWS certificate chain validation failed", "2", e);
                }
                if (!certChainValid) {
                    Log.e("elvevio.3dssdk.CryptoUtil","validateCertChain: chain not issued by dsRoot");
                    return null;
                }
            } else {
                Log.e("elvevio.3dssdk.CryptoUtil", "No DS root to validate the chain against");
                return null;
            }

            // Read the first certificate
            X509Certificate  acsCert = X509CertUtils.parse(certChain.get(0).decode());
            Log.v("elvevio.3dssdk.CryptoUtil","acsCert: " + (acsCert == null ? null : acsCert.getSubjectDN()));


            JsonWebSignature jws2 = new JsonWebSignature();
            // The algorithm comes from the token itself. The whitelist on the next line limits it
            // to PS256 or ES256, so any other value makes verification throw rather than pass.
            jws2.setAlgorithmHeaderValue(jwsObject.getHeader().getAlgorithm().getName());
            jws2.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "PS256", "ES256"));
            // jose4j parses the same compact string separately; verification does not use the
            // Nimbus object.
            jws2.setCompactSerialization(jws);
            jws2.setKey(acsCert.getPublicKey());

            boolean signatureValid = jws2.verifySignature();
            Log.v("elvevio.3dssdk.CryptoUtil","signatureValid: " + signatureValid);

            if (signatureValid) {
                String payload = jws2.getPayload();
                Log.v("elvevio.3dssdk.CryptoUtil","payload:" + payload);
                return payload;
            }
            return null;
        } catch (Exception e) {
            throw new SDKRuntimeException("jwsValidateSignature failed", "2", e);
        }

    }

    /**
     * Hashes the UTF-8 bytes of data and Base64-encodes the digest. Any failure, such as null data
     * or a missing digest, is logged and returns null. The challenge methods use it to log a
     * fingerprint of each JWE.
     */
    public static String sha256Base64(String data) {
        try {
            byte[] bytes = sha256Digest.digest(data.getBytes("utf-8"));
            return new String(Base64Codec.encode(bytes));
        } catch (Exception e) {
            Log.e("elvevio.3dssdk.CryptoUtil", "Error: " + e, e);
        }
        return null;
    }


    /**
     * keyIdEnv must have the form "<base64 key>.<algorithm>", for example "MIIB...AQAB.RSA". Parts
     * after the second one are ignored, and with no dot at all the index on splitValues[1] throws.
     * The key bytes must be an X.509 SubjectPublicKeyInfo. "RSA", compared case-insensitively,
     * selects an RSA factory; every other suffix is read as an EC key.
     */
    public static PublicKey parsePublicKey(Context ctx, String keyIdEnv)
            throws KeyStoreException,
            CertificateException,
            NoSuchAlgorithmException,
            IOException,
            InvalidKeySpecException {
        PublicKey publicKey = null;

        String[] splitValues = keyIdEnv.split("\\.");
        String directoryServerKey = splitValues[0];
        String keyAlgorithm = splitValues[1];

        if (keyAlgorithm.equalsIgnoreCase("RSA")) {

            char[] publickeychar = directoryServerKey.toCharArray();
            byte[] decodeByte = Base64Codec.decode(publickeychar);
            X509EncodedKeySpec ks = new X509EncodedKeySpec(decodeByte);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(ks);

        } else {
            char[] publickeychar = directoryServerKey.toCharArray();
            byte[] decodeByte = Base64Codec.decode(publickeychar);
            X509EncodedKeySpec ks = new X509EncodedKeySpec(decodeByte);
            KeyFactory factory = KeyFactory.getInstance("EC");
            publicKey = factory.generatePublic(ks);

        }
        cachedPublicKey = publicKey;
        return publicKey;
    }


    /**
     * Looks up the alias "ds_" followed by the lower-cased id, so id "ABC" reads "ds_abc" from the
     * bundled BKS keystore. Returns null when the alias is absent. The resource stream is closed
     * in the finally block even when loading throws.
     */
    public static Certificate loadDsCertificate(Context ctx, String id) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        Certificate certificate = null;
        Log.i("elvevio.3dssdk.CryptoUtil","id: " + id);
        InputStream keyInput = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyInput = ctx.getResources().openRawResource(R.raw.ds_public_key_bks);
            keyStore.load(keyInput, "password".toCharArray());
            // Only logs each alias; the lookup below does not depend on this loop.
            for (Enumeration e = keyStore.aliases() ; e.hasMoreElements() ;) {
                Log.v("elvevio.3dssdk.CryptoUtil","alias: " + e.nextElement());
            }
            certificate = keyStore.getCertificate("ds_"+id.toLowerCase());

            if (certificate == null) {
                return null;
            }

        } finally {
            if (keyInput != null) {
                keyInput.close();
            }
        }
        return certificate;
    }



    /**
     * Produces a direct-key JWE whose content key comes from ECDH between a fresh P-256 key pair
     * and the recipient's EC key. The ephemeral public key goes in the epk header so the recipient
     * can derive the same key. Any failure, including a non-EC publicKey cast, is rethrown as
     * RuntimeException.
     */
    public static String encryptJweEc(String data, PublicKey publicKey, String cardSchemeName)
            throws Exception {
        try {
            // Only checks that data is a JSON claims set; the result is discarded and the raw
            // string becomes the payload.
            JWTClaimsSet.parse(data);


            KeyPair keyPair = generateEcKeyPair();
            // cardSchemeName becomes the PartyVInfo of the KDF, so the recipient must use the same
            // value to derive the key. The 256-bit output matches the key length A128CBC-HS256
            // needs.
            SecretKey dataEncryptionKey = deriveSharedKey(
                    (ECPublicKey) publicKey,
                    (ECPrivateKey) keyPair.getPrivate(),
                    cardSchemeName);

            // Building the JWK and then parsing its JSON again yields an ECKey that holds only
            // public members for the header.
            JWK jwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) keyPair.getPublic()).build();

            JWEHeader.Builder headerBuilder = new JWEHeader.Builder(
                    JWEAlgorithm.DIR,
                    EncryptionMethod.A128CBC_HS256
            ).ephemeralPublicKey(ECKey.parse(jwk.toJSONString()));

            JWEObject jwe = new JWEObject(headerBuilder.build(), new Payload(data));
            DirectEncrypter encrypter = new DirectEncrypter(dataEncryptionKey);
            jwe.encrypt(encrypter);
            return jwe.serialize();

        } catch (Exception e) {
            Log.e("elvevio.3dssdk.CryptoUtil", "JWE Error: " + e, e);
            throw new RuntimeException("JWE encryption failed.", e);
        }
    }

    /**
     * Wraps a random content key with RSA-OAEP-256 and encrypts the parsed claims with A128GCM.
     * publicKey must be an RSAPublicKey, and a null cardSchemeName throws at the comparison.
     */
    public static String encryptJweRsa(String data, PublicKey publicKey, String cardSchemeName) throws Exception {

        try {
            JWTClaimsSet claimsset = JWTClaimsSet.parse(data);

            JWEHeader.Builder headerBuilder = new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM);

            // The kid header is added only for this exact scheme value, compared
            // case-insensitively; other schemes get no key ID.
            if (cardSchemeName.equalsIgnoreCase("A000000004")) {
                headerBuilder.keyID("7c4debe3f4af7f9d1569a2ffea4343c2566826ee");
            }

            EncryptedJWT encJwt = new EncryptedJWT(headerBuilder.build(), claimsset);
            encJwt.encrypt(new RSAEncrypter((RSAPublicKey) publicKey));

            return encJwt.serialize();
        } catch (Exception e) {
            // The inner throw is caught at once by the inner catch. The error is therefore logged
            // twice and surfaces as a RuntimeException whose cause is another RuntimeException
            // around the original error.
            try {
                Log.e("elvevio.3dssdk.CryptoUtil", "JWE Error: " + e, e);
                throw new RuntimeException("JWE encryption failed.", e);
            } catch (Exception wrapped) {
                Log.e("elvevio.3dssdk.CryptoUtil", "JWE Error: " + wrapped, wrapped);
                throw new RuntimeException("JWE encryption failed.", wrapped);
            }
        }
    }


    /**
     * Accepts the license only if its x5c chain ends at the bundled certificate, the signature
     * verifies with that certificate's key, and the payload's "issuer" equals the expected
     * literal. Those cases return false. Parse errors, a missing x5c chain or a missing "issuer"
     * field throw instead.
     */
    public static boolean verifyLicense(Context ctx, String licenseJwt)
            throws NoSuchAlgorithmException,
            InvalidKeySpecException,
            JOSEException,
            ParseException,
            JoseException,
            CertificateException,
            InvalidKeyException,
            NoSuchProviderException,
            SignatureException,
            JSONException{

        InputStream elvevioSdkLicenseRootInStream = ctx.getResources().openRawResource(R.raw.elvevio_staging_sdk_license);
        X509Certificate elvevioSdkLicenseCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(elvevioSdkLicenseRootInStream);

        PublicKey publicKey = elvevioSdkLicenseCert.getPublicKey();

        JWSObject jwsObject = JWSObject.parse(licenseJwt);
        JsonWebSignature jws2 = new JsonWebSignature();
        jws2.setAlgorithmHeaderValue("PS256");
        jws2.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "PS256", "ES256"));
        jws2.setCompactSerialization(licenseJwt);
        jws2.setKey(publicKey);

        boolean signatureValid = jws2.verifySignature();
        Log.v("elvevio.3dssdk.CryptoUtil","signatureValid: " + signatureValid);

        // The payload is read before either check; it is used only after both have passed.
        String payload = jws2.getPayload();

        // The chain anchors the token to the bundled certificate. The signature, however, was
        // checked with the bundled certificate's key, not with the chain's leaf.
        boolean certChainValid = validateCertChain(elvevioSdkLicenseCert, jwsObject.getHeader().getX509CertChain());
        if(!certChainValid){
            return false;
        }
        if(!signatureValid){
            return false;
        }

        SimpleDateFormat expiryDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        expiryDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        expiryDateFormat.parse(expiryDateFormat.format(Calendar.getInstance().getTime()));

        JSONObject jsonPayload = new JSONObject(payload);


        SimpleDateFormat expiryDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        expiryDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        // getString throws JSONException when "issuer" is absent, so a payload without it does not
        // return false.
        if(!jsonPayload.getString("issuer").equals("www.elvevio.com")){
            return false;
        }

        return true;
    }


    /**
     * Only the exact algorithm name "EC" takes the EC path. Every other key goes to the RSA path,
     * where a non-RSA key fails at its cast.
     */
    public static String encryptJwe(String data, PublicKey publicKey, String cardSchemeName)
            throws Exception {
        Log.v("elvevio.3dssdk.CryptoUtil", "jwe publicKey Algorithm: " + publicKey.getAlgorithm());
        if ("EC".equals(publicKey.getAlgorithm())) {
            return encryptJweEc(data, publicKey, cardSchemeName);
        } else {
            return encryptJweRsa(data, publicKey, cardSchemeName);
        }
    }

    /**
     * Runs Concat KDF with SHA-256 over the ECDH secret Z and returns 256 bits. AlgorithmID and
     * PartyUInfo are zero-length fields. PartyVInfo holds partyId's UTF-8 bytes behind a 4-byte
     * length, so a 10-character ASCII id adds 14 bytes. SuppPubInfo is the integer 256.
     */
    public static SecretKey deriveSharedKey(ECPublicKey publicKey, ECPrivateKey privateKey,String partyId) {
        try {

            int keyBitLength = 256;
            SecretKey Z = EcdhUtil.deriveSharedSecret(publicKey, privateKey);
            SecretKey sharedSecret = new ConcatKdf("SHA-256").deriveKey(
                    Z,
                    keyBitLength,
                    ConcatKdf.encodeDataWithLength((String) null), // algorithm id
                    ConcatKdf.encodeDataWithLength((Base64URL) null), // apu info
                    ConcatKdf.encodeDataWithLength(Base64URL.encode(partyId)), // apv info
                    ConcatKdf.encodeIntData(keyBitLength), // pub info: key data length
                    ConcatKdf.encodeNoData()); // priv info

            return sharedSecret;

        } catch  (Exception e) {
            Log.e("elvevio.3dssdk.CryptoUtil", "failed to decrypt", e);
        }
        // Reached only after the catch, so a derivation failure surfaces as a RuntimeException
        // with no message or cause.
        throw new RuntimeException();
    }


    /**
     * Serializes the CReq with Gson and encrypts it as a direct-key JWE with A128CBC-HS256, using
     * the ACS transaction ID as kid. For this method secretKey must be 256 bits. Failures are
     * rethrown as RuntimeException.
     */
    public static String encryptChallengeRequest(CReq cReq, SecretKey secretKey, Activity activity) throws Exception {
        try {

            final String cReqJson = JsonHelper.makeGson().toJson(cReq);
            ActivityEventLogger.logEvent(activity,"challenge_api_request","acsTransID: "+cReq.getAcsTransID());

            Log.v("elvevio.3dssdk.CryptoUtil", "cReqJson: " + cReqJson);
            Log.v("elvevio.3dssdk.CryptoUtil", "jwe CReq secretKey: " + (secretKey == null ? null : secretKey.getAlgorithm()));

            Log.v("elvevio.3dssdk.CryptoUtil","isGcm: false");

            JsonWebEncryption jwe2 = new JsonWebEncryption();
            jwe2.setKey(secretKey);
            jwe2.setKeyIdHeaderValue(cReq.getAcsTransID());
            jwe2.setAlgorithmHeaderValue("dir");


            // Supplies the IV below. A128CBC-HS256 needs 16 bytes, one AES block.
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");


            jwe2.setEncryptionMethodHeaderParameter("A128CBC-HS256");
            jwe2.setIv(secureRandom.generateSeed(16));
            jwe2.setPayload(cReqJson);

            String encryptedJwe = jwe2.getCompactSerialization();

            Log.v("elvevio.3dssdk.CryptoUtil", "jwe Encrypted: " + encryptedJwe);
            Log.i("elvevio.3dssdk.CryptoUtil","sha256 of Enc CRrq: "+ CryptoUtil.sha256Base64(encryptedJwe));

            return encryptedJwe;

        } catch (Exception e) {
            Log.e("elvevio.3dssdk.CryptoUtil", "JWE Error: " + e, e);
            throw new RuntimeException("JWE encryption failed.", e);
        }
    }




    /**
     * Reads the enc header with Nimbus to choose the key. Decryption then runs in jose4j with
     * "dir" as the only allowed algorithm and A128CBC-HS256 or A128GCM as the content methods.
     * Every failure becomes JsonParseException, including a null activity, which is used after
     * decryption.
     */
    public static String decryptChallengeResponse(String encryptedJwe, SecretKey secretKey, Activity activity) throws Exception {
        try {
            Log.v("elvevio.3dssdk.CryptoUtil", "jweDecryptUsingJose4jForCRes: " + (secretKey == null ? null : secretKey.getAlgorithm()));
            Log.i("elvevio.3dssdk.CryptoUtil","sha256 of Dec CRrs: "+ CryptoUtil.sha256Base64(encryptedJwe));



            JWEObject jwe = JWEObject.parse(encryptedJwe);

            JsonWebEncryption jwe2 = new JsonWebEncryption();
            EncryptionMethod jweMethod = jwe.getHeader().getEncryptionMethod();
            Log.v("elvevio.3dssdk.CryptoUtil","jweMethod: "+jweMethod);

            if(jweMethod == EncryptionMethod.A128GCM) {
                byte[] cek = secretKey.getEncoded();
                // For GCM only the last 16 bytes of the session key are used. A 32-byte key gives
                // bytes 16 to 31, and a key shorter than 16 bytes makes copyOfRange throw.
                byte[] cek128 = Arrays.copyOfRange(cek, cek.length-16, cek.length);
                jwe2.setKey(new AesKey(cek128));   //gcm: pick last 16 bytes from cek
            } else {
                jwe2.setKey(secretKey);
            }
            jwe2.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "dir"));
            jwe2.setContentEncryptionAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "A128CBC-HS256", "A128GCM"));
            jwe2.setCompactSerialization(encryptedJwe);

            String decryptedJwe = jwe2.getPlaintextString();
            ActivityEventLogger.logEvent(activity,"challenge_api_response",activity.getResources().getString(R.string.kibana_challenge_response_received));
            Log.v("elvevio.3dssdk.CryptoUtil", "jwe plaintext: " + decryptedJwe);

            // Even after a successful decryption, the call fails unless the re-serialized form
            // equals the received string, ignoring case.
            if(!encryptedJwe.equalsIgnoreCase(jwe2.getCompactSerialization())){
                Log.v("elvevio.3dssdk.CryptoUtil", "String Not matched");
                throw new JsonParseException("JWE encryption failed.");
            }


           Log.v("elvevio.3dssdk.CryptoUtil", "String matched");
            return decryptedJwe;

        } catch (Exception e) {
            Log.e("elvevio.3dssdk.CryptoUtil", "JWE Error: " + e, e);
            throw new JsonParseException("JWE encryption failed.", e);
        }
    }

    /**
     * Creates a new BouncyCastle provider instance for each call and passes it directly, and seeds
     * the generator with a new SecureRandom. The P-256 curve matches the ECKey header built in
     * encryptJweEc.
     */
    public static KeyPair generateEcKeyPair()
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {

        BouncyCastleProvider provider = new BouncyCastleProvider();

        ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("P-256");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", provider);
        generator.initialize(ecGenParameterSpec, new SecureRandom());
        return generator.generateKeyPair();
    }

    /**
     * Throws ParseException if the JSON is not a valid EC JWK.
     */
    public static ECPublicKey parseEcPublicKey(String jwk)
            throws ParseException, JOSEException {

        return ECKey.parse(jwk).toECPublicKey();
    }

    /**
     * Example chain [leaf, intermediate, root]: all three must be within their validity dates. The
     * leaf is verified with the intermediate's key and the intermediate with the root's key. The
     * root's signature bytes must then equal rootCa's signature bytes. A mismatch returns false,
     * while bad dates or signatures throw. A one-element chain gets only the signature comparison,
     * and an empty chain throws on index -1.
     */
    public static boolean validateCertChain(X509Certificate rootCa,  List<Base64> certChain)
            throws CertificateException,
            NoSuchProviderException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            SignatureException {
        int certLevelCount = certChain.size();


        Log.v("elvevio.3dssdk.CryptoUtil", "validateCertChain..");
        List<X509Certificate> validCertChain = new ArrayList<X509Certificate>(certLevelCount);




        for (int i = 0; i < certLevelCount; i++) {
            // An undecodable entry parses to null, and the validity check then fails on it.
            X509Certificate certificate = X509CertUtils.parse(certChain.get(i).decode());
            validCertChain.add(certificate);
            // Checks certificate is valid for the current date
            certificate.checkValidity();
        }
        Log.v("elvevio.3dssdk.CryptoUtil", "Cert checkValidity passed");

        for (int i = 0; i < validCertChain.size(); i++) {
            // Verifies each certificate against the public key of the next one in the chain
            if (i < validCertChain.size()-1) {
                // The last certificate has no successor, so it is never verified with a key here.
                validCertChain.get(i).verify(validCertChain.get(i+1).getPublicKey());
            }
        }


        Log.v("elvevio.3dssdk.CryptoUtil", "Cert signed check passed");


        //compare rootCa with the last certificate of the chain by signature
        String myRoot = HexEncoder.encode(validCertChain.get(validCertChain.size() - 1).getSignature());
        // Hex-encoding both signatures lets String.equals compare their bytes.
        String dsRoot = HexEncoder.encode(rootCa.getSignature());
        return dsRoot.equals(myRoot);


    }
}
