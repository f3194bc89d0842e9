/*
 * A small RSA certificate authority for tests. Each instance makes a 2048-bit key pair and a
 * self-signed certificate. It signs end-entity certificates for a given key or for a Base64
 * PKCS#10 request, builds CRLs, and writes the cvm.xml directory that the code under test reads.
 * Loading the class registers the Bouncy Castle provider and the stub provider once for the whole
 * JVM. Serial numbers come from one counter shared by every instance, so certificates from
 * different CAs in one run never share a serial.
 */
package com.obrenor;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;

import stubs.swxajce.SwxaJCEProvider;

/** A CA of the tests' own; registers the providers a host registers. */
public class TestPki {
    /**
     * One day in milliseconds. The long literal keeps the product out of int arithmetic.
     */
    public static final long DAY = 24L * 3600 * 1000;
    /**
     * Supplies the high half of every serial number. It is shared across instances and threads,
     * which is why it is atomic.
     */
    private static final AtomicLong SERIAL = new AtomicLong(0x80000000L);

    static {
        // This runs before any instance exists. issue(String, int, int) depends on it when it asks
        // for the "BC" provider by name.
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new SwxaJCEProvider());
    }

    public final KeyPair keys = rsaKeyPair();
    public final X509Certificate cert;

    public TestPki(String name) throws Exception {
        X500Principal subject = new X500Principal(name);
        // Issuer and subject are the same name, and the certificate is signed by its own key. It
        // is valid from one day ago for 3650 days.
        cert = sign(subject, keys.getPublic(), subject, keys.getPrivate(), -1, 3650);
    }

    public static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            return kpg.generateKeyPair();
        } catch (Exception e) {
            // Rethrown unchecked so the method can be used in field initializers such as keys.
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for key, valid from fromDays to toDays (days from now). */
    public X509Certificate issue(String subject, PublicKey key, int fromDays, int toDays) throws Exception {
        // The issuer name is copied from this CA's certificate, and the signature uses this CA's
        // key. Negative days move validity into the past: -10 and -1 give a certificate that
        // expired yesterday.
        return sign(cert.getSubjectX500Principal(), key, new X500Principal(subject), keys.getPrivate(), fromDays, toDays);
    }

    /** A certificate for the key and subject of a Base64 PKCS#10 request. */
    public X509Certificate issue(String p10, int fromDays, int toDays) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10));
        // The request's subject goes through toString and is parsed again by X500Principal. The
        // public key is read with the "BC" provider registered above.
        return issue(req.getCertificationRequestInfo().getSubject().toString(), req.getPublicKey("BC"), fromDays, toDays);
    }

    public byte[] crl(BigInteger... revoked) throws Exception {
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(cert.getSubjectX500Principal(), new Date());
        for (BigInteger serial : revoked) {
            // Every listed serial is revoked as of now, with CRL reason code 1. Passing no serials
            // gives an empty CRL that is still signed by this CA.
            builder.addCRLEntry(serial, new Date(), 1);
        }
        return builder.build(new JcaContentSignerBuilder("SHA1withRSA").build(keys.getPrivate())).getEncoded();
    }

    /** Writes dir/cvm.xml listing this CA, with its CRL when crl is not null. */
    public void writeCvm(File dir, byte[] crl) throws Exception {
        // Files inside cvm.xml are named relative to dir. When crl is null, ca.crl is neither
        // written nor referenced.
        dir.mkdirs();
        Files.write(new File(dir, "ca.cer").toPath(), cert.getEncoded());
        String crlAttr = "";
        if (crl != null) {
            Files.write(new File(dir, "ca.crl").toPath(), crl);
            crlAttr = " crl=\"ca.crl\"";
        }
        Files.write(new File(dir, "cvm.xml").toPath(), ("<cvm><ca cert=\"ca.cer\"" + crlAttr + "/></cvm>").getBytes());
    }

    public static String base64(X509Certificate cert) throws Exception {
        // This Base64 is Bouncy Castle's, not the project's. Its encode returns bytes, hence the
        // new String.
        return new String(Base64.encode(cert.getEncoded()));
    }

    private static X509Certificate sign(X500Principal issuer, PublicKey key, X500Principal subject, PrivateKey signer,
            int fromDays, int toDays) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(SERIAL.incrementAndGet()).shiftLeft(32).add(BigInteger.valueOf(now & 0xFFFFFFFFL)),
                new Date(now + fromDays * DAY), new Date(now + toDays * DAY), subject, key);
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA1withRSA").build(signer)));
    }
}
