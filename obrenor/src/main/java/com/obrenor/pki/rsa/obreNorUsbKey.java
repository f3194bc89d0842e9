/*
 * Drives an RSA signing token through a raw PKCS#11 interface and ties it to one user certificate
 * read from the token. isUsbKeyExistent finds the token and keeps its first slot. checkPasswd
 * opens a session, logs in with the PIN and finds the matching private key handle. The certificate
 * is chosen by the UID value in its subject OU. sign builds the SHA-1 DigestInfo and PKCS#1 type 1
 * padding in software, then asks the token for a raw RSA operation. The PKCS#11 instance, slot,
 * session, certificate, UID and key handle are all static, so every instance shares them, and the
 * calls only work in that order.
 */
package com.obrenor.pki.rsa;

import com.obrenor.kingdee.CAConfParser;
import com.obrenor.kingdee.CAConfigration;
import com.obrenor.kingdee.service.SunPkcs11Service;
import com.obrenor.kingdee.ui.ListDialog;
import com.obrenor.security.rsa.RSAPadding;
import com.obrenor.security.util.DerOutputStream;
import com.obrenor.security.util.DerValue;
import com.obrenor.security.util.ObjectIdentifier;
import com.obrenor.security.x509.AlgorithmId;
import com.obrenor.util.Base64;
import com.obrenor.util.DataUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Because all connection state is static, two instances cannot hold different tokens or sessions;
 * constructing a new instance also overwrites the static configuration path.
 */
public class obreNorUsbKey {

    /**
     * 记录日志
     */
    private static final Logger log = Logger.getLogger(obreNorUsbKey.class);

    /**
     * 用户标识正则表达式
     */
    private static final String regexForUserIdentifier = "(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},)";

    /**
     * PKCS11规范常量
     */
    private static final long CKU_USER = 1L;

    /**
     * PKCS11规范常量
     */
    private static final long CKF_SERIAL_SESSION = 4L;

    /**
     * PKCS11规范常量
     */
    private static final long CKF_RW_SESSION = 2L;

    /**
     * 证书配置信息
     */
    private static CAConfigration config = null;

    /**
     * PKCS11接口实例
     */
    private static PKCS11 pkcs11 = null;

    /**
     * KEY节点号
     */
    private static long slot = -1L;

    /**
     * 用户标识
     */
    private static String userID = null;

    /**
     * 用户证书实例
     */
    private static Certificate userCert = null;

    /**
     * 是否初始化过
     */
    public static boolean flag = false;

    /**
     * Loads the CA configuration from the parser singleton and sets the static flag, so later
     * instances skip the reload; checkPasswd needs config for its default PIN test.
     */
    public void init() {
        config = CAConfParser.getInstance().getCAConfigration();
        flag = true;
    }

    /**
     * 客户端配置文件
     */
    public static String clientConfigPath = null;

    /**
     * 客户端程序当前登录PIN码使用到的会话ID
     */
    private static long sessionid = 0L;

    public obreNorUsbKey(String path) {
        // Only a null or empty path is rejected; any other string is stored as is.
        if (null != path && !path.equalsIgnoreCase("")) {
            clientConfigPath = path;
        }
        else {
            throw new RuntimeException("客户端配置文件路径为空");
        }
    }

    public boolean isUsbKeyExistent() {
        log.debug(">>isUsbKeyExistent()");
        if (!flag) {
            init();
        }
        pkcs11 = SunPkcs11Service.getPKCS11();
        if (pkcs11 != null) {
            log.debug("获得PKCS11实例");
            try {
                // Passing true asks only for slots that have a token present; with two tokens
                // inserted, only keyslot[0] is used.
                long[] keyslot = pkcs11.C_GetSlotList(true);
                if (keyslot != null && keyslot.length > 0) {
                    slot = keyslot[0];
                    log.debug("solt=" + slot);
                    return true;
                }
            }
            catch (PKCS11Exception e) {
                log.error("获取slot失败");
                log.error(e.getMessage(), e);
            }
        }
        log.error("USBKey未插入或未识别");
        // 未插入KEY做一次复位
        this.reset();
        return false;
    }

