/*
 * Computes the ECDH shared secret of a public key and a private key through nimbus-jose-jwt.
 */
package com.elvevio.threeds2.sdk.util.crypto;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.impl.ECDH;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;

/**
 * Elliptic-curve Diffie-Hellman shared secret, computed by nimbus-jose-jwt's ECDH.
 */
class EcdhUtil {

    static SecretKey deriveSharedSecret(ECPublicKey publicKey, ECPrivateKey privateKey) throws JOSEException {
        // A null provider leaves the key agreement to the default JCA provider.
        return ECDH.deriveSharedSecret(publicKey, privateKey, null);
    }
}
