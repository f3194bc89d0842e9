/*
 * Tests GenUtil's request and PFX generation, plus EncryUtil. The flow is always the same. GenP10
 * is given a user id and returns a Base64 PKCS#10 request. The shared test CA signs it. GenPFX,
 * called with the same user id, packs the matching private key and that certificate into a
 * PKCS#12. The tests show that a user id is rejected once it has been used for a request, and that
 * its key pair can go into only one PFX. For that reason every test uses its own ids, and none may
 * be reused within one JVM run.
 */
package com.obrenor.pkcs10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrenor.Exception.GenP10Exception;
import com.obrenor.Exception.GenPFXException;
import com.obrenor.Password.EncryUtil;
import com.obrenor.TestPki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class GenUtilTest {
    /**
     * Built once per class. newCA turns the checked exception into an unchecked one because a
     * static initializer cannot throw it.
     */
    private static final TestPki CA = newCA();

    private static TestPki newCA() {
        try {
            return new TestPki("CN=Test CA, O=Obrenor");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore open(byte[] pfx, String pwd) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pfx), pwd.toCharArray());
        return ks;
    }

    private static Key onlyKey(KeyStore ks, String pwd) throws Exception {
        // Assumes the store holds a single entry, so the first alias is the only one.
        String alias = ks.aliases().nextElement();
        assertTrue(ks.isKeyEntry(alias));
        return ks.getKey(alias, pwd.toCharArray());
    }

    @Test
    public void genP10GivesSignedRequestForTheSubject() throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(
                Base64.decode(GenUtil.GenP10("p10-a", "CN=Zhang San, OU=UID:1001, O=Obrenor", "RSA")));
        assertTrue(req.verify("BC"));
        // Bouncy Castle prints the subject without spaces after the commas, so the expected string
        // differs from the input only in spacing.
        assertEquals("CN=Zhang San,OU=UID:1001,O=Obrenor", req.getCertificationRequestInfo().getSubject().toString());

        req = new PKCS10CertificationRequest(Base64.decode(GenUtil.GenP10("p10-b", "", "RSA")));
        // An empty subject still gives a request, with the name CN=defaultName.
        assertEquals("CN=defaultName", req.getCertificationRequestInfo().getSubject().toString());
    }

    @Test
    public void genP10RejectsEmptyOrRepeatedUseridAndUnknownAlgorithm() throws Exception {
        // Registers p10-c first, so the second case in the loop below is a repeat of a user id
        // already in use.
        GenUtil.GenP10("p10-c", "CN=c", "RSA");
        // Three cases, each expected to throw GenP10Exception: an empty user id, an id already
        // used, and an unknown key algorithm.
        for (String[] args : new String[][] { { "", "RSA" }, { "p10-c", "RSA" }, { "p10-d", "NOSUCH" } }) {
            try {
                GenUtil.GenP10(args[0], "CN=c", args[1]);
                fail("GenP10Exception expected for " + args[0] + "/" + args[1]);
            } catch (GenP10Exception expected) {
            }
        }
        try {
            // A malformed subject fails with IllegalArgumentException, not GenP10Exception.
            GenUtil.GenP10("p10-e", "not a name", "RSA");
            fail("a malformed subject gives no request");
        } catch (IllegalArgumentException expected) {
        }
        GenUtil.GenP10("p10-e", "CN=e", "RSA"); // the user id is still free
    }

    @Test
    public void genPFXHoldsKeyAndCertUnderSerial() throws Exception {
        X509Certificate cert = CA.issue(GenUtil.GenP10("pfx-a", "CN=pfx-a", "RSA"), 0, 365);
        KeyStore ks = open(Base64.decode(GenUtil.GenPFX("pfx-a", "111111", TestPki.base64(cert), false)), "111111");
        // The alias is the serial in upper-case hex. BigInteger.toString(16) gives no leading
        // zeros.
        String alias = cert.getSerialNumber().toString(16).toUpperCase();
        assertTrue(ks.isKeyEntry(alias));
        assertEquals(cert, ks.getCertificate(alias));
        assertEquals(cert.getPublicKey().getAlgorithm(), ks.getKey(alias, "111111".toCharArray()).getAlgorithm());
        try {
            // A second PFX for the same user id must fail, even with the same certificate and
            // password.
            GenUtil.GenPFX("pfx-a", "111111", TestPki.base64(cert), false);
            fail("the key pair of pfx-a was used once already");
        } catch (GenPFXException expected) {
        }
    }

    @Test
    public void genPFXWritesFile() throws Exception {
        X509Certificate cert = CA.issue(GenUtil.GenP10("pfx-file", "CN=pfx-file", "RSA"), 0, 365);
        File file = new File("target/pfx-file.pfx");
        // This overload writes the PKCS#12 to the given path instead of returning Base64.
        GenUtil.GenPFX("pfx-file", "222222", TestPki.base64(cert), file.getPath());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, "222222".toCharArray());
        }
        assertEquals(cert, ks.getCertificate(ks.aliases().nextElement()));
    }

    @Test
    public void updatePasswordKeepsKey() throws Exception {
        X509Certificate cert = CA.issue(GenUtil.GenP10("upd", "CN=upd", "RSA"), 0, 365);
        String pfx = GenUtil.GenPFX("upd", "old", TestPki.base64(cert), false);
        // The arguments as used here are the PFX, the old password and its encrypted flag, then
        // the new password and its flag.
        String updated = GenUtil.UpdatePasswordPFX(pfx, "old", false, "new", false);
        // Comparing the encoded private keys shows the same key under a new password, not a new
        // key.
        assertArrayEquals(onlyKey(open(Base64.decode(pfx), "old"), "old").getEncoded(),
                onlyKey(open(Base64.decode(updated), "new"), "new").getEncoded());
        try {
            GenUtil.UpdatePasswordPFX(pfx, "wrong", false, "new", false);
            fail("GenPFXException expected for a wrong password");
        } catch (GenPFXException expected) {
        }
    }

    @Test
    public void encryptedPfxGoesThroughTheEncryptionMachine() throws Exception {
        X509Certificate cert = CA.issue(GenUtil.GenP10("enc", "CN=enc", "RSA"), 0, 365);
        String pfx = GenUtil.GenPFX("enc", "333333", TestPki.base64(cert), true);
        // A PFX made with the encryption flag set cannot be loaded as PKCS#12 until
        // EncryUtil.DecodePfx has turned it back into raw bytes.
        Key key = onlyKey(open(EncryUtil.DecodePfx(pfx), "333333"), "333333");
        String updated = GenUtil.UpdatePasswordPFX(pfx, "333333", true, "444444", true);
        // The update goes from encrypted to encrypted, and the key must still survive.
        assertArrayEquals(key.getEncoded(), onlyKey(open(EncryUtil.DecodePfx(updated), "444444"), "444444").getEncoded());
    }

    @Test
    public void encryUtil() throws Exception {
        // The expected value is the upper-case hex of the ASCII bytes 0x61 0x62 0x63.
        assertEquals("616263", EncryUtil.EncryPassword("abc"));
        byte[] data = "pfx bytes".getBytes();
        String encrypted = EncryUtil.EncryPfx(data);
        // The plaintext word must not appear in the decoded ciphertext, and DecodePfx must then
        // restore the exact bytes.
        assertTrue(!new String(Base64.decode(encrypted)).contains("pfx"));
        assertArrayEquals(data, EncryUtil.DecodePfx(encrypted));
    }
}
