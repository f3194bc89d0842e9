/*
 * Verifies one PKCS#7 signedData and returns its signer certificate and signed content. Every
 * parse failure becomes CryptoException. A failed or unbuildable signature check becomes
 * SignatureVerifyException, so callers can tell a malformed message from a bad signature. Only the
 * signature is checked here; trust in the certificate is a separate step, such as
 * CVM.verifyCertificate.
 */
package com.obrenor.svm;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * PKCS#7签名验证
 */
public class SVM {

    /**
     * 解析PKCS#7 signedData，并用其中的签名者证书验证签名
     *
     * @param original 原文，null时为Attached方式（原文在签名中）
     * @param pkcs7 DER编码的PKCS#7
     */
    public static SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] original, byte[] pkcs7)
            throws SignatureVerifyException, CryptoException {
        CMSSignedData signedData;
        SignerInformation signer;
        X509Certificate cert;
        try {
            if (original == null) {
                signedData = new CMSSignedData(pkcs7);
            } else {
                signedData = new CMSSignedData(new CMSProcessableByteArray(original), pkcs7);
            }
            // Only the first signer is verified. With no signer, or no embedded certificate
            // matching its SID, next throws NoSuchElementException, which is caught below as a
            // RuntimeException.
            signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates()
                    .getMatches(signer.getSID()).iterator().next();
            cert = new JcaX509CertificateConverter().getCertificate(holder);
        } catch (CMSException e) {
            throw new CryptoException("PKCS#7解析错误", e);
        } catch (CertificateException e) {
            throw new CryptoException("签名者证书解析错误", e);
        } catch (RuntimeException e) {
            throw new CryptoException("PKCS#7解析错误", e);
        }

        boolean valid;
        try {
            // The key comes from the certificate carried inside the message itself.
            valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey()));
        } catch (CMSException e) {
            throw new SignatureVerifyException("签名验证失败", e);
        } catch (OperatorCreationException e) {
            throw new SignatureVerifyException("签名验证失败", e);
        }
        if (!valid) {
            throw new SignatureVerifyException("签名验证失败");
        }
        // For the detached form the returned content is the supplied original; for the attached
        // form it is the embedded one.
        return new SignerAndEncryptedDigest(cert, (byte[]) signedData.getSignedContent().getContent());
    }
}
