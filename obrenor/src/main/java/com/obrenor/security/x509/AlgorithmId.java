/*
 * Maps algorithm names to OIDs and back, and reads and writes the AlgorithmIdentifier DER form.
 * get and toString both scan the NAMES table in order, so the first row matching a name or OID
 * wins, and an unknown OID prints in dotted form. Parameters read by parse are kept as DER bytes,
 * but encode always writes NULL parameters.
 */
package com.obrenor.security.x509;

import com.obrenor.security.util.DerOutputStream;
import com.obrenor.security.util.DerValue;
import com.obrenor.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 算法标识：OID及其参数
 */
public class AlgorithmId {

    public static final ObjectIdentifier MD2_oid = new ObjectIdentifier("1.2.840.113549.2.2");
    public static final ObjectIdentifier MD5_oid = new ObjectIdentifier("1.2.840.113549.2.5");
    public static final ObjectIdentifier SHA_oid = new ObjectIdentifier("1.3.14.3.2.26");
    public static final ObjectIdentifier SHA256_oid = new ObjectIdentifier("2.16.840.1.101.3.4.2.1");
    public static final ObjectIdentifier SHA384_oid = new ObjectIdentifier("2.16.840.1.101.3.4.2.2");
    public static final ObjectIdentifier SHA512_oid = new ObjectIdentifier("2.16.840.1.101.3.4.2.3");
    public static final ObjectIdentifier SM2_oid = new ObjectIdentifier("1.2.156.10197.1.301");

    // 名称（MessageDigest、Signature可识别）与OID对照
    private static final String[][] NAMES = {
        { "MD2", MD2_oid.getId() }, { "MD5", MD5_oid.getId() }, { "SHA-1", SHA_oid.getId() },
        { "SHA-256", SHA256_oid.getId() }, { "SHA-384", SHA384_oid.getId() }, { "SHA-512", SHA512_oid.getId() },
        { "RSA", "1.2.840.113549.1.1.1" }, { "SM2", SM2_oid.getId() },
        { "SHA1withRSA", "1.2.840.113549.1.1.5" }, { "SM3withSM2", "1.2.156.10197.1.501" } };

    private final ObjectIdentifier oid;

    /**
     * DER bytes of the parameters from parse. It is null when the object was built by the
     * constructor or get, or when the parsed parameters are absent or NULL.
     */
    private byte[] encodedParams;

    public AlgorithmId(ObjectIdentifier oid) {
        this.oid = oid;
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    public byte[] getEncodedParams() {
        return encodedParams;
    }

    /**
     * 写入 SEQUENCE { OID, NULL }
     */
    public void encode(DerOutputStream out) throws IOException {
        // Any encodedParams are ignored here.
        out.write(new AlgorithmIdentifier(oid, DERNull.INSTANCE).getEncoded());
    }

    public static AlgorithmId parse(DerValue val) throws IOException {
        AlgorithmIdentifier algId;
        try {
            // A wrong ASN.1 shape raises IllegalArgumentException, which becomes IOException like
            // other parse errors.
            algId = AlgorithmIdentifier.getInstance(ASN1Object.fromByteArray(val.toByteArray()));
        } catch (IllegalArgumentException e) {
            throw new IOException("AlgorithmId parse error", e);
        }
        AlgorithmId id = new AlgorithmId(new ObjectIdentifier(algId.getObjectId().getId()));
        DEREncodable params = algId.getParameters();
        if (params != null && !(params instanceof DERNull)) {
            id.encodedParams = params.getDERObject().getEncoded();
        }
        return id;
    }

    /**
     * 按名称或点分OID取得算法标识
     */
    public static AlgorithmId get(String algorithm) throws NoSuchAlgorithmException {
        for (String[] name : NAMES) {
            // Names match ignoring case, OIDs only exactly. get("sha-256") and
            // get("2.16.840.1.101.3.4.2.1") give the same id, while a name not in the table
            // throws.
            if (name[0].equalsIgnoreCase(algorithm) || name[1].equals(algorithm)) {
                return new AlgorithmId(new ObjectIdentifier(name[1]));
            }
        }
        throw new NoSuchAlgorithmException("Unrecognized algorithm: " + algorithm);
    }

    public String toString() {
        for (String[] name : NAMES) {
            // Reverse lookup by OID; for example, 1.2.840.113549.1.1.5 prints SHA1withRSA.
            if (name[1].equals(oid.getId())) {
                return name[0];
            }
        }
        return oid.getId();
    }
}
