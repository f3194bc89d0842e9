/*
 * Verifies RSA signatures against X.509 certificates and also encrypts, decrypts and parses
 * certificates. The certificate is either passed in or looked up by serial number through CertDao.
 * The constructor stores a config path and triggers init once per class load; init registers
 * BouncyCastle and loads SVS settings into static fields that every instance shares. Serial-number
 * verification either hands the work to a remote SVS service when USED is "true", or decodes the
 * stored certificate, runs the CVM check, then calls compatibleVerify. compatibleVerify does the
 * PKCS#1 signature check by hand: raw RSA, unpadding, DigestInfo parsing, then hash comparison.
 */
package com.obrenor.pki.rsa;

import com.obrenor.itrusonej.exception.NetonejExcepption;
import com.obrenor.itrusonej.http.client.SVSClient;
import com.obrenor.kingdee.ServerCAConstant;
import com.obrenor.kingdee.service.CVMService;
import com.obrenor.kingdee.util.CertDao;
import com.obrenor.kingdee.util.CertInfo;
import com.obrenor.security.rsa.RSACore;
import com.obrenor.security.rsa.RSAPadding;
import com.obrenor.security.util.DerInputStream;
import com.obrenor.security.util.DerValue;
import com.obrenor.security.x509.AlgorithmId;
import com.obrenor.util.Base64;
import com.obrenor.util.NoMatchingException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class obreNorRSAAPI {

	private static Logger log = Logger.getLogger(obreNorRSAAPI.class);

	/**
	 * Captures the value after an OU entry of the form "UID:" and up to the next comma, allowing
	 * at most one whitespace around "=" and ":". For example "OU=UID:12345,CN=x" yields "12345". A
	 * value with no comma after it is not matched.
	 */
	private static String regex = "(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},)";

	public static String serverConfigPath = null;
	/**
	 * Set to true at the end of init even when the properties file failed to load, so later
	 * constructors do not retry loading.
	 */
	private static boolean flag = false;// 是否已经加载svs_used
	private static String svs_host;
	private static String svs_port;
	/**
	 * Compared case-insensitively with "true". A missing key or a failed load leaves it null,
	 * which selects local verification.
	 */
	private static String svs_used;

	/**
	 * Rejects a null or empty path. The path goes into a static field, so the last constructed
	 * instance's path is the one all instances see.
	 */
	public obreNorRSAAPI(String path) {
		if (path == null || path.equalsIgnoreCase("")) {
			throw new RuntimeException("服务端配置文件路径为空");
		} else {
			serverConfigPath = path;
			if (!flag) { // 是否已经加载svs_used
				init();
			}
		}
	}

	public void init() {
		// Adds the provider only when no "BC" provider is registered, so repeated init calls do
		// not stack providers. Later CertificateFactory lookups name "BC" and fail without it.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
			// 动态加载绑定BouncyCastle
			if (Security.getProvider("BC") == null)
				log.error("BC provider not installed");
			else
				log.info("BC is installed.");
		}
		Properties prop = new Properties();
		try {
			// Settings come from ServerCAConstant.ITRUSONE_CFG, not from serverConfigPath.
			InputStream in = new FileInputStream(ServerCAConstant.ITRUSONE_CFG);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			svs_used = prop.getProperty("USED");
			svs_host = prop.getProperty("HOST");
			svs_port = prop.getProperty("PORT");
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		flag = true;
	}

	/**
	 * 数字签名验证
	 * 
	 * @param plaintext
	 *            - 原文（信)
	 * @param signature
	 *            - 签名值，此为二进制值
	 * @param cert
	 *            - 使用公钥验证签名,指定的证书
	 * @return 验签成功返回 201，验签失败返回 204；证书检查（CVM）失败时返回其错误码，只有CVM ok后才进行验签
	 * @throws Exception
	 */
	public int verify(byte[] plaintext, byte[] signature, X509Certificate cert)
			throws Exception {
		// Empty or null input throws instead of returning a status code.
		if (plaintext == null || plaintext.length == 0) {
			log.error("原文为空");
			throw new RuntimeException("传入原文为空");
		}
		if (signature == null || signature.length == 0) {
			log.error("传入签名值为空");
			throw new RuntimeException("传入签名值为空");
		}
		/**
		 * 验证证书
		 */
		int ret = CVMService.doCVMforUAP(cert);
		// Any non-zero CVM result is returned unchanged; the signature is checked only when the
		// certificate passes.
		if (ret != 0) {
			return ret;
		}
		/**
		 * 使用证书公钥 验证原文，与签名值是否一致
		 */
		boolean flag = compatibleVerify(plaintext, signature,
				cert.getPublicKey());
		if (flag) {
			log.info("签名验证成功201");
			return 201;
		} else {
			log.error("签名验证失败204");
			return 204;
		}
	}

	/**
	 * 根据证书序列号取证书，用于数字签名验证
	 * 
	 * @param serialNumber
	 *            使用证书sn取证书
	 * @param plaintext
	 *            原文(信)即：数据源
	 * @param signature
	 *            签名值 byte[]二进制值
	 * @param needLogged
	 *            没有使用
	 * @return 成功 返回 201；未找到证书 221，证书吊销 206，验签失败 204，其余为证书检查或SVS返回的错误码
	 */
	public int verify(String serialNumber, byte[] plaintext, byte[] signature,
			boolean needLogged) throws Exception {
		if (plaintext == null || plaintext.length == 0) {
			log.error("原文为空");
			throw new RuntimeException("传入原文为空");
		}
		if (signature == null || signature.length == 0) {
			log.error("传入签名值为空");
			throw new RuntimeException("传入签名值为空");
		}
		/**
		 * 根据序列号取证书
		 */
		CertDao certdao = new CertDao();
		CertInfo certinfo = null;
		// 去掉ICA序列号的前面的00
		serialNumber = getICAValidSerialNumber(serialNumber);
		certinfo = certdao.findBySerialNumber(serialNumber);
		// A missing record and a record without a signing certificate both give 221.
		String certBuf = certinfo == null ? null : certinfo.getCertSignBuf();
		if (certBuf == null) {
			log.error("未找到有效证书");
			return 221;
		}
		// Revocation is judged from the stored status, case-insensitively. A null status skips
		// this check.
		if (certinfo.getStatus() != null && certinfo.getStatus().equalsIgnoreCase("REVOKE")) {
			log.error("证书被吊销：" + certinfo.getStatus());
			return 206;
		}
		log.info("certBuf:" + certBuf);
		// Each path in this SVS branch returns or throws, so local verification below runs only
		// when SVS is not enabled.
		if ("true".equalsIgnoreCase(svs_used)) {
			log.info("使用ItrusOne SVS验签");
			SVSClient svsClient = new SVSClient();
			svsClient.initClient(svs_host, svs_port);
			int retcode = 0;
			String svsmsg = "";
			try {
				retcode = svsClient.verifyPKCS1(new String(plaintext),
						com.obrenor.util.Base64.encode(signature), certBuf);
				log.info("SVS return " + retcode);
			} catch (NetonejExcepption e) {
				retcode = e.getErrCode();
				svsmsg = e.getMessage();
				log.error("SVS return retcode= " + retcode);
				log.error("SVS return Message= " + e.getMessage());
			} finally {
				// The client is released in finally, so it is freed even when verifyPKCS1 throws.
				svsClient.releaseClient();
			}
			if (retcode == 200) {// 200 验证成功，
				log.info("验证201");
				return 201;
			}
			String errmsg = "";
			// Maps SVS codes to this API's codes. -1, 400 and 500 throw; 800 gives 204; the chain
			// codes give 212 (for example 819 → 212); 809–812 give 207; 823 gives 206; any other
			// code gives 304.
			switch (retcode) {
			case -1:
				errmsg = "未定义错误，  检查SVS服务器是否连通";
				log.error("SVS return:" + retcode);
				log.error(errmsg);
				throw new RuntimeException(errmsg);
			case 400:
				errmsg = "SVS参数错误";
				log.error("SVS return:" + retcode);
				log.error(errmsg);
				throw new RuntimeException(errmsg);
			case 500:
				errmsg = "SVS服务内部错误";
				log.error("SVS return:" + retcode);
				log.error(errmsg);
				throw new RuntimeException(errmsg);
			case 800:
				errmsg = "验签失败，原文和签名值不匹配";
				log.error("SVS return:" + retcode);
				log.error(errmsg);
				return 204;
			case 802:
			case 818:
			case 819:
			case 821:
			case 822:
			case 850:
				errmsg = "证书链不完整";
				log.error("SVS return:" + retcode);
				log.error(errmsg);
				return 212;
			case 809:
			case 810:
			case 811:
			case 812:
				errmsg = "证书过期或者未生效";
				log.error("SVS return:" + retcode);
				log.error(errmsg);
				return 207;
			case 823:
				errmsg = "证书已吊销";
				log.error("SVS return:" + retcode);
				log.error(errmsg);
				return 206;
			default:
				log.error("SVS return:" + retcode);
				log.error(svsmsg);
				return 304;
			}
		}
		ByteArrayInputStream bais = null;
		CertificateFactory cf = null;
		X509Certificate x509Cert = null;
		// The stored buffer holds a Base64 certificate, which is decoded before parsing.
		bais = new ByteArrayInputStream(Base64.decode(certBuf));
		cf = CertificateFactory.getInstance("X.509", "BC");

		// An empty decoded buffer skips parsing and falls through to 210.
		if (bais.available() > 0) {
			x509Cert = (X509Certificate) cf.generateCertificate(bais);

			// Same CVM-then-signature order as the certificate overload.
			int ret = CVMService.doCVMforUAP(x509Cert);
			if (ret != 0) {
				return ret;
			}
			boolean flag = compatibleVerify(plaintext, signature,
					x509Cert.getPublicKey());
			if (flag) {
				log.info("签名验证成功201");
				return 201;
			}
			else {
				log.error("签名验证失败204");
				return 204;
			}
		}
		log.error("签名验证异常:" + 210);
		return 210;
	}

	/**
	 * 根据证书号从取证书
	 * @param serialNumber 证书序列号
	 * @return 证书的编码（DER），未找到时返回 null
	 * @throws Exception
	 */
	public byte[] exportCertificate(String serialNumber) throws Exception {
		CertDao certdao = new CertDao();
		// This placeholder is replaced by the lookup result, which may be null.
		CertInfo certinfo = new CertInfo();
		// 去掉ICA序列号的前面的00
		serialNumber = getICAValidSerialNumber(serialNumber);
		certinfo = certdao.findBySerialNumber(serialNumber);
		if (certinfo != null) {
			String certBuf = certinfo.getCertSignBuf();
			log.info("exportCertificate>>>certBuf:" + certBuf);
			// An empty string is treated like a missing certificate.
			if (certBuf != null && !certBuf.equals("")) {
				ByteArrayInputStream bais = null;
				CertificateFactory cf = null;
				X509Certificate x509Cert = null;
				bais = new ByteArrayInputStream(Base64.decode(certBuf));
				cf = CertificateFactory.getInstance("X.509", "BC");

				if (bais.available() > 0) {
					x509Cert = (X509Certificate) cf.generateCertificate(bais);
					// The stored bytes are parsed and re-encoded, so the caller receives the
					// certificate's DER encoding.
					return x509Cert.getEncoded();
				}
			}
			// Also reached when the decoded buffer is empty.
			log.error("certBuf is null 未找到证书");
		}

		log.error("exportCertificate>>>certBuf:null");
		return null;
	}

	/**
	 * 对证书进行有效性验证。
	 * @param userCert 指定的证书
	 */
	public int verifyCert(X509Certificate userCert) {
		log.debug("verifyCert()>>");
		return CVMService.doCVMforUAP(userCert);
	}

	/**
	 *  利用RSA/ECB/PKCS1Padding加密机制对消息进行加密
	 * @param encryptCert 加密证书，使用证书的公钥加密
	 * @param sourceMsg 待加密的原文
	 * @return 加密后的消息密文，失败时返回 null
	 */
	public byte[] MessageEncrypt(X509Certificate encryptCert, byte[] sourceMsg) {
		log.debug("MessageEncrypt(X509Certificate encryptCert, byte[] sourceMsg)>>");
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Initializing with the certificate uses its public key. PKCS#1 v1.5 limits the input
			// to the modulus length minus 11 bytes: a 2048-bit key takes at most 245 bytes, and
			// longer input ends in IllegalBlockSizeException and a null result.
			cipher.init(Cipher.ENCRYPT_MODE, encryptCert);
			byte[] ecrpMsg = cipher.doFinal(sourceMsg);
			return ecrpMsg;
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			log.error(e.getMessage(), e);
		} catch (InvalidKeyException e) {
			log.error(e.getMessage(), e);
		} catch (IllegalBlockSizeException e) {
			log.error(e.getMessage(), e);
		} catch (BadPaddingException e) {
			log.error(e.getMessage(), e);
		}

		log.error("加密失败 return null");
		return null;
	}

	/**
	 * 利用RSA/ECB/PKCS1Padding加密机制对消息密文进行解密
	 * @param pfxFilePath pfx 证书路径
	 * @param password pfx 证书密码
	 * @param keyAlias 预留字段，没有使用
	 * @param encryptBuf 待解密的内容
	 * @return 原文，失败时返回 null
	 */
	public byte[] MessageDecrypt(String pfxFilePath, String password,
			String keyAlias, byte[] encryptBuf) {
		try {
			FileInputStream fis = new FileInputStream(pfxFilePath);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try {
				// The same password opens both the keystore and each private key.
				keyStore.load(fis, password.toCharArray());
			} finally {
				fis.close();
			}
			Enumeration<String> aliases = keyStore.aliases();
			// Tries each key entry in alias order and returns the first successful decryption.
			// Per-key failures are logged and the next alias is tried. NoSuchAlgorithmException
			// from getKey or Cipher.getInstance leaves the loop through the outer catch and
			// returns null.
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					try {
						PrivateKey key = (PrivateKey) keyStore.getKey(alias,
								password.toCharArray());
						Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						cipher.init(Cipher.DECRYPT_MODE, key);
						// update buffers the ciphertext; doFinal with no arguments then runs the
						// RSA decryption on the buffered bytes.
						cipher.update(encryptBuf);
						byte[] sourceMsg = cipher.doFinal();
						return sourceMsg;
					} catch (UnrecoverableKeyException e) {
						log.error(e.getMessage(), e);
					} catch (NoSuchPaddingException e) {
						log.error(e.getMessage(), e);
					} catch (InvalidKeyException e) {
						log.error(e.getMessage(), e);
					} catch (IllegalBlockSizeException e) {
						log.error(e.getMessage(), e);
					} catch (BadPaddingException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (KeyStoreException e) {
			log.error(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		log.error("解密失败 return null");
		return null;
	}

	/**
	 * 将证书编码的字节数组解析为X509Certificate
	 * @param certificate 证书的编码字节
	 * @return X509证书，失败时返回 null
	 */
	public X509Certificate getX509CertificateFormBytes(byte[] certificate) {
		ByteArrayInputStream bais = null;
		CertificateFactory cf = null;
		X509Certificate x509Cert = null;
		bais = new ByteArrayInputStream(certificate);
		try {
			cf = CertificateFactory.getInstance("X.509", "BC");

			// An empty array returns null without calling the factory.
			if (bais.available() > 0) {
				x509Cert = (X509Certificate) cf.generateCertificate(bais);
				log.info("getX509CertificateFormBytes success ");
				return x509Cert;
			}

		} catch (CertificateException e) {
			log.error("CertificateException getX509CertificateFormBytes失败 ");
			log.error(e.getMessage(), e);
			return null;
		} catch (NoSuchProviderException e) {
			log.error("NoSuchProviderException getX509CertificateFormBytes失败");
			log.error(e.getMessage(), e);
			return null;
		}

		return null;
	}

	/**
	 * 获取系统时间 得到系统当前时间
	 */
	@SuppressWarnings("unused")
	private static String getCurrentTime() {
		String currentTime = "";
		// 得到日期
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		Calendar date = Calendar.getInstance();
		Date currentDate = date.getTime();
		String sysDate = formatter.format(currentDate);
		// 得到时间
		DateFormat format1 = new SimpleDateFormat("HH点mm分ss秒");
		Date time = new Date();
		String sysTime = format1.format(time);
		// 合成日期与时间
		currentTime = sysDate + sysTime;
		return currentTime;
	}

	/**
	 * 取客户编号 根据证书subjectDN方法得到客户编号
	 */
	@SuppressWarnings("unused")
	private static String getUserID(X509Certificate cert)
			throws NoMatchingException {

		Pattern p = Pattern.compile(regex);
		Matcher match = p.matcher(cert.getSubjectX500Principal().getName());
		// Only the first match is returned; null means the subject DN has no matching OU=UID
		// entry.
		if (match.find()) {
			return match.group(0);
		} else {
			return null;
		}
	}

	/**
	 * 将序列号补齐为偶数位并去掉ICA序列号前面的00，转成大写，与数据库统一化
	 */
	public static String getICAValidSerialNumber(String serialNumber) {
		if (serialNumber == null)
			return null;
		// Pads an odd-length hex string to whole bytes first, so "0ab12" becomes "00ab12". A
		// leading "00" pair is then dropped, giving "AB12". Only one such pair is removed.
		if (serialNumber.length() % 2 == 1)
			serialNumber = "0" + serialNumber;
		if (serialNumber.startsWith("00"))
			return serialNumber.substring(2).toUpperCase();
		return serialNumber.toUpperCase();
	}

	/**
	 * Verifies a PKCS#1 v1.5 signature by hand and returns true only when every step succeeds. The
	 * steps are: apply the raw public-key operation, strip block-type-1 padding, parse the
	 * DigestInfo, hash the plaintext with the algorithm named there, and compare digests. Padding,
	 * parsing, algorithm and key errors are logged and give false. The cast requires an RSA public
	 * key.
	 */
	@SuppressWarnings("deprecation")
	private boolean compatibleVerify(byte[] plaintext, byte[] signature,
			PublicKey publicKey) {

		try {
			// Re-parses the encoded key with BouncyCastle only to read the modulus.
			ASN1InputStream asn1In = new ASN1InputStream(publicKey.getEncoded());
			DERObject derObj = asn1In.readObject();
			SubjectPublicKeyInfo pkInfo = SubjectPublicKeyInfo
					.getInstance((ASN1Sequence) derObj);
			RSAPublicKeyStructure pubk = RSAPublicKeyStructure
					.getInstance(pkInfo.getPublicKey());
			BigInteger mod = pubk.getModulus();

			// Getting the byte length of the modulus
			int byteLength = RSACore.getByteLength(mod);
			RSAPadding padding = RSAPadding.getInstance(RSAPadding.PAD_BLOCKTYPE_1,
					byteLength, null);
			// Raw RSA with the public exponent recovers the padded block that was signed.
			byte[] rsaByte = RSACore.rsa(signature, (RSAPublicKey) publicKey);

			log.debug("验签成功");
			// A block without valid type-1 padding throws BadPaddingException, which gives false.
			byte[] unpadRsaByte = padding.unpad(rsaByte);
			log.debug("unpading success");
			DerInputStream derInput = new DerInputStream(unpadRsaByte);
			// A DigestInfo is a SEQUENCE of an AlgorithmIdentifier and an OCTET STRING digest.
			// Exactly two elements and no trailing bytes are accepted.
			DerValue[] derValues = derInput.getSequence(2);
			if (derValues.length != 2 || derInput.available() != 0) {
				log.error("decodeSignature失败，SEQUENCE length error");
				throw new IOException("SEQUENCE length error");
			}

			AlgorithmId algorithmId = AlgorithmId.parse(derValues[0]);
			// Non-null encoded parameters raise IOException, which the catch turns into false.
			if (algorithmId.getEncodedParams() != null) {
				log.error("hash算法解析失败");
				throw new IOException("Unexpected AlgorithmId parameters");
			}

			String oid = algorithmId.getOID().toString();
			// The OID is mapped to a MessageDigest name, so the plaintext is hashed with the same
			// algorithm the signer declared.
			String hashAlgorithm = AlgorithmId.get(oid).toString();
			MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
			md.update(plaintext);
			byte[] digest = md.digest();
			byte[] signedDigest = derValues[1].getOctetString();
			// A digest of a different value or length gives false.
			if (!Arrays.equals(signedDigest, digest)) {
				return false;
			}
		} catch (InvalidKeyException e) {
			log.error(e.getMessage(), e.getCause());
			return false;
		} catch (InvalidAlgorithmParameterException ex) {
			// A parameter error is re-raised as InvalidKeyException only so it is logged like the
			// other key errors before returning false.
			try {
				throw new InvalidKeyException(ex.getMessage());
			} catch (InvalidKeyException e) {
				log.error(e.getMessage(), e.getCause());
				return false;
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e.getCause());
			return false;
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e.getCause());
			return false;
		} catch (BadPaddingException e) {
			log.error(e.getMessage(), e.getCause());
			return false;
		}
		return true;
	}
}