    /**
     * Requires isUsbKeyExistent to have set pkcs11 and slot first; on success the session id and
     * private key handle are left in the static fields that sign reads.
     */
    public boolean checkPasswd(byte[] passwd) {
        if (!flag) {
            init();
        }
        log.debug(">>checkPasswd(byte[] passwd)");
        if (pkcs11 == null) {
            log.error("USB Key is not existent.");
            throw new RuntimeException("USB Key is not existent.");
        }

        char[] pin = null;
        // A null or empty password becomes a null PIN for C_Login.
        if ((passwd == null) || (new String(passwd).equals(""))) {
            pin = null;
        }
        else {
            String pinStr = new String(passwd);
            // 检查是否使用默认PIN码
            if (config.getDefaultKeyPin().equals(pinStr)) {
                String msg = "你正在使用初始PIN码进行操作，为了安全请尽快修改Key密码。";
                try {
                    javax.swing.JOptionPane.showMessageDialog(null, msg, "警告", javax.swing.JOptionPane.WARNING_MESSAGE);
                }
                catch (Exception e) {
                }
                log.error(msg);
            }
            // Each byte becomes one char, so ASCII PINs pass through unchanged.
            pin = new char[passwd.length];
            for (int i = 0; i < pin.length; i++) {
                pin[i] = (char) (passwd[i]);
            }
        }
        try {
            // A new serial read-write session (flags 4 | 2 = 6) is opened on each call, and its id
            // replaces the stored one.
            sessionid = pkcs11.C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
            pkcs11.C_Login(sessionid, CKU_USER, pin);
            // Private key objects are only visible to a session after user login, so the key
            // search has to follow C_Login.
            this.pair(pkcs11, sessionid);
            log.info(">>PIN码验证通过");
            return true;
        }
        catch (PKCS11Exception e) {
            String p11msg = e.getLocalizedMessage();
            log.error("p11msg：" + p11msg);
            // The error is told apart by the exception's message text, not by a numeric code; this
            // branch retries once with a logout and a fresh login on the same session.
            if ("CKR_USER_ALREADY_LOGGED_IN".equals(p11msg)) {
                try {
                    pkcs11.C_Logout(sessionid);
                    pkcs11.C_Login(sessionid, CKU_USER, pin);
                    // 注销后私钥句柄失效，重新查找
                    this.pair(pkcs11, sessionid);
                    log.info(">>PIN码二次验证通过");
                    return true;
                }
                catch (PKCS11Exception e1) {
                    String p11msg2 = e1.getLocalizedMessage();
                    if ("CKR_PIN_LOCKED".equals(p11msg2)) {
                        String msg = "密码多次输错，KEY已被锁。(CKR_PIN_LOCKED CODE:164)";
                        try {
                            javax.swing.JOptionPane.showMessageDialog(null, "密码多次输错，KEY已被锁", "警告", javax.swing.JOptionPane.WARNING_MESSAGE);
                        }
                        catch (Exception e2) {
                        }
                        log.error(msg);
                    }
                    else {
                        log.error("PIN码二次验证失败，密码错误");
                        log.error(e1.getMessage(), e1);
                    }
                    // Any failure of the retried login ends the call with false, whether or not
                    // the PIN is locked.
                    return false;
                }
                catch (GeneralSecurityException e1) {
                    log.error(e1.getMessage(), e1);
                    return false;
                }
            }
            // Only errors other than "already logged in" reach here, because that branch always
            // returns.
            log.error("checkPasswd failed.", e);
            if ("CKR_PIN_LOCKED".equals(p11msg)) {
                String msg = "密码多次输错，KEY已被锁。(CKR_PIN_LOCKED CODE:164)";
                try {
                    javax.swing.JOptionPane.showMessageDialog(null, "密码多次输错，KEY已被锁", "警告", javax.swing.JOptionPane.WARNING_MESSAGE);
                }
                catch (Exception e2) {
                }
                log.error(msg);
            }
            else {
                log.error("PIN码验证失败，密码错误");
                log.error(e.getMessage(), e);
            }
        }
        catch (CertificateException e) {
            log.error(e.getMessage(), e);
        }
        catch (KeyException e) {
            log.error(e.getMessage(), e);
        }
        // 验证失败
        return false;
    }

