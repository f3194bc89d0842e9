/*
 * Keeps one static list of trusted CA certificates loaded by config and checks certificates
 * against it. config must run before verifyCertificate; until it succeeds with at least one ca
 * element, the list stays null and every check returns -1. verifyCertificate takes the first
 * configured CA whose subject equals the certificate's issuer. It then checks the issuer
 * signature, the CA's CRL if one is set, and the validity dates, in that order.
 */
package com.obrenor.cvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 证书验证：cvm.xml 列出受信任的CA证书及其CRL，路径相对于cvm.xml所在目录。
 * 返回值：0有效，-1未配置或配置错误，1过期或尚未生效，2已吊销，3不支持的颁发者，
 * 4颁发者签名不正确，5 CRL不可用，6已吊销且已过期
 */
public class CVM {
    private static final Logger log = Logger.getLogger(CVM.class);

    /**
     * 配置的CA，未配置时为null
     */
    private static List<TrustedCA> trustedCAs = null;

    /**
     * One config entry: the CA certificate, plus a CRL file that is null when none is configured
     * and is read afresh at each check.
     */
    private static class TrustedCA {
        X509Certificate cert;
        File crl;
    }

    public static void config(String path) {
        // Cleared first, so a failed or empty config leaves nothing of an earlier one and later
        // checks return -1.
        trustedCAs = null;
        try {
            File cfg = new File(path);
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cfg)
                    .getElementsByTagName("ca");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<TrustedCA> list = new ArrayList<TrustedCA>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                TrustedCA ca = new TrustedCA();
                // Paths resolve against cvm.xml's folder. If path has no parent folder,
                // getParentFile is null and the paths resolve against the working directory.
                InputStream in = new FileInputStream(new File(cfg.getParentFile(), node.getAttribute("cert")));
                try {
                    ca.cert = (X509Certificate) cf.generateCertificate(in);
                } finally {
                    in.close();
                }
                // getAttribute returns an empty string when crl is absent, so such a CA is checked
                // without revocation.
                if (!node.getAttribute("crl").equals("")) {
                    ca.crl = new File(cfg.getParentFile(), node.getAttribute("crl"));
                }
                list.add(ca);
            }
            if (!list.isEmpty()) {
                // Assigned only after every entry has loaded, so one unreadable certificate
                // discards the whole file.
                trustedCAs = list;
            }
        } catch (Exception e) {
            // The error is only logged; callers see it later as -1 from verifyCertificate.
            log.error("CVM配置错误：" + path, e);
        }
    }

    public static int verifyCertificate(X509Certificate cert) {
        if (trustedCAs == null) {
            return -1;
        }
        for (TrustedCA ca : trustedCAs) {
            // Only the first CA with a matching subject is used; a later entry with the same
            // subject is never tried.
            if (!ca.cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                continue;
            }
            try {
                // A wrong issuer signature returns 4 before the CRL or the dates are looked at.
                cert.verify(ca.cert.getPublicKey());
            } catch (GeneralSecurityException e) {
                return 4;
            }
            boolean revoked = false;
            if (ca.crl != null) {
                try {
                    InputStream in = new FileInputStream(ca.crl);
                    try {
                        // The CRL is read from disk on each call, so replacing the file takes
                        // effect without reconfiguring. A CRL not signed by this CA yields 5, the
                        // same as an unreadable one.
                        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                        crl.verify(ca.cert.getPublicKey());
                        revoked = crl.isRevoked(cert);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    log.error("CRL不可用：" + ca.crl, e);
                    return 5;
                } catch (GeneralSecurityException e) {
                    log.error("CRL不可用：" + ca.crl, e);
                    return 5;
                }
            }
            boolean expired = false;
            try {
                // checkValidity uses the current time, so a certificate that is not yet valid
                // counts the same as an expired one.
                cert.checkValidity();
            } catch (CertificateException e) {
                expired = true;
            }
            // For example, a revoked certificate still inside its dates returns 2, and a revoked
            // and expired one returns 6.
            if (revoked) {
                return expired ? 6 : 2;
            }
            return expired ? 1 : 0;
        }
        return 3;
    }
}
