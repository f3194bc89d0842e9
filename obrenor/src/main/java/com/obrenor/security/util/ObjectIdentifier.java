/*
 * Bouncy Castle object identifier built from a dotted string, usable wherever a
 * DERObjectIdentifier is expected.
 */
package com.obrenor.security.util;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * 对象标识符，toString为点分形式
 */
public class ObjectIdentifier extends DERObjectIdentifier {

    public ObjectIdentifier(String oid) {
        super(oid);
    }
}
