/*
 * Buffer that appends DER encodings: putOctetString adds tag, length and octets, and toByteArray
 * returns the concatenation.
 */
package com.obrenor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;

/**
 * 依次写入DER编码的值
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public void putOctetString(byte[] octets) throws IOException {
        write(new DEROctetString(octets).getEncoded());
    }
}
