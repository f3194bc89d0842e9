/*
 * Generates key pairs with certificate requests, and later packs each stored private key with its
 * issued certificate into a PKCS#12 store. GenP10 creates a pair, signs a PKCS#10 request with it,
 * returns the request in Base64 and keeps the pair in the shared keyMap under the caller's user
 * id. Either GenPFX overload must then be called with the same id and the signed certificate; it
 * builds the store and drops the map entry. UpdatePasswordPFX works on its own, reopening an
 * existing store and rewriting it under a new password, optionally through EncryUtil.
 */
package com.obrenor.pkcs10;

import com.obrenor.security.x509.AlgorithmId;

import com.obrenor.Exception.GenP10Exception;
import com.obrenor.Exception.GenPFXException;
import com.obrenor.Password.EncryUtil;
import com.obrenor.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestHolder;
import org.bouncycastle.util.encoders.Base64;

public class GenUtil {

    /**
     * Holds each pair made by GenP10 until a GenPFX call for the same user id stores it and
     * removes it; being static it is shared by all callers, and the synchronized wrapper makes
     * each single map call atomic.
     */
    private static Map<String, KeyPair> keyMap = Collections.synchronizedMap(new HashMap<String, KeyPair>());

    public static String GenP10(String userid,String subject, String algid) throws GenP10Exception{
        // An empty id is rejected in the else branch and an id already in keyMap is rejected, so
        // one id has at most one pending pair.
        if (!"".equalsIgnoreCase(userid)){
            if (keyMap.containsKey(userid)){
                throw new GenP10Exception("用户唯一标识【" + userid + "】不能重复");
            }else{
                KeyPairGenerator kpg = null;
                try {
                    kpg = KeyPairGenerator.getInstance(algid);
                } catch (NoSuchAlgorithmException e1) {
                    throw new GenP10Exception("输入秘钥对产生算法不正确：" + algid);
                }
                // The algorithm name is compared ignoring case here, giving size 256 for SM2 and
                // 2048 for every other algorithm.
                if ("SM2".equalsIgnoreCase(algid)){
                    kpg.initialize(256);
                }else {
                    kpg.initialize(2048);
                }

                KeyPair kp = kpg.generateKeyPair();

                byte[] publickey = kp.getPublic().getEncoded();

                String pubAlg = kp.getPublic().getAlgorithm();
                String sAlg = null;
                try {
                    // The public key's algorithm name is mapped to a dotted OID string through
                    // AlgorithmId, and that string picks how the encoded key is parsed below.
                    sAlg = AlgorithmId.get(pubAlg).getOID().toString();
                } catch (NoSuchAlgorithmException e1) {
                    throw new GenP10Exception("输入秘钥对产生算法不正确：" + pubAlg);
                }
                SubjectPublicKeyInfo spki = null;

                // Keys whose OID equals this fixed value are parsed with getInstance from their
                // encoded bytes; all others are first read as an ASN.1 sequence and wrapped.
                if (sAlg.equals("1.2.156.10197.1.301")){
                    spki = SubjectPublicKeyInfo.getInstance(publickey);
                }else{
                    spki = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(publickey));
                }

                // An empty subject falls back to CN=defaultName so X500Name always gets a name to
                // parse.
                if("".equals(subject)){
                    subject = "CN=defaultName";
                }
                X500Name x500 = new X500Name(subject);
                PKCS10CertificationRequestBuilder prb = new PKCS10CertificationRequestBuilder(x500, spki);

                ContentSigner signer = null;

                final PrivateKey privateKey = kp.getPrivate();

                Signature sign;

                try {
                    // Unlike the size choice above, this compares the private key's algorithm name
                    // exactly, picking SM3withSM2 for SM2 and SHA1withRSA otherwise; sign is
                    // initialised once here and used by the signer below.
                    if(privateKey.getAlgorithm().equals("SM2")){
                        sign = Signature.getInstance("SM3withSM2");
                    }else{
                        sign = Signature.getInstance("SHA1withRSA");
                    }
                    sign.initSign(privateKey);
                } catch (NoSuchAlgorithmException e) {
                    throw new GenP10Exception("输入秘钥对产生算法不正确：SHA1withRSA");
                } catch (InvalidKeyException e) {
                    throw new GenP10Exception("无效的私钥信息");
                }

                // The builder writes the request body to be signed into getOutputStream and then
                // calls getSignature, so the bytes are buffered and only passed to sign when the
                // signature is asked for.
                signer = new ContentSigner(){
                    ByteArrayOutputStream originStream = new ByteArrayOutputStream();

                    public byte[] getSignature() {
                        try{
                            sign.update(originStream.toByteArray());
                            return sign.sign();
                        }catch (SignatureException e){
                            // Signing failures are wrapped unchecked, so they leave GenP10 as
                            // RuntimeException rather than GenP10Exception.
                            throw new RuntimeException(e);
                        }
                    }

                    public OutputStream getOutputStream() {
                        return originStream;
                    }

                    // The identifier placed in the request comes from the signature's own
                    // algorithm name mapped to its OID, keeping it in step with the algorithm
                    // chosen above.
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        try{
                            return new AlgorithmIdentifier(AlgorithmId.get(sign.getAlgorithm()).getOID().toString());
                        }catch (NoSuchAlgorithmException e){
                            throw new RuntimeException(e);
                        }
                    }
                };

                PKCS10CertificationRequestHolder pr = prb.build(signer);
                // The pair is stored only after the request is built, so a failed build leaves the
                // id free; if encoding below fails, the entry stays and a retry with the same id
                // is rejected as a duplicate.
                keyMap.put(userid, kp);
                try {
                    return new String(Base64.encode(pr.getEncoded()));
                } catch (IOException e) {
                    throw new GenP10Exception("产生CSR错误，请检查输入参数");
                }
            }
        }else{
            throw new GenP10Exception("用户唯一标识不能为空");
        }
    }


    public static String GenPFX(String userid,String password,String certSignBuf,boolean encode) throws GenPFXException{
        // Needs a pair left by GenP10 for userid; otherwise it throws without touching the map.
        if(keyMap.containsKey(userid)){
            KeyStore ks = null;
            X509Certificate cert = null;
            ByteArrayOutputStream out = null;
            try {
                // Loading with a null stream creates an empty PKCS#12 store to fill.
                ks = KeyStore.getInstance("PKCS12");
                ks.load(null,password.toCharArray());

                cert = X509Certificate.getInstance(certSignBuf);
                // The alias is the certificate serial number in uppercase hexadecimal, for example
                // serial 255 gives FF.
                String alias = cert.getSerialNumber().toString(16).toUpperCase();
                Certificate[] certChain = new Certificate[] { cert };
                KeyPair kp = keyMap.get(userid);

                out = new ByteArrayOutputStream();
                // One password protects both the key entry and the whole store, and the chain
                // holds only the given certificate.
                ks.setKeyEntry(alias, kp.getPrivate(), password.toCharArray(), certChain);
                ks.store(out, password.toCharArray());
            } catch (KeyStoreException e) {
                throw new GenPFXException("产生秘钥容器出错");
            } catch (NoSuchAlgorithmException e) {
                throw new GenPFXException("PKCS12算法不正确");
            } catch (CertificateException e) {
                throw new GenPFXException("公钥证书不正确");
            } catch (IOException e) {
                throw new GenPFXException(e.getMessage());
            }

            // The entry is removed only after the store was written, so any exception above leaves
            // the pair in place for a retry.
            keyMap.remove(userid);

            // With encode set, the store bytes go through EncryUtil.EncryPfx, which returns its
            // own Base64 text; otherwise the raw store is Base64-encoded here.
            if (encode){
                try {
                    return EncryUtil.EncryPfx(out.toByteArray());
                } catch (Exception e) {
                    throw new GenPFXException("加密机机密异常");
                }
            }
            return new String(Base64.encode(out.toByteArray()));
        }else{
            throw new GenPFXException("输入的用户标识【" + userid + "】无效");
        }
    }


    /**
     * 更新pfx口令
     */
    public static  String UpdatePasswordPFX(String pfx,String password,boolean encry,String newPassword,boolean newencry) throws GenPFXException{
        // The input is either EncryPfx output, undone by DecodePfx, or plain Base64 of the store
        // bytes, as chosen by encry.
        byte[] pfxclone = null;

        if (encry){
            try {
                pfxclone = EncryUtil.DecodePfx(pfx);
            } catch (Exception e) {
                throw new GenPFXException("加密解密机异常");
            }
        }else{
            pfxclone = Base64.decode(pfx);
        }

        InputStream in = new ByteArrayInputStream(pfxclone);
        ByteArrayOutputStream out = null;
        PrivateKey privatekey = null;
        java.security.cert.X509Certificate x509cert = null;

        String keyAlias = null;
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(in,password.toCharArray());

            Enumeration enums = ks.aliases();
            // Every key entry is visited and each overwrites the previous values, so with several
            // key entries the last one enumerated is the one rewritten.
            while (enums.hasMoreElements()) {
                String alias = (String) enums.nextElement();
                if (ks.isKeyEntry(alias)) {
                    keyAlias = alias;
                    privatekey = (PrivateKey)ks.getKey(keyAlias, password.toCharArray());
                    x509cert = (java.security.cert.X509Certificate)ks.getCertificate(keyAlias);
                }
            }

            // Only the certificate returned for that alias goes into the new chain, so any further
            // certificates of the entry's chain are not carried over.
            Certificate[] certChain = new Certificate[] { x509cert };

            out = new ByteArrayOutputStream();

            // Setting the entry again under its own alias replaces it in the loaded store, now
            // protected by newPassword, and the store is written with newPassword as well.
            ks.setKeyEntry(keyAlias, privatekey, newPassword.toCharArray(), certChain);
            ks.store(out, newPassword.toCharArray());
        } catch (KeyStoreException e) {
            throw new GenPFXException("产生秘钥容器出错");
        } catch (UnrecoverableKeyException e) {
            // A key that cannot be recovered with the given password is reported as a wrong
            // original password.
            throw new GenPFXException("转换出错原密码不对");
        } catch (NoSuchAlgorithmException e) {
            throw new GenPFXException("PKCS12算法不正确");
        } catch (CertificateException e) {
            throw new GenPFXException("公钥证书不正确");
        } catch (IOException e) {
            throw new GenPFXException(e.getMessage());
        }
        // newencry picks the output form the same way encode does in GenPFX.
        if (newencry){
            try {
                return EncryUtil.EncryPfx(out.toByteArray());
            } catch (Exception e) {
                throw new GenPFXException("加密机机密异常");
            }
        }
        return new String(Base64.encode(out.toByteArray()));
    }


    /**
     * Writes the store to the file path in dir instead of returning it; unlike the other overload
     * it does not check keyMap first.
     */
    public static void GenPFX(String userid,String password,String certSignBuf,String dir) throws Exception{
        KeyStore ks = null;
        X509Certificate cert = null;
        OutputStream out = null;
        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null,password.toCharArray());

            cert = X509Certificate.getInstance(certSignBuf);
            String alias = cert.getSerialNumber().toString(16).toUpperCase();
            Certificate[] certChain = new Certificate[] { cert };
            KeyPair kp = keyMap.get(userid);

            // finally closes the file on every path; an IOException from close leaves uncaught,
            // which is why the method declares Exception.
            out = new FileOutputStream(dir);
            ks.setKeyEntry(alias, kp.getPrivate(), password.toCharArray(), certChain);
            ks.store(out, password.toCharArray());
        } catch (KeyStoreException e) {
            throw new GenPFXException("产生秘钥容器出错");
        } catch (NoSuchAlgorithmException e) {
            throw new GenPFXException("PKCS12算法不正确");
        } catch (CertificateException e) {
            throw new GenPFXException("公钥证书不正确");
        } catch (IOException e) {
            throw new GenPFXException(e.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
        // As in the other overload, the pair is dropped only after the store was written and the
        // file closed.
        keyMap.remove(userid);
    }
}
