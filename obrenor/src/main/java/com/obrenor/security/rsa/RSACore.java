/*
 * Applies the raw RSA public-key operation and returns a block as long as the modulus.
 */
package com.obrenor.security.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;

/**
 * RSA公钥原始运算
 */
public class RSACore {

    public static int getByteLength(BigInteger modulus) {
        // Rounds bits up to whole bytes: 2047 and 2048 bits give 256, and 2049 gives 257.
        return (modulus.bitLength() + 7) >> 3;
    }

    /**
     * 结果长度与模长相同
     */
    public static byte[] rsa(byte[] msg, RSAPublicKey key) throws BadPaddingException {
        BigInteger n = key.getModulus();
        BigInteger m = new BigInteger(1, msg);
        if (m.compareTo(n) >= 0) {
            throw new BadPaddingException("Message is larger than modulus");
        }
        // toByteArray may add a leading zero sign byte or drop leading zeros, and the copy below
        // right-aligns the result. For example, 257 bytes keep the last 256, and 255 bytes land at
        // offset 1 after a zero.
        byte[] c = m.modPow(key.getPublicExponent(), n).toByteArray();
        int len = getByteLength(n);
        byte[] result = new byte[len];
        int copy = Math.min(c.length, len);
        System.arraycopy(c, c.length - copy, result, len - copy, copy);
        return result;
    }
}
