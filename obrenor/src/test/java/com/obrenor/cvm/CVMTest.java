/*
 * Checks CVM.verifyCertificate against config directories built under target/. The check helper
 * points CVM at a directory's cvm.xml before each verification, so every assertion sees the files
 * exactly as the test has just left them. The expected codes pin down what happens when there is
 * no configuration, for an expired and revoked certificate, for a key that does not match, and for
 * an unreadable or foreign CRL.
 */
package com.obrenor.cvm;

import static org.junit.Assert.assertEquals;

import com.obrenor.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CVMTest {
    private static int check(File dir, X509Certificate cert) {
        CVM.config(new File(dir, "cvm.xml").getPath());
        return CVM.verifyCertificate(cert);
    }

    @Test
    public void notConfigured() throws Exception {
        X509Certificate cert = new TestPki("CN=CA").issue("CN=u", TestPki.rsaKeyPair().getPublic(), -1, 1);
        File dir = new File("target/cvm-empty");
        dir.mkdirs();
        // The directory has no cvm.xml yet, and the empty <cvm> document written next must give
        // the same -1.
        assertEquals(-1, check(dir, cert));
        Files.write(new File(dir, "cvm.xml").toPath(), "<cvm></cvm>".getBytes());
        assertEquals(-1, check(dir, cert));
    }

    @Test
    public void issuerSignatureAndCrlChecks() throws Exception {
        TestPki ca = new TestPki("CN=CVM CA");
        X509Certificate revokedExpired = ca.issue("CN=old", TestPki.rsaKeyPair().getPublic(), -10, -1);
        File dir = new File("target/cvm-ca");
        ca.writeCvm(dir, ca.crl(revokedExpired.getSerialNumber()));
        // This certificate is both expired and on the CRL, and the expected result is 6.
        assertEquals(6, check(dir, revokedExpired));
        // same issuer name, another key
        assertEquals(4, check(dir, new TestPki("CN=CVM CA").issue("CN=u", TestPki.rsaKeyPair().getPublic(), -1, 1)));

        // The certificate is issued by the listed CA, so the failure to 5 comes only from the
        // unreadable CRL file.
        Files.write(new File(dir, "ca.crl").toPath(), "not a CRL".getBytes());
        assertEquals(5, check(dir, ca.issue("CN=u", TestPki.rsaKeyPair().getPublic(), -1, 1)));
        // a CRL signed by another CA of the same name is not this CA's
        ca.writeCvm(dir, new TestPki("CN=CVM CA").crl());
        assertEquals(5, check(dir, ca.issue("CN=u", TestPki.rsaKeyPair().getPublic(), -1, 1)));
    }
}
