/*
 * Builds a Bouncy Castle SignerInfoGenerator for SHA256withRSA that names the signer by the issuer
 * and serial of the given certificate.
 */
package com.obrenor.cms.jcajce;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * SHA256withRSA签名者信息，以证书的颁发者和序列号标识签名者
 */
public class RsaSignerInfoGenerator extends SignerInfoGenerator {

    public RsaSignerInfoGenerator(PrivateKey privateKey, X509Certificate cert) throws OperatorCreationException {
        // The content signer and the digest provider are both bound to the provider named BC,
        // which must already be registered. privateKey must match cert's public key, or the
        // signature will not verify under that certificate.
        super(new SignerIdentifier(new IssuerAndSerialNumber(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber())),
                new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privateKey),
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
    }
}