    public byte[] exportCertificate() {
        log.debug(">>exportCertificate()");
        // checkUserCert may prompt for a certificate and throws a RuntimeException if none is
        // found, so a null return means only that the encoding failed.
        this.checkUserCert();
        try {
            byte[] certBuff = userCert.getEncoded();
            return certBuff;
        }
        catch (CertificateEncodingException e) {
            log.error("exportCertificate证书失败");
            log.error(">>exportCertificate>>return null");
            return null;
        }
    }

    public byte[] getUserID() {
        log.debug(">>getUserID()");
        if (pkcs11 == null) {
            throw new RuntimeException("USB Key is not existent.");
        }
        this.checkUserCert();

        if (null != userID) {
            // The UID text is turned into bytes with the platform default charset.
            byte[] buffer = userID.getBytes();
            log.debug(">>return [" + userID + "]");
            return buffer;
        }
        else {
            log.error(">>getUserID>>return null");
            return null;
        }
    }

    // 签名方法
    public byte[] sign(byte[] plaintext) {
        log.debug(">>sign(plaintext[HEX:" + DataUtil.transformByteArrayToHexString(plaintext) + "])");
        if (pkcs11 == null) {
            throw new RuntimeException("USB Key is not existent.");
        }

        // check_certDate goes through exportCertificate and checkUserCert, so the certificate is
        // selected here, before pair runs. With 10.5 days left the division gives 10, so signing
        // goes ahead after a warning; 12 hours past expiry truncates toward zero to 0, which still
        // counts as valid.
        long num = check_certDate();
        if (num >= 0 && num <= 30) {
            String msg = "证书有效期还剩余" + num + "天";
            try {
                javax.swing.JOptionPane.showMessageDialog(null, msg, "提示", javax.swing.JOptionPane.WARNING_MESSAGE);
            }
            catch (Exception e) {
                log.info(msg);
            }
        }
        if (num < 0) {
            String msg = "证书已过期";
            try {
                javax.swing.JOptionPane.showMessageDialog(null, msg, "提示", javax.swing.JOptionPane.WARNING_MESSAGE);
            }
            catch (Exception e) {
                log.error(msg);
            }
            log.error("证书过期   签名失败 ");
            return null;
        }

        try {
            // For a 2048-bit key the padded block is 256 bytes. The SHA-1 DigestInfo is 35 bytes
            // (15 header bytes plus a 20-byte digest), so the block is 00 01, then 218 bytes of
            // FF, then 00, then the DigestInfo.
            int keySize = this.getKeySize();
            // getFormateData sets the md and digestOID fields that encodeSignature reads on the
            // next line, so the two calls must stay in this order.
            byte[] digest = getFormateData(plaintext, "SHA1WithRSA");
            byte[] encoded = encodeSignature(digest);
            byte[] padded = pkcs1Pad(encoded, keySize);
            // 取与所选用户证书对应的私钥
            this.pair(pkcs11, sessionid);
            // 每次签名初始化
            pkcs11.C_SignInit(sessionid, new CK_MECHANISM(CKM_RSA_X_509), privateKeyHandle);
            // 签名
            byte[] signature = pkcs11.C_Sign(sessionid, padded);
            log.info("纯签名结果" + Base64.encode(signature));
            log.info(">>sign>>return [HEX:" + DataUtil.transformByteArrayToHexString(signature) + "]");
            return signature;
        }
        catch (PKCS11Exception e) {
            log.error(e.getMessage(), e);
        }
        catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        }
        catch (SignatureException e) {
            log.error(e.getMessage(), e);
        }
        catch (GeneralSecurityException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 证书流水号
     * 
     * @return 证书序列号（十六进制）
     */
    public String GetKeyID() {
        log.info(">>GetKeyID()");
        if (pkcs11 == null) {
            throw new RuntimeException("未插入KEY或者KEY初始化失败");
        }
        this.checkUserCert();

        if (null != userID) {
            // BigInteger.toString(16) gives lowercase hex with no leading zeros; for example,
            // serial 0x0A1B becomes "a1b".
            String serialNumber = ((X509Certificate) userCert).getSerialNumber().toString(16);
            // 返回证书序列号
            serialNumber = serialNumber.replaceAll("[^0-9|^a-f|^A-F]", "");
            log.debug(">>return [" + "Serialnumber:" + serialNumber + "]");
            return serialNumber.trim();
        }
        else {
            log.error(">>GetKeyID()>>return null");
            return null;
        }
    }

    // 验证
    public int verify(byte[] plaintext, byte[] signature) {
        // Return codes: 201 valid, 204 invalid, 304 on an exception, 205 if either input is null.
        // The check runs in software against the selected certificate's public key, not on the
        // token, but it still requires pkcs11 to be set.
        log.info(">>verify(plaintext[HEX:" + Base64.encode(plaintext) + "],signature)" + "[HEX:" + Base64.encode(signature) + "]");
        if (pkcs11 == null) {
            throw new RuntimeException("USB Key is not existent.");
        }
        if ((plaintext != null) && (signature != null)) {
            try {
                Signature verifier = Signature.getInstance("SHA1WithRSA");

                verifier.initVerify(userCert);
                verifier.update(plaintext);
                // 验证签名
                if (verifier.verify(signature)) {
                    // 验证成功
                    log.info(">>return SIGNATURE_VALID:");
                    return 201;
                }

                log.info(">>return SIGNATURE_INVALID:204");
                return 204;
            }
            catch (NoSuchAlgorithmException ex) {
                log.error("return Exception:VERIFICATION_EXCEPTION", ex);
                return 304;
            }
            catch (InvalidKeyException e) {
                log.error(e.getMessage(), e);
            }
            catch (SignatureException e) {
                // A PKCS#11-backed provider wraps the token error two causes deep, so it is
                // unwrapped to log the PKCS11Exception itself.
                if ((e.getCause() != null) && (e.getCause().getCause() != null) && (e.getCause().getCause() instanceof PKCS11Exception)) {
                    PKCS11Exception p11e = (PKCS11Exception) e.getCause().getCause();
                    log.error(p11e.getMessage(), p11e);
                }
                else {
                    log.error(e.getMessage(), e.getCause());
                }
            }
            log.info(">>return VERIFICATION_EXCEPTION:304");
            return 304;
        }

        log.error("plaintext is null or signature is null");
        log.info(">>return SIGNATURE_FORMAT_ERROR:205");
        return 205;
    }

    /**
     * Only drops the stored values; it makes no PKCS#11 call, so nothing is logged out or closed.
     */
    private void reset() {
        userID = null;
        userCert = null;
        pkcs11 = null;
        slot = -1L;
        sessionid = 0L;
        privateKeyHandle = -1L;
    }

    /**
     * Days are computed as milliseconds divided by 86,400,000 and truncated toward zero. A parse
     * failure returns 9999999, which sign treats as far from expiry, so signing still proceeds.
     */
    public long check_certDate() {
        X509Certificate cert = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(exportCertificate()));
        }
        catch (CertificateException e) {
            log.error(e.getMessage(), e.getCause());
        }

