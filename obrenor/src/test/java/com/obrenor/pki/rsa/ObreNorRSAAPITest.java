/*
 * Builds a server directory under target/ for obreNorRSAAPI and tests its calls against it. setUp
 * writes cvm.xml listing one CA, a datasource.properties that points at an H2 file database, and
 * the table from config/obrenor_certinfo.sql. The table gets three rows: the user's certificate, a
 * certificate from a CA that is not listed, and a serial with empty certificate text. Only then is
 * the API built with the server path. Later tests check verification by certificate and by serial,
 * export, encryption round trips, serial normalisation, and the rewriting of the datasource
 * password.
 */
package com.obrenor.pki.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.TestPki;
import com.obrenor.kingdee.util.DESedeUtil;
import com.obrenor.kingdee.util.FilePath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObreNorRSAAPITest {
    /**
     * Made absolute so that DB_URL, which is built from it, names a file path.
     */
    private static final File SERVER = new File("target/server").getAbsoluteFile();
    private static final File DATASOURCE = new File(SERVER, "itrusservercfg/datasource.properties");
    private static final String DB_URL = "jdbc:h2:" + SERVER + "/certdb";
    private static obreNorRSAAPI api;
    private static KeyPair userKeys;
    private static X509Certificate userCert;
    private static X509Certificate unlistedCert;

    private static void writeDataSource() throws Exception {
        // With an empty Encryption value the password is stored as plain text.
        // dbConfigPasswordIsEncryptedOnFirstRead depends on starting from this state.
        Files.write(DATASOURCE.toPath(), ("driverclass=org.h2.Driver\ndburl=" + DB_URL
                + "\nuser=sa\npassword=nc50\nEncryption=\n").getBytes());
    }

    private static void insert(Connection conn, String serial, String certBuf) throws Exception {
        PreparedStatement ps = conn.prepareStatement("insert into OBRENOR_CERTINFO values (?, ?, ?)");
        // The serial column holds the form getICAValidSerialNumber returns. For example, "abc" is
        // stored as "0ABC", so lookups in the tests by raw toString(16) still match. The third
        // column is always "1001".
        ps.setString(1, obreNorRSAAPI.getICAValidSerialNumber(serial));
        ps.setString(2, certBuf);
        ps.setString(3, "1001");
        ps.executeUpdate();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        TestPki ca = new TestPki("CN=Server CA, O=Obrenor");
        // cvm.xml goes in the same directory as datasource.properties, with no CRL.
        ca.writeCvm(DATASOURCE.getParentFile(), null);
        // Removes the H2 file left by an earlier run, so the create statement in the schema does
        // not hit an existing table.
        new File(SERVER, "certdb.mv.db").delete();
        writeDataSource();
        userKeys = TestPki.rsaKeyPair();
        userCert = ca.issue("CN=Zhang San, OU=UID:1001, O=Obrenor", userKeys.getPublic(), -1, 365);
        // This uses the same key as userCert, but it is issued by a CA that cvm.xml does not list.
        // It produces the expected code 3.
        unlistedCert = new TestPki("CN=Other CA").issue("CN=Li Si", userKeys.getPublic(), -1, 365);
        try (Connection conn = DriverManager.getConnection(DB_URL, "sa", "nc50")) {
            String schema = new String(Files.readAllBytes(Paths.get("config/obrenor_certinfo.sql")));
            // trim comes first so that ";$" matches the final semicolon. The whole schema is
            // passed to execute as one statement.
            conn.createStatement().execute(schema.trim().replaceAll(";$", ""));
            insert(conn, userCert.getSerialNumber().toString(16), TestPki.base64(userCert));
            insert(conn, unlistedCert.getSerialNumber().toString(16), TestPki.base64(unlistedCert));
            // A known serial whose stored certificate text is empty. The lookup by this serial is
            // expected to give 210.
            insert(conn, "0eee", "");
        }
        api = new obreNorRSAAPI(SERVER.getPath());
    }

    private static byte[] sign(PrivateKey key, String text) throws Exception {
        // SHA1withRSA is the default. The second overload lets a test choose another algorithm.
        return sign(key, text, "SHA1withRSA");
    }

    private static byte[] sign(PrivateKey key, String text, String algorithm) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(text.getBytes());
        return signature.sign();
    }

    @Test
    public void verifyWithCertificate() throws Exception {
        byte[] signature = sign(userKeys.getPrivate(), "order 1");
        // 201 is the result for the matching text and key. Changed text and a foreign key both
        // give 204.
        assertEquals(201, api.verify("order 1".getBytes(), signature, userCert));
        assertEquals(204, api.verify("order 2".getBytes(), signature, userCert));
        assertEquals(204, api.verify("order 1".getBytes(), sign(TestPki.rsaKeyPair().getPrivate(), "order 1"), userCert));
        // the digest algorithm is the one the signature names
        assertEquals(201, api.verify("order 1".getBytes(), sign(userKeys.getPrivate(), "order 1", "SHA256withRSA"), userCert));
        X509Certificate expired = new TestPki("CN=CA").issue("CN=old", userKeys.getPublic(), -10, -1);
        // The expired certificate comes from a CA that is not in cvm.xml, yet the expected code is
        // 207.
        assertEquals(207, api.verify("order 1".getBytes(), signature, expired));
    }

    @Test
    public void verifyBySerialNumberFromDatabase() throws Exception {
        byte[] signature = sign(userKeys.getPrivate(), "order 1");
        String serial = userCert.getSerialNumber().toString(16);
        // A serial with no row gives 221, a row with no certificate gives 210, and a row whose
        // certificate has an unlisted issuer gives 3.
        assertEquals(201, api.verify(serial, "order 1".getBytes(), signature, false));
        assertEquals(204, api.verify(serial, "order 2".getBytes(), signature, false));
        assertEquals(221, api.verify("0123", "order 1".getBytes(), signature, false));
        assertEquals(210, api.verify("0eee", "order 1".getBytes(), signature, false));
        assertEquals(3, api.verify(unlistedCert.getSerialNumber().toString(16), "order 1".getBytes(), signature, false));
    }

    @Test
    public void exportCertificateAndVerifyCert() throws Exception {
        // exportCertificate returns the DER encoding, or null for an unknown serial. verifyCert
        // gives 0 for the listed issuer and 3 otherwise.
        assertArrayEquals(userCert.getEncoded(), api.exportCertificate(userCert.getSerialNumber().toString(16)));
        assertNull(api.exportCertificate("0123"));
        assertEquals(0, api.verifyCert(userCert));
        assertEquals(3, api.verifyCert(unlistedCert));
    }

    @Test
    public void messageEncryptThenDecrypt() throws Exception {
        File pfx = new File(SERVER, "user.pfx");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The PKCS#12 holds the user's key under the alias "user". MessageDecrypt is given that
        // file, its password and that alias.
        ks.setKeyEntry("user", userKeys.getPrivate(), "pwd".toCharArray(), new Certificate[] { userCert });
        try (FileOutputStream out = new FileOutputStream(pfx)) {
            ks.store(out, "pwd".toCharArray());
        }
        byte[] encrypted = api.MessageEncrypt(userCert, "secret".getBytes());
        assertNotEquals("secret", new String(encrypted));
        assertEquals("secret", new String(api.MessageDecrypt(pfx.getPath(), "pwd", "user", encrypted)));
    }

    @Test
    public void certificateFromBytesAndSerialForms() throws Exception {
        assertEquals(userCert, api.getX509CertificateFormBytes(userCert.getEncoded()));
        // Normalisation cases: hex is upper-cased, a leading "00" pair is dropped, and an odd
        // length gets one leading zero.
        assertEquals("0ABC", obreNorRSAAPI.getICAValidSerialNumber("0abc"));
        assertEquals("AB12", obreNorRSAAPI.getICAValidSerialNumber("00AB12"));
        assertEquals("0ABC", obreNorRSAAPI.getICAValidSerialNumber("abc"));
    }

    @Test
    public void dbConfigPasswordIsEncryptedOnFirstRead() throws Exception {
        // Resets the file to plain text, because an earlier read in this class may already have
        // encrypted it.
        writeDataSource();
        // Index 3 of getDbConfig is the password. The first read returns it in plain form and also
        // rewrites the file.
        assertEquals("nc50", new FilePath().getDbConfig()[3]);
        Properties written = new Properties();
        try (FileInputStream in = new FileInputStream(DATASOURCE)) {
            written.load(in);
        }
        // After the first read the file is flagged as encrypted and no longer holds the plain
        // password. A second read must still decrypt it back.
        assertEquals("true", written.getProperty("Encryption"));
        assertNotEquals("nc50", written.getProperty("password"));
        assertEquals("nc50", new FilePath().getDbConfig()[3]);
    }

    @Test
    public void desedeMainPrintsRoundTrip() throws Exception {
        // Captures standard output and restores it in finally, so later tests still print to the
        // console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            DESedeUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Looks for the line that reports the original text after the round trip.
        assertTrue(printed.toString("UTF-8").contains("原文=nc50"));
    }
}
