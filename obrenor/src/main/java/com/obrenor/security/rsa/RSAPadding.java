/*
 * Checks and strips PKCS#1 v1.5 type-1 padding from a block of fixed size; only block type 1 can
 * be created.
 */
package com.obrenor.security.rsa;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * PKCS#1 v1.5 填充，类型1为签名块 00 01 FF..FF 00 数据
 */
public class RSAPadding {

    public static final int PAD_BLOCKTYPE_1 = 1;

    private final int paddedSize;

    private RSAPadding(int paddedSize) {
        this.paddedSize = paddedSize;
    }

    public static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (type != PAD_BLOCKTYPE_1) {
            throw new InvalidAlgorithmParameterException("Unsupported pad type: " + type);
        }
        // 11 bytes is the 2-byte header, eight FF bytes and the zero separator.
        if (paddedSize < 11) {
            throw new InvalidKeyException("Padded size must be at least 11");
        }
        return new RSAPadding(paddedSize);
    }

    public byte[] unpad(byte[] padded) throws BadPaddingException {
        if (padded.length != paddedSize || padded[0] != 0 || padded[1] != PAD_BLOCKTYPE_1) {
            throw new BadPaddingException("Invalid PKCS#1 block type 1 header");
        }
        int n = 2;
        while (n < padded.length && padded[n] == (byte) 0xFF) {
            n++;
        }
        // n is the index of the first non-FF byte. n >= 10 requires at least eight FF bytes, and n
        // == length means there is no separator. Example: in a 256-byte block with 202 FF bytes, n
        // = 204, and the 51 bytes after the zero are returned.
        if (n < 10 || n == padded.length || padded[n] != 0) {
            throw new BadPaddingException("Invalid PKCS#1 block type 1 padding");
        }
        return Arrays.copyOfRange(padded, n + 1, padded.length);
    }
}
