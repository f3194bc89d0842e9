/*
 * Reads DER values one after another from a byte array. Each SEQUENCE is returned as its elements,
 * each re-encoded into a DerValue.
 */
package com.obrenor.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;

/**
 * 从字节数组中依次读取DER编码的值
 */
public class DerInputStream {

    private final ByteArrayInputStream data;

    private final ASN1InputStream in;

    public DerInputStream(byte[] data) {
        this.data = new ByteArrayInputStream(data);
        this.in = new ASN1InputStream(this.data);
    }

    /**
     * 读取一个SEQUENCE，返回其中的各个值
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        // At the end of the data readObject returns null, which also fails the SEQUENCE test below
        // and gives the same IOException.
        DERObject obj = in.readObject();
        if (!(obj instanceof ASN1Sequence)) {
            throw new IOException("Sequence tag error");
        }
        ASN1Sequence seq = (ASN1Sequence) obj;
        DerValue[] values = new DerValue[seq.size()];
        for (int i = 0; i < values.length; i++) {
            // Each element is re-encoded on its own, so its DerValue holds a full tag, length and
            // contents.
            values[i] = new DerValue(seq.getObjectAt(i).getDERObject().getEncoded());
        }
        return values;
    }

    public int available() {
        // Counts the bytes the ASN.1 reader has not yet taken from the array.
        return data.available();
    }
}
