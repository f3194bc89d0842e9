/*
 * Runs the library's whole flow end to end against a CA made on the spot. It creates a self-signed
 * RSA CA and writes its certificate and a one-entry cvm.xml into args[0]. It then asks GenUtil for
 * a Base64 PKCS#10 request, issues a certificate for the request's key and subject, and hands that
 * certificate back to GenUtil to build a PFX. The PFX signs one text twice, attached and detached,
 * and each result goes to VerifyUtil.
 */
package example;

import com.obrenor.pkcs10.GenUtil;
import com.obrenor.sign.SignUtil;
import com.obrenor.verify.VerifyUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;

import stubs.swxajce.SwxaJCEProvider;

/**
 * The host's part: request, certificate from the example's own CA, PFX, signatures, checks.
 * args[0]: a folder on the class path, where the CA certificate and cvm.xml are written.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Both providers are registered before anything else, because request.getPublicKey("BC")
        // below looks the provider up by name.
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new SwxaJCEProvider());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair ca = kpg.generateKeyPair();
        X500Principal caName = new X500Principal("CN=Example CA, O=Example");
        // Issuer and subject are the same name and the CA signs with its own key, so this
        // certificate is self-signed.
        X509Certificate caCert = certificate(caName, ca.getPublic(), caName, ca.getPrivate());
        Files.write(new File(args[0], "ca.cer").toPath(), caCert.getEncoded());
        // cvm.xml names ca.cer by a path relative to its own folder, which is how CVM.config
        // resolves it. No crl attribute is written, so that CA gets no revocation check.
        Files.write(new File(args[0], "cvm.xml").toPath(), "<cvm><ca cert=\"ca.cer\"/></cvm>".getBytes());

        String p10 = GenUtil.GenP10("user1", "CN=Zhang San, OU=UID:1001, O=Example", "RSA");
        // substring(0, 40) throws if the returned text is shorter than 40 characters.
        System.out.println("PKCS#10: " + p10.substring(0, 40) + "...");
        // GenP10 returns Base64 text, so it is decoded before being parsed as a request.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));
        // The user certificate takes its key and subject from the request, and its issuer name and
        // signature from the CA.
        X509Certificate userCert = certificate(caName, request.getPublicKey("BC"),
                new X500Principal(request.getCertificationRequestInfo().getSubject().getEncoded()), ca.getPrivate());
        String pfx = GenUtil.GenPFX("user1", "123456", new String(Base64.encode(userCert.getEncoded())), false);
        System.out.println("PFX: " + pfx.substring(0, 40) + "...");

        String text = "Pay 100 to Li Si";
        // The same PFX, string and text go to both calls, and only the last argument differs. The
        // result named detached is verified together with text below, while the attached one is
        // verified alone.
        byte[] attached = SignUtil.SignMessage(pfx, "123456", false, text, true);
        byte[] detached = SignUtil.SignMessage(pfx, "123456", false, text, false);
        System.out.println("attached: " + VerifyUtil.VerifyMessage(attached));
        System.out.println("detached: " + VerifyUtil.VerifyMessage(text, detached));
    }

    private static X509Certificate certificate(X500Principal issuer, PublicKey key, X500Principal subject,
            PrivateKey signer) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is 64 random bits, so it is never negative and at most 2^64-1. Validity
        // starts 60000 ms before now and ends 365 days later: 365L*24*3600*1000 = 31,536,000,000
        // ms, which would overflow int without the L.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                new Date(now - 60000), new Date(now + 365L * 24 * 3600 * 1000), subject, key);
        // Every certificate here is signed with SHA1withRSA by the signer key, then converted from
        // BC's holder to a JCA X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA1withRSA").build(signer)));
    }
}