        if (cert == null) {
            return 9999999L;
        }
        Date curTime = new Date(); // 获得当前系统时间
        Date certNotAfterdate = cert.getNotAfter();
        int days = (int) ((certNotAfterdate.getTime() - curTime.getTime()) / (1000 * 60 * 60 * 24));
        return days;
    }

    /**
     * 检查证书和用户证书
     */
    private void checkUserCert() {
        try {
            List<Certificate> certList = null;
            try {
                // 一次性获取所有证书
                certList = SunPkcs11Service.getCertificate();
            }
            catch (CertificateException e) {
                log.error(e.getMessage(), e);
            }
            catch (PKCS11Exception e) {
                log.error(e.getMessage(), e);
            }
            if (certList != null) {
                Map<String, Certificate> ncCertMap = new HashMap<String, Certificate>();
                // 检查ID号
                for (Certificate cert : certList) {
                    if (cert == null) // 防止可能出现的nullpoint exception
                        continue;
                    try {
                        X509Certificate x509cert = (X509Certificate) cert;
                        // 解析OU
                        Pattern p = Pattern.compile(obreNorUsbKey.regexForUserIdentifier);
                        Matcher match = p.matcher(x509cert.getSubjectDN().getName());
                        if (match.find()) {
                            String userid = match.group(0);
                            // 存入证书
                            ncCertMap.put(userid, cert);
                        }
                        else {
                            log.error("No matching from the certificate. @SerialNumber: " + x509cert.getSerialNumber().toString(16));
                        }
                    }
                    catch (Exception e) {
                        // 转换失败
                        log.error(e.getMessage());
                    }
                }
                // A single UID is picked silently. If the map is empty, the previous userID and
                // userCert stay unchanged, and the check below only fails if no certificate was
                // ever selected.
                if (ncCertMap.size() == 1) {
                    Map.Entry<String, Certificate> entry = ncCertMap.entrySet().iterator().next();
                    userID = entry.getKey();
                    userCert = entry.getValue();
                }
                else if (ncCertMap.size() > 1) {
                    try {
                        // 有多个证书选择证书
                        userID = (String) javax.swing.JOptionPane.showInputDialog(null, "选择用户证书", "请选择登陆用户", javax.swing.JOptionPane.INFORMATION_MESSAGE, null, ncCertMap.keySet().toArray(), ncCertMap.keySet().toArray()[0]);
                        userCert = ncCertMap.get(userID);
                    }
                    catch (Exception e) {
                        String[] names = ncCertMap.keySet().toArray(new String[ncCertMap.size()]);
                        // Fallback list dialog, used when the Swing input dialog throws.
                        userID = ListDialog.showDialog(null, null, "选择用户证书", "请选择登陆用户", names, names[0], null);
                        userCert = ncCertMap.get(userID);
                    }
                }
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e.getCause());
        }
        if (userCert == null) {
            String msg = "找不到用户证书(Can not find the user certificate for EAS.)";
            try {
                javax.swing.JOptionPane.showMessageDialog(null, "找不到用户证书", "错误", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            catch (Exception e) {
            }
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * PKCS11接口配置项
     */
    public static final long CKM_RSA_X_509 = 3L;

    /**
     * Search template that matches every private key object on the token.
     */
    private static final CK_ATTRIBUTE ATTR_CLASS_PKEY = new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY);

    /**
     * The maximum number of handles returned by the single C_FindObjects call.
     */
    private static final long FINDOBJECTS_MAX = 100L;

    /**
     * Stays -1 until pair finds a key; it is static and is read directly by sign.
     */
    private static long privateKeyHandle = -1L;

    /**
     * Takes the first private key by default. If a certificate is selected, each key's CKA_MODULUS
     * is compared with the certificate's RSA modulus, and the last key that matches wins. With no
     * keys found, the method returns early and the previous handle (or -1) stays.
     */
    private void pair(PKCS11 p11, long session) throws PKCS11Exception, CertificateException, KeyException {
        // 查找私钥对象，保存与用户证书公钥模数相同的私钥句柄，未选证书时保存找到的第一个
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] { ATTR_CLASS_PKEY };
        p11.C_FindObjectsInit(session, attrs);
        long[] privateKeyHandles = p11.C_FindObjects(session, FINDOBJECTS_MAX);
        // Ends the search before any attribute reads, so no find operation is left open on the
        // session.
        p11.C_FindObjectsFinal(session);
        if (privateKeyHandles.length == 0) {
            return;
        }
        long handle = privateKeyHandles[0];
        if (userCert != null) {
            BigInteger userModulus = ((RSAPublicKey) userCert.getPublicKey()).getModulus();
            for (long h : privateKeyHandles) {
                CK_ATTRIBUTE[] modulus = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS) };
                p11.C_GetAttributeValue(session, h, modulus);
                if (modulus[0].getBigInteger().equals(userModulus)) {
                    handle = h;
                }
            }
        }
        privateKeyHandle = handle;
    }

    /**
     * 获取密钥长度
     * 
     * @return 密钥位数，解析失败返回-1
     */
    public int getKeySize() {
        // Precondition: userCert is set. The public key's SubjectPublicKeyInfo is parsed with
        // Bouncy Castle and the modulus bit length is returned, e.g. 2048. Only IOException maps
        // to -1.
        ASN1InputStream is = new ASN1InputStream(userCert.getPublicKey().getEncoded());
        DERObject obj = null;
        try {
            obj = is.readObject();
            ASN1Sequence seq = (ASN1Sequence) obj;
            SubjectPublicKeyInfo pkInfo = SubjectPublicKeyInfo.getInstance(seq);
            RSAPublicKeyStructure pubk = RSAPublicKeyStructure.getInstance(pkInfo.getPublicKey());
            int size = pubk.getModulus().bitLength();
            return size;
        }
        catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return -1;
    }

    // Encode the signature in DigestInfo ASN.1 format
    private byte[] encodeSignature(byte[] digest) throws SignatureException {
        // Builds the DigestInfo SEQUENCE: the digest's AlgorithmIdentifier, then the digest as an
        // OCTET STRING, wrapped with tag 48 (0x30, SEQUENCE).
        try {
            DerOutputStream out = new DerOutputStream();
            new AlgorithmId(this.digestOID).encode(out);
            out.putOctetString(digest);
            DerValue result = new DerValue((byte) 48, out.toByteArray());
            return result.toByteArray();
        }
        catch (IOException e) {
            throw new SignatureException("Invalid encoding", e);
        }
    }

    // PKCS#1 block type 1 padding
    private byte[] pkcs1Pad(byte[] data, int keySize) {
        try {
            // Rounds bits up to whole bytes: 1024 and 1023 both give 128. Eleven bytes are
            // reserved for 00, BT, the final 00 and at least 8 bytes of FF, so a 1024-bit key
            // accepts at most 117 bytes of data.
            int paddedSize = ((keySize + 7) >> 3);
            int maxDataSize = paddedSize - 11;
            if (data.length > maxDataSize) {
                throw new BadPaddingException("Data must be shorter than " + (maxDataSize + 1) + " bytes");
            }

            byte[] padded = new byte[paddedSize];
            // The data is copied to the end first and the header is written from the front; the 00
            // between the padding and the data is the array's default zero.
            System.arraycopy(data, 0, padded, paddedSize - data.length, data.length);
            int psSize = paddedSize - 3 - data.length;
            int k = 0;
            // 00 | BT | PS | 00 | D
            padded[k++] = 0;
            padded[k++] = RSAPadding.PAD_BLOCKTYPE_1; // BT (block type)
            // PS (padding string)
            while (psSize-- > 0) {
                padded[k++] = (byte) 0xFF;
            }
            return padded;
        }
        catch (GeneralSecurityException e) {
            // Rethrown as an unchecked ProviderException, so callers do not declare it.
            throw new ProviderException(e);
        }
    }

    /**
     * The digest object and its OID are kept between getFormateData and encodeSignature within one
     * signature.
     */
    private MessageDigest md;

    private ObjectIdentifier digestOID;

    /**
     * Picks the digest by a case-insensitive name, so sign's "SHA1WithRSA" hits the SHA-1 branch
     * and yields 20 bytes (SHA-256 would give 32). An unknown name throws an unchecked
     * ProviderException.
     */
    private byte[] getFormateData(byte[] plaintext, String algorithm) throws NoSuchAlgorithmException {
        if (algorithm.equalsIgnoreCase("MD5withRSA")) {
            md = MessageDigest.getInstance("MD5");
            digestOID = AlgorithmId.MD5_oid;
        }
        else if (algorithm.equalsIgnoreCase("SHA1withRSA")) {
            md = MessageDigest.getInstance("SHA-1");
            digestOID = AlgorithmId.SHA_oid;
        }
        else if (algorithm.equalsIgnoreCase("MD2withRSA")) {
            md = MessageDigest.getInstance("MD2");
            digestOID = AlgorithmId.MD2_oid;
        }
        else if (algorithm.equalsIgnoreCase("SHA256withRSA")) {
            md = MessageDigest.getInstance("SHA-256");
            digestOID = AlgorithmId.SHA256_oid;
        }
        else if (algorithm.equalsIgnoreCase("SHA384withRSA")) {
            md = MessageDigest.getInstance("SHA-384");
            digestOID = AlgorithmId.SHA384_oid;
        }
        else if (algorithm.equalsIgnoreCase("SHA512withRSA")) {
            md = MessageDigest.getInstance("SHA-512");
            digestOID = AlgorithmId.SHA512_oid;
        }
        else {
            throw new ProviderException("Unknown signature: " + algorithm);
        }
        md.update(plaintext);
        return md.digest();
    }
}
