/*
 * Holds one complete DER encoding, either built from a tag and contents or taken as is from
 * DerInputStream.
 */
package com.obrenor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;

/**
 * 一个DER编码的值：标记、长度、内容
 */
public class DerValue {

    private final byte[] encoded;

    public DerValue(byte tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        // Lengths below 128 use the short form. Otherwise the code writes 0x80 plus the count of
        // length bytes, then those bytes high first. Example: length 300 = 0x012C gives 82 01 2C,
        // and 128 gives 81 80.
        if (length < 128) {
            out.write(length);
        } else {
            int count = 0;
            for (int l = length; l > 0; l >>= 8) {
                count++;
            }
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.write(value, 0, length);
        encoded = out.toByteArray();
    }

    DerValue(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] toByteArray() {
        // Returns a copy, so callers cannot change the stored encoding.
        return encoded.clone();
    }

    public byte[] getOctetString() throws IOException {
        // Parses the whole encoding; any type other than OCTET STRING throws IOException.
        ASN1Object obj = ASN1Object.fromByteArray(encoded);
        if (!(obj instanceof ASN1OctetString)) {
            throw new IOException("DerValue is not an OCTET STRING");
        }
        return ((ASN1OctetString) obj).getOctets();
    }
}
