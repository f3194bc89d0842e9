/*
 * Uses a SoftHSM2 token as the USB key. makeToken wipes and re-initialises the token store, writes
 * the SoftHSM2 config, and links the library into SystemRoot/system32. setUp then acts as the CA:
 * through SunPKCS11 it stores an encryption key and the user's key, both certified by a test CA.
 * It keeps writing until the token lists the encryption key first, so obreNorUsbKey cannot pass
 * just by taking the first key. It then logs out. The tests share one static obreNorUsbKey, and
 * each one logs in again itself because JUnit does not fix the order of tests.
 */
package com.obrenor.pki.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.TestPki;
import com.obrenor.kingdee.service.SunPkcs11Service;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/** The USB key is a SoftHSM2 token made under target/ (SOFTHSM2_CONF and SystemRoot are set by the pom). */
public class ObreNorUsbKeyTest {
    /**
     * A fixed path to the library as installed on Linux. It is also the target of the symbolic
     * link made below.
     */
    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    private static final String PIN = "11112222";
    private static X509Certificate cert;
    private static obreNorUsbKey usbKey;

    /** Makes an empty token and puts system32/libsofthsm2.so under SystemRoot. */
    static void makeToken() throws Exception {
        File tokens = new File("target/softhsm-tokens").getAbsoluteFile();
        // Deletes tokens from earlier runs, so each run starts from one empty token.
        new ProcessBuilder("rm", "-rf", tokens.getPath()).inheritIO().start().waitFor();
        tokens.mkdirs();
        Files.write(Paths.get(System.getenv("SOFTHSM2_CONF")), ("directories.tokendir = " + tokens
                + "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes());
        // --free initialises the first free slot. A non-zero exit code fails the setup.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "obrenor",
                "--pin", PIN, "--so-pin", "33334444").inheritIO().start();
        assertEquals(0, init.waitFor());
        File system32 = new File(System.getenv("SystemRoot"), "system32");
        system32.mkdirs();
        // Files.createSymbolicLink throws if the link already exists, so any old one is removed
        // first.
        Files.deleteIfExists(new File(system32, "libsofthsm2.so").toPath());
        Files.createSymbolicLink(new File(system32, "libsofthsm2.so").toPath(), Paths.get(LIBRARY));
    }

    /** The modulus of the private key that the token lists first. */
    private static BigInteger firstKeyModulus() throws Exception {
        // Uses the raw PKCS#11 wrapper to see the order in which the token itself returns objects,
        // without the KeyStore in between.
        PKCS11 p11 = PKCS11.getInstance(LIBRARY, "C_GetFunctionList", null, false);
        // Opens a read-only session on the first slot that has a token. Under PKCS#11 a login is
        // shared by every session of the process, so the private keys are visible here while
        // setUp's provider is logged in.
        long session = p11.C_OpenSession(p11.C_GetSlotList(true)[0], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
        try {
            p11.C_FindObjectsInit(session, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true) });
            // Only the first handle is read. If the token holds no private key, this index throws.
            long first = p11.C_FindObjects(session, 1)[0];
            p11.C_FindObjectsFinal(session);
            CK_ATTRIBUTE[] modulus = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS) };
            p11.C_GetAttributeValue(session, first, modulus);
            return modulus[0].getBigInteger();
        } finally {
            p11.C_CloseSession(session);
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        makeToken();
        TestPki ca = new TestPki("CN=Key CA, O=Obrenor");
        KeyPair keys = TestPki.rsaKeyPair();
        cert = ca.issue("CN=Zhang San, OU=UID:1001, O=Obrenor", keys.getPublic(), -1, 100);
        KeyPair encryptKeys = TestPki.rsaKeyPair();
        X509Certificate encryptCert = ca.issue("CN=Zhang San, O=Obrenor", encryptKeys.getPublic(), -1, 100);
        // the CA's part: put the keys and their certificates on the token, the user's key listed second, then log out
        Provider p11 = Security.getProvider("SunPKCS11").configure("--name=issuer\nlibrary=" + LIBRARY + "\nslotListIndex=0");
        KeyStore ks = KeyStore.getInstance("PKCS11", p11);
        ks.load(null, PIN.toCharArray());
        // Each round writes both entries again under the same aliases. The loop ends only when the
        // first listed private key has the encryption key's modulus.
        do {
            ks.setKeyEntry("encrypt", encryptKeys.getPrivate(), null, new Certificate[] { encryptCert });
            ks.setKeyEntry("user", keys.getPrivate(), null, new Certificate[] { cert });
        } while (!firstKeyModulus().equals(((RSAPublicKey) encryptKeys.getPublic()).getModulus()));
        ((AuthProvider) p11).logout();
        // Reads its settings from the project's config directory.
        usbKey = new obreNorUsbKey("config");
        assertTrue(usbKey.isUsbKeyExistent());
    }

    @Test
    public void checkPasswd() {
        // A wrong PIN must return false without blocking the right PIN that follows.
        assertFalse(usbKey.checkPasswd("99999999".getBytes()));
        assertTrue(usbKey.checkPasswd(PIN.getBytes()));
    }

    @Test
    public void certificateInformation() throws Exception {
        assertTrue(usbKey.checkPasswd(PIN.getBytes()));
        assertArrayEquals(cert.getEncoded(), usbKey.exportCertificate());
        assertEquals("1001", new String(usbKey.getUserID()));
        // The key id is the certificate serial in lower-case hex, as BigInteger.toString(16) gives
        // it.
        assertEquals(cert.getSerialNumber().toString(16), usbKey.GetKeyID());
        assertEquals(2048, usbKey.getKeySize());
        // The certificate ends 100 days after setUp, so, depending on how much of a day has
        // passed, 99 or 100 days are expected to remain.
        assertTrue(usbKey.check_certDate() >= 99 && usbKey.check_certDate() <= 100);
    }

    @Test
    public void signOnTheKeyAndVerify() throws Exception {
        assertTrue(usbKey.checkPasswd(PIN.getBytes()));
        assertTrue(usbKey.checkPasswd(PIN.getBytes())); // the PIN asked again in the same process
        byte[] signature = usbKey.sign("order 1".getBytes());
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(cert);
        jdk.update("order 1".getBytes());
        assertTrue(jdk.verify(signature));
        // An obreNorRSAAPI built on the same config directory must accept the token's signature as
        // well.
        assertEquals(201, new obreNorRSAAPI("config").verify("order 1".getBytes(), signature, cert));
        assertEquals(201, usbKey.verify("order 1".getBytes(), signature));
        assertEquals(204, usbKey.verify("order 2".getBytes(), signature));
        // A null text or a null signature gives 205 rather than an exception.
        assertEquals(205, usbKey.verify(null, signature));
        assertEquals(205, usbKey.verify("order 1".getBytes(), null));
    }

    @Test
    public void sunPkcs11Service() throws Exception {
        assertNotNull(SunPkcs11Service.getPKCS11());
        // Two certificates are expected: the user's and the encryption certificate.
        assertEquals(2, SunPkcs11Service.getCertificate().size());
        assertTrue(SunPkcs11Service.getCertificate().contains(cert));
        KeyStore ks = SunPkcs11Service.getKeystore();
        // Logs in with the PIN and logs out in finally, so later tests start logged out.
        ks.load(null, PIN.toCharArray());
        try {
            assertTrue(ks.isKeyEntry(ks.aliases().nextElement()));
        } finally {
            ((AuthProvider) ks.getProvider()).logout();
        }
    }
}
