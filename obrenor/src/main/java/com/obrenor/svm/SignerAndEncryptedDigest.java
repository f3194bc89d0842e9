/*
 * Result holder for SVM.verifyAndParsePkcs7. The package-private constructor limits creation to
 * this package, and getOriData returns the stored array itself, not a copy.
 */
package com.obrenor.svm;

import java.security.cert.X509Certificate;

/**
 * 验证通过的签名：签名者证书和被签名的原文
 */
public class SignerAndEncryptedDigest {

    private final X509Certificate signer;

    private final byte[] oriData;

    SignerAndEncryptedDigest(X509Certificate signer, byte[] oriData) {
        this.signer = signer;
        this.oriData = oriData;
    }

    public X509Certificate getSigner() {
        return signer;
    }

    public byte[] getOriData() {
        return oriData;
    }
}
