package com.elvevio.threeds2.sdk.util.crypto;

import com.nimbusds.jose.crypto.impl.ConcatKDF;

/**
 * NIST SP 800-56A Concat KDF: nimbus-jose-jwt's ConcatKDF, plus the length-prefixed encoding of a
 * UTF-8 string (null gives an empty value) under the name CryptoUtil calls.
 */
class ConcatKdf extends ConcatKDF {

    ConcatKdf(String jcaHashAlg) {
        super(jcaHashAlg);
    }

    /**
     * e.g. "ab" gives 00 00 00 02 61 62: a 4-byte big-endian length, then the UTF-8 bytes.
     */
    static byte[] encodeDataWithLength(String data) {
        return encodeStringData(data);
    }
}
