/*
 * Wraps a DER certificate in Bouncy Castle's X509CertificateObject and adds two readers: the
 * serial as hex and single subject attributes by name. Every public getInstance form reduces its
 * input to DER bytes and goes through one private parser, so any parse failure surfaces as
 * CertificateParsingException.
 */
package com.obrenor.cert;

import com.obrenor.util.DataUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;

/**
 * X509证书，附带ICA序列号和主题各项的读取
 */
public class X509Certificate extends X509CertificateObject {

    private X509Certificate(X509CertificateStructure c) throws CertificateParsingException {
        super(c);
    }

    /**
     * @param certBase64 Base64编码的DER证书
     */
    public static X509Certificate getInstance(String certBase64) throws CertificateException {
        return getInstance(Base64.decode(certBase64));
    }

    public static X509Certificate getInstance(java.security.cert.X509Certificate cert) throws CertificateException {
        // Re-parses the encoded form, so the result is this class even when the input comes from
        // another provider.
        return getInstance(cert.getEncoded());
    }

    private static X509Certificate getInstance(byte[] der) throws CertificateException {
        try {
            // IOException from bad DER and IllegalArgumentException from a wrong ASN.1 shape both
            // become CertificateParsingException, keeping the declared exception to
            // CertificateException.
            return new X509Certificate(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(der)));
        } catch (IOException e) {
            throw new CertificateParsingException("证书解析错误：" + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new CertificateParsingException("证书解析错误：" + e.getMessage());
        }
    }

    /**
     * 序列号DER整数字节的大写十六进制（最高位为1时带前导00）
     */
    public String getICASerialNumber() {
        // toByteArray gives two's-complement bytes. For example, serial 255 yields 00 FF and so
        // two extra hex digits, while serial 127 yields just 7F.
        return DataUtil.transformByteArrayToHexString(getSerialNumber().toByteArray());
    }

    public Names getSubjectNames() {
        // The principal's encoding is re-read as an X500Name so attributes can be looked up by
        // OID.
        return new Names(X500Name.getInstance(getSubjectX500Principal().getEncoded()));
    }

    /**
     * 证书主题各项
     */
    public static class Names {

        private final X500Name name;

        Names(X500Name name) {
            this.name = name;
        }

        /**
         * @param item 如 CN、OU
         * @return 第一个该项的值，没有时为null
         */
        public String getItem(String item) {
            // BCStyle maps short names such as CN to OIDs. For subject CN=Zhang San, OU=UID:1001,
            // O=Example, getItem("OU") returns UID:1001.
            RDN[] rdns = name.getRDNs(BCStyle.INSTANCE.attrNameToOID(item));
            if (rdns.length == 0) {
                return null;
            }
            // Only the first attribute of the first matching RDN is read. String types give their
            // text, and any other type falls back to toString.
            ASN1Encodable value = rdns[0].getFirst().getValue();
            return value instanceof DERString ? ((DERString) value).getString() : value.toString();
        }
    }
}
