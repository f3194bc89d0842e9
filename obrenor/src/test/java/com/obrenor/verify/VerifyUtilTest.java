/*
 * Signs text with PFXs made by GenUtil through SignUtil, then checks the result string of
 * VerifyUtil.VerifyMessage. setUp makes one CA with a valid signer and a second user whose serial
 * it puts on a CRL. It writes the CA's cvm.xml into the directory the test classes were loaded
 * from. Each later call to the pfx helper uses a new user id, because GenP10 rejects a user id
 * already used. The helper stores the issued certificate under that id so tests can read serials
 * back.
 */
package com.obrenor.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrenor.TestPki;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.pkcs10.GenUtil;
import com.obrenor.sign.SignUtil;

import java.io.File;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class VerifyUtilTest {
    private static TestPki ca;
    private static String pfx;
    private static String revokedPfx;
    /**
     * Maps each user id to the certificate issued for it. pfx() fills it, and the tests read
     * serials from it.
     */
    private static final Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();

    private static String pfx(TestPki issuer, String userid, int fromDays, int toDays, boolean encode) throws Exception {
        // The subject is built from the user id. Each call therefore needs an id never used before
        // in this JVM.
        X509Certificate c = issuer.issue(GenUtil.GenP10(userid, "CN=" + userid + ", OU=UID:1001, O=Obrenor", "RSA"), fromDays, toDays);
        certs.put(userid, c);
        // Every PFX here has the same password. The encode flag chooses the form produced by the
        // encryption machine.
        return GenUtil.GenPFX(userid, "123456", TestPki.base64(c), encode);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        ca = new TestPki("CN=Test CA, O=Obrenor");
        pfx = pfx(ca, "signer", -1, 365, false);
        revokedPfx = pfx(ca, "revoked", -1, 365, false);
        // The directory the test classes were loaded from.
        File classPathDir = new File(VerifyUtilTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ca.writeCvm(classPathDir, ca.crl(certs.get("revoked").getSerialNumber()));
    }

    private static String sign(String p12, boolean encrypted, String text, boolean attached) throws Exception {
        return new String(SignUtil.SignMessage(p12, "123456", encrypted, text, attached));
    }

    @Test
    public void attachedAndDetachedSignaturesVerify() throws Exception {
        // CertNumber is the upper-case hex of the serial's two's-complement bytes. A serial such
        // as 0x8000000112345678 has its top bit set, so toByteArray adds a 00 byte and the text is
        // "008000000112345678". The CN label is followed by a full-width colon.
        String expected = "flag:true,Reason:验证通过。,Original:contract 123,CertNumber:"
                + new String(Hex.encode(certs.get("signer").getSerialNumber().toByteArray())).toUpperCase()
                + ",CN：signer";
        assertEquals(expected, VerifyUtil.VerifyMessage(sign(pfx, false, "contract 123", true).getBytes()));
        assertEquals(expected, VerifyUtil.VerifyMessage("contract 123", sign(pfx, false, "contract 123", false).getBytes()));
        // The digest must be SHA-256 for both attached and detached signatures.
        for (boolean attached : new boolean[] { true, false }) {
            SignerInformation signer = (SignerInformation) new CMSSignedData(Base64.decode(sign(pfx, false, "t", attached)))
                    .getSignerInfos().getSigners().iterator().next();
            assertEquals(NISTObjectIdentifiers.id_sha256.getId(), signer.getDigestAlgOID());
        }
    }

    @Test
    public void verifiesWithNoProviderRegistered() throws Exception {
        String attached = sign(pfx, false, "no provider", true);
        String detached = sign(pfx, false, "no provider", false);
        // Both signatures are made while BC is still present. In finally, BC is added back at the
        // end of the provider list, so later tests and TestPki find it again.
        Security.removeProvider("BC");
        try {
            assertTrue(VerifyUtil.VerifyMessage(attached.getBytes()).startsWith("flag:true,"));
            assertTrue(VerifyUtil.VerifyMessage("no provider", detached.getBytes()).startsWith("flag:true,"));
        } finally {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Test
    public void signsWithPfxEncryptedByTheEncryptionMachine() throws Exception {
        String encrypted = pfx(ca, "encrypted", -1, 365, true);
        assertTrue(VerifyUtil.VerifyMessage(sign(encrypted, true, "text", true).getBytes()).startsWith("flag:true,"));
    }

    @Test(expected = SignatureVerifyException.class)
    public void changedOriginalFails() throws Exception {
        // Changed original text throws SignatureVerifyException instead of returning a flag:false
        // string.
        VerifyUtil.VerifyMessage("text 2", sign(pfx, false, "text 1", false).getBytes());
    }

    @Test
    public void certificateCheckReasons() throws Exception {
        // A CA that is not listed, an expired certificate, and a revoked one each produce their
        // own Reason text after flag:false.
        String unlisted = pfx(new TestPki("CN=Other CA"), "unlisted", -1, 365, false);
        assertTrue(VerifyUtil.VerifyMessage(sign(unlisted, false, "t", true).getBytes())
                .startsWith("flag:false,Reason:不支持的颁发者。,Original:t,"));
        String expired = pfx(ca, "expired", -10, -1, false);
        assertTrue(VerifyUtil.VerifyMessage(sign(expired, false, "t", true).getBytes()).startsWith("flag:false,Reason:证书已过期。"));
        assertTrue(VerifyUtil.VerifyMessage(sign(revokedPfx, false, "t", true).getBytes()).startsWith("flag:false,Reason:证书已吊销。"));
    }
}
