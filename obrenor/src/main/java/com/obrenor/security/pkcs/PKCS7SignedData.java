/*
 * Produces a detached PKCS#7 signedData by hand: callers feed data through update into a JCA
 * Signature, then call getEncoded. The signature covers the raw data with no signed attributes.
 * The encoded structure holds every certificate of the chain, one SignerInfo naming chain[0] by
 * issuer and serial, and a data content with no bytes.
 */
package com.obrenor.security.pkcs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * PKCS#7 signedData（不含原文），签名值对update传入的数据计算
 */
public class PKCS7SignedData {

    /**
     * chain[0] must be the signer's X509Certificate; the others are only embedded.
     */
    private final Certificate[] chain;

    private final Signature signature;

    private final AlgorithmIdentifier digestAlgorithm;

    public PKCS7SignedData(PrivateKey privateKey, Certificate[] chain, String hashAlgorithm)
            throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        // hashAlgorithm must form a valid BC signature name; for example, SHA256 gives
        // SHA256withRSA.
        String signAlgorithm = hashAlgorithm + "withRSA";
        this.chain = chain;
        this.signature = Signature.getInstance(signAlgorithm, "BC");
        this.signature.initSign(privateKey);
        // The digest identifier is derived from the signature name. For example, SHA256withRSA
        // maps to the SHA-256 AlgorithmIdentifier, which is used both in SignerInfo and in the
        // digestAlgorithms set.
        this.digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder()
                .find(new DefaultSignatureAlgorithmIdentifierFinder().find(signAlgorithm));
    }

    public void update(byte[] data, int offset, int length) throws SignatureException {
        signature.update(data, offset, length);
    }

    public byte[] getEncoded() {
        try {
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (Certificate cert : chain) {
                certs.add(ASN1Object.fromByteArray(cert.getEncoded()));
            }
            // With an empty chain the loop above adds nothing, and this index throws
            // ArrayIndexOutOfBoundsException.
            X509Certificate signer = (X509Certificate) chain[0];
            IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(
                    X500Name.getInstance(signer.getIssuerX500Principal().getEncoded()), signer.getSerialNumber());
            // Signed attributes are null, so signature.sign() covers exactly the bytes passed to
            // update. The signature algorithm is recorded as rsaEncryption with NULL parameters.
            // sign() resets the Signature, so every update call must come before this.
            SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(issuerAndSerial), digestAlgorithm, null,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new DEROctetString(signature.sign()), null);
            // The inner ContentInfo has type data with no content, which makes the signature
            // detached: a verifier must supply the original.
            SignedData signedData = new SignedData(new DERSet(digestAlgorithm),
                    new ContentInfo(CMSObjectIdentifiers.data, null), new DERSet(certs), null, new DERSet(signerInfo));
            return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded();
        } catch (GeneralSecurityException e) {
            // Checked failures become IllegalStateException, so getEncoded declares no exceptions.
            throw new IllegalStateException("产生PKCS#7签名错误", e);
        } catch (IOException e) {
            throw new IllegalStateException("产生PKCS#7签名错误", e);
        }
    }
}
