/*
 * Verifies RSA PKCS#1 v1.5 signatures, looks up and exports stored certificates, and does RSA
 * envelope encryption and decryption. The constructor stores the config path in a static field and
 * registers the BouncyCastle provider before any method asks CertificateFactory for the "BC"
 * provider. The serial-number verify path normalizes the serial with getICAValidSerialNumber,
 * loads a Base64 certificate through CertDao, checks it with CVMService and then calls
 * compatibleVerify. compatibleVerify applies the raw public-key operation, strips block type 1
 * padding, parses the DigestInfo, hashes the input with the algorithm it names and compares the
 * two digests.
 */
package com.obrenor.pki.rsa;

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

/**
 * 签名验证
 * 
 */
public class obreNorRSAAPI {

	/**
	 * 服务端配置文件路径
	 */
	public static String serverConfigPath =null;

	/**
	 * Static, so it is shared by every instance; once init has run, later constructors skip it.
	 */
	private static boolean flag = false;
	private static Logger log = Logger.getLogger(obreNorRSAAPI.class);
	
	/**
	 * Lookbehind requires "OU=UID:" with at most one space around '=' and ':', and lookahead
	 * requires a following comma. For "CN=A,OU=UID:123,O=B" the match is "123"; if that OU is the
	 * last RDN, with no trailing comma, nothing matches.
	 */
	private static String regex = "(?<=OU\\s{0,1}=\\s{0,1}UID\\s{0,1}:\\s{0,1})[^,]+(?=\\s{0,1},)";


	/**
	 * 构造方法
	 * 
	 * @param configPath
	 *            服务端配置文件路径
	 */
	public obreNorRSAAPI(String configPath) {
		// An empty or null path is rejected with an unchecked exception rather than a return code.
		if(configPath==null||configPath.equalsIgnoreCase("")){
			throw new RuntimeException("服务端配置文件路径为空");
		}else{
			// The field is static, so each new instance replaces the path seen by all instances.
			serverConfigPath =configPath;
		}
		if (!flag) {
			this.init();
		}
	}

	/**
	 * 安装BC安全提供者
	 */
	public void init() {
		// The provider is added only when absent, so repeated calls never register a duplicate;
		// the second lookup confirms the registration took effect.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
			if (Security.getProvider("BC") == null) {
				log.error("BC provider not installed"); //$NON-NLS-1$
			} else {
				log.info("BC is installed."); //$NON-NLS-1$
			}
		}
		flag = true;
	}

	/**
	 * 签名验证
	 * 
	 * @param plaintext
	 *            签名值对应的原文的Byte数组
	 * @param signature
	 *            PKCS#1-v1.5 签名值Byte数组
	 * @param cert
	 *            签名证书
	 * @return 返回值类型int， 201验证成功，204验证失败，207证书过期。
	 */
	public int verify(byte[] plaintext, byte[] signature, X509Certificate cert)throws Exception {		
		
		// Empty input throws instead of returning one of the numeric result codes.
		if((plaintext ==null)||(plaintext.length == 0)){
			log.error("原文为空");
			throw new RuntimeException("传入原文为空");
		}
		
		if((signature ==null)||(signature.length == 0)){
			log.error("传入签名值为空");
			throw new RuntimeException("传入签名值为空");
		}
	
		//证书有效期检查
		try {	        	        
	        // checkValidity throws when the certificate is expired or not yet valid; a null cert
	        // also throws here, and every case maps to 207.
	        cert.checkValidity();
		}catch (Exception e) {
			log.error("证书已过期");
			log.error(e.getMessage(),e);	        
			return 207;
		}		

		//验签 签名验证
		boolean flag = compatibleVerify(plaintext, signature, cert.getPublicKey());
		// This local flag shadows the static field of the same name.
		if (flag) {
			log.info("签名验证成功201");
			return 201;
		} else {
			log.error("签名验证失败204");			
			return 204;
		}
	}
	/**
	 * 按证书序列号查找证书并验证签名
	 * 
	 * @param serialNumber
	 *            证书SerialNumber
	 * @param digest
	 *            签名值对应的原文Byte数组
	 * @param signature
	 *            PKCS#1-v1.5 签名值Byte数组
	 * @return 返回值类型int，201验证成功，204验证失败，205未找到证书，210证书解析错误，221获取证书信息失败，304签名验证异常，其余为证书验证结果
	 */
	public int verify(String serialNumber, byte[] digest, byte[] signature,boolean needLogged) throws Exception {		
		// The digest argument is treated as plaintext: compatibleVerify hashes it again before
		// comparing.
		CertDao certdao =new CertDao();

		if((digest ==null)||(digest.length == 0)){
			log.error("原文为空");
			throw new RuntimeException("传入原文为空");
		}
		
		if((signature ==null)||(signature.length == 0)){
			log.error("传入签名值为空");
			throw new RuntimeException("传入签名值为空");
		}
		CertInfo certinfo =null;			
		// The caller's serial is normalized to the stored form, for example "1a2" becomes "01A2",
		// before the lookup.
		serialNumber =getICAValidSerialNumber(serialNumber);						
		certinfo = certdao.findBySerialNumber(serialNumber);	

		// No stored record for the serial gives 205.
		if (certinfo==null) {          
			return 205;
		}  				          	    

		// 获取CERT
		String certBuf = certinfo.getCertSignBuf();	
		// A record without signing-certificate text gives 221.
		if(certBuf ==null){
			return 221;
		}
		log.info("certBuf:" + certBuf);
		ByteArrayInputStream bais = null;
		CertificateFactory cf = null;
		X509Certificate X509Cert = null;
		bais = new ByteArrayInputStream(Base64.decode(certBuf));
		cf = CertificateFactory.getInstance("X.509", "BC");
		// An empty decoded buffer gives 210 without calling the factory.
		if (bais.available() > 0) {
			X509Cert = (X509Certificate) cf.generateCertificate(bais);
		} else {
			log.error("证书解析错误:210");
			return 210;
		}					
		//证书的验证		
		int ret = CVMService.doCVMforUAP(X509Cert);
		// Any nonzero CVM result is returned unchanged as this method's result, so 0 never reaches
		// the caller from this branch.
		if (ret !=0) {
			return ret;
		}
		// compatibleVerify handles its own checked exceptions, so this catch only sees unchecked
		// ones, such as a key that is not an RSAPublicKey; all become 304.
		try {
			// 验证
			boolean flag = compatibleVerify(digest, signature, X509Cert.getPublicKey());
			if (flag) {
				log.info("签名验证成功201");
				return 201;
			} else {
				log.error("签名验证失败204");				
				return 204;
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			log.error("签名验证异常:304");			
			return 304;
		}		
	}

	/**
	 * 证书导出
	 * 
	 * @param serialNumber
	 *            证书SerialNumber
	 * 
	 * @return 返回值类型 Byte数组
	 */
	public byte[] exportCertificate(String serialNumber) throws Exception {
		CertDao certdao =new CertDao();
		CertInfo certinfo =new CertInfo();
		serialNumber =getICAValidSerialNumber(serialNumber);
		certinfo = certdao.findBySerialNumber(serialNumber);

		if (certinfo!=null) {
			// 获取CERT
			String certBuf = certinfo.getCertSignBuf();
			log.info("exportCertificate>>>certBuf:" + certBuf);
			if(certBuf!=null&&certBuf!=""){
				ByteArrayInputStream bais = null;
				CertificateFactory cf = null;
				X509Certificate X509Cert = null;
				bais = new ByteArrayInputStream(Base64.decode(certBuf));

				cf = CertificateFactory.getInstance("X.509", "BC");

				if (bais.available() > 0) {
					X509Cert = (X509Certificate) cf.generateCertificate(bais);
					// Returns the certificate's DER encoding, re-encoded after parsing the stored
					// Base64 text.
					return X509Cert.getEncoded();
				}
			}
			log.error("certBuf is null 未找到证书");
		}
		log.error("exportCertificate>>>certBuf:null");
		// Null covers a missing record, missing certificate text and an empty decoded buffer
		// alike.
		return null;
	}

	/**
	 * 验证证书
	 * 
	 * @param userCert
	 * 验证证书
	 * @return 证书验证结果，0为通过
	 */
	public int verifyCert(java.security.cert.X509Certificate userCert) {
		log.debug("verifyCert()>>");
		// Returns the CVM result as is; 0 means the certificate passed.
		return CVMService.doCVMforUAP(userCert);
	}

	/**
	 * 信封加密
	 * 
	 * @param encryptCert
	 * 加密证书
	 * @param sourceMsg
	 * 原文数组
	 * @return ecrpMsg 加密后byte数组
	 */
	public byte[] MessageEncrypt(X509Certificate encryptCert, byte[] sourceMsg) {
		log.debug("MessageEncrypt(X509Certificate encryptCert, byte[] sourceMsg)>>");

		try {

			// No provider is named, so the first installed provider that supports the
			// transformation is used; PKCS#1 v1.5 limits input to the modulus length minus 11
			// bytes, for example 245 bytes for a 2048-bit key, and longer input ends in the
			// IllegalBlockSizeException branch.
			Cipher c1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Initializing with the certificate encrypts with its public key.
			c1.init(Cipher.ENCRYPT_MODE, encryptCert);
			byte[] ecrpMsg = c1.doFinal(sourceMsg);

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

		// Every caught failure falls through to a null result.
		log.error("加密失败 return null");		
		return null;
	}

	/**
	 * 信封解密
	 * 
	 * @param pfxFilePath
	 * pfx文件路径
	 * @param password
	 * pfx密码
	 * @param keyAlias
	 * 密钥别名
	 * @param encryptBuf
	 * 加密数组byte[]
	 * 
	 * @return decrpMsg 解密后byte数组
	 * 
	 */
	public byte[] MessageDecrypt(String pfxFilePath, String password, String keyAlias, byte[] encryptBuf) {

		try {
			FileInputStream fis = new FileInputStream(pfxFilePath);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// The stream is closed in finally even when load fails, for example on a wrong
			// password.
			try {
				keyStore.load(fis, password.toCharArray());
			} finally {
				fis.close();
			}
			Enumeration enums = keyStore.aliases();
			while (enums.hasMoreElements()) {
				String alias = (String) enums.nextElement();
				// Only key entries whose alias matches case-insensitively are tried, and the store
				// password is also used as the key password.
				if (keyStore.isKeyEntry(alias) && alias.equalsIgnoreCase(keyAlias)) {
					try {
						PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
						Cipher c1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						c1.init(Cipher.DECRYPT_MODE, key);
						// The RSA cipher collects the input given to update and produces the
						// plaintext only in doFinal.
						c1.update(encryptBuf);
						byte[] sourceMsg = c1.doFinal();
						// The first matching alias that decrypts wins; a failure on one entry is
						// logged and the loop goes on to the next alias.
						return sourceMsg;
					}catch (UnrecoverableKeyException e) {
						log.error(e.getMessage(), e);	 
					}catch (NoSuchPaddingException e) {
						log.error(e.getMessage(), e);
					}catch (InvalidKeyException e) {
						log.error(e.getMessage(), e);
					}catch (IllegalBlockSizeException e) {
						log.error(e.getMessage(), e);
					}catch (BadPaddingException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
					
		}catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		}catch (KeyStoreException e) {
			log.error(e.getMessage(), e);
		}catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
		}catch (CertificateException e) {
			log.error(e.getMessage(), e);
		}catch (IOException e) {
			log.error(e.getMessage(), e);
		}


		// Reached when no alias matched or every attempt failed.
		log.error("解密失败 return null");
		return null;
	}


	/**
	 * 从证书字节流转换为证书
	 * 
	 * @param certificate
	 * 证书字节流
	 * @return X509Certificate 证书实例
	 */
	public X509Certificate getX509CertificateFormBytes(byte[] certificate) {
		ByteArrayInputStream bais = null;
		CertificateFactory cf = null;
		X509Certificate X509Cert = null;
		bais = new ByteArrayInputStream(certificate);		
		try {
			cf = CertificateFactory.getInstance("X.509", "BC");
			// An empty array returns null without reaching the factory.
			if (bais.available() > 0) {
				X509Cert = (X509Certificate) cf.generateCertificate(bais);
			} else {
				return null;
			}
			log.info("getX509CertificateFormBytes success ");
			return X509Cert;
		} catch (CertificateException e) {
			log.error("CertificateException getX509CertificateFormBytes失败 ");
			log.error(e.getMessage(), e);
			return null;
		} catch (NoSuchProviderException e) {
			log.error("NoSuchProviderException getX509CertificateFormBytes失败");
			log.error(e.getMessage(), e);
			return null;
		}

	}

	/**
	 * 获取当前日期时间字符串
	 * 
	 * @return 当前日期时间
	 */
	@SuppressWarnings("unused")
	private static String getCurrentTime() {
		String currentTime = "";
		// The result joins the "yyyy年MM月dd日" date and "HH点mm分ss秒" time with no separator.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		Calendar date = Calendar.getInstance();
		Date currentDate = date.getTime();
		// 以下是获取当前年份、月份、天、小时、分钟、秒
		String sysDate = formatter.format(currentDate);
		DateFormat format1 = new SimpleDateFormat("HH点mm分ss秒");
		Date time = new Date();
		String sysTime = format1.format(time);
		currentTime = sysDate + sysTime;
		return currentTime;
	}


	@SuppressWarnings("unused")
	private static String getUserID(X509Certificate cert)throws NoMatchingException{
		// 从证书主题的 OU=UID:xxx 中取出用户ID
		Pattern p = Pattern.compile(regex);
		// getName returns the RFC 2253 form, which has no spaces after commas, and only the first
		// match is used.
		Matcher match = p.matcher(cert.getSubjectX500Principal().getName());
		if (match.find()) {
			// Because of the lookaround, group 0 holds just the UID text, not the "OU=UID:"
			// prefix.
			return match.group(0);
		}
			
		return null;
	}
	/**
	 * CA序列号转换+大写
	 * 
	 * @param serialNumber
	 * 证书序列号
	 * @return serialnum 转换后序列号
	 */
	@SuppressWarnings("unused")
	public static String getICAValidSerialNumber(String serialNumber) {

		if(serialNumber==null){
			return null;
			}		
		
		// Odd-length hex is padded to whole bytes: "ABC" becomes "0ABC".
		if (serialNumber.length() % 2 == 1) {
			// 0+serialnumber
			serialNumber = "0" + serialNumber;
		}	
		
		// Only one leading "00" pair is removed: "00A1B2" becomes "A1B2", but "0000AB" becomes
		// "00AB".
		if (serialNumber.startsWith("00")) {
			// 00 before serialnumber
			return serialNumber.substring(2).toUpperCase();			
		}
		
		return serialNumber.toUpperCase();			
	}	
	
	/**
	 * RSA Signature 和UAP其他模块原文签名信息相兼容的验签代码
	 * @param plaintext 原文的Byte数组(原文摘要)
	 * @param signature 签名值Byte数组
	 * @param publicKey 签名验证公钥
	 * @return boolean verify result
	 */
	@SuppressWarnings("deprecation")
	private boolean compatibleVerify(byte[] plaintext, byte[] signature, PublicKey publicKey) {
		
	 	 try {
	 		 // The encoded public key is parsed as SubjectPublicKeyInfo only to read the modulus,
	 		 // whose byte length sets the expected padded block size.
	 		 ASN1InputStream asn1In = new ASN1InputStream(publicKey.getEncoded());
	        DERObject derObj = asn1In.readObject();
	        ASN1Sequence seq = (ASN1Sequence) derObj;
			SubjectPublicKeyInfo pkInfo = SubjectPublicKeyInfo.getInstance(seq);
	        RSAPublicKeyStructure pubk = RSAPublicKeyStructure.getInstance(pkInfo.getPublicKey());
	        BigInteger mod = pubk.getModulus();
	        int byteLength = RSACore.getByteLength(mod);
	        RSAPadding padding = RSAPadding.getInstance(RSAPadding.PAD_BLOCKTYPE_1, byteLength, null);
	        // Raw public-key operation on the signature; the cast throws ClassCastException for a
	        // non-RSA key, and that exception leaves this method uncaught.
	        byte[] rsaByte = RSACore.rsa(signature, (RSAPublicKey) publicKey);
	        log.debug("验签成功");
	        // Removes block type 1 padding; a malformed block raises BadPaddingException, which
	        // the catch below turns into false.
	        byte[] unpadRsaByte =  padding.unpad(rsaByte);
	        log.debug("unpading success");
	        
	        // 开始解析DER编码：SEQUENCE { AlgorithmId, OCTET STRING digest }
	        DerInputStream derIn = new DerInputStream(unpadRsaByte);
	        DerValue[] derValues = derIn.getSequence(2);
	        // The recovered block must be a two-element DigestInfo with no trailing bytes.
	        if ((derValues.length != 2) || (derIn.available() != 0)) {
	            log.error("decodeSignature失败，SEQUENCE length error");
	            throw new IOException("SEQUENCE length error");
	        }
	        AlgorithmId algId = AlgorithmId.parse(derValues[0]);
	        // An AlgorithmId carrying encoded parameters is rejected as an IOException, so it
	        // yields false.
	        if (algId.getEncodedParams() != null) {
	            log.error("hash算法解析失败");
	            throw new IOException("Unexpected AlgorithmId parameters");
			}
          String oid = algId.getOID().toString();
	      String hashAlgorithm = AlgorithmId.get(oid).toString();
	      // An unsupported algorithm name raises NoSuchAlgorithmException, which also yields
	      // false.
	      MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
	      md.update(plaintext);
	      byte[] digest = md.digest();
	      byte[] signedDigest = derValues[1].getOctetString();
	      // A valid signature needs the embedded digest to equal the fresh hash of the input byte
	      // for byte.
	      if (!Arrays.equals(signedDigest, digest)) {
			return false;
		 }
	      return true;
	   	}catch (InvalidKeyException e) {
	   		log.error(e.getMessage(), e.getCause());
	   		return false;
		}catch (InvalidAlgorithmParameterException paramEx) {
			// The parameter exception is rethrown as InvalidKeyException and caught at once, so it
			// is logged and ends in false like the other failures.
			try {
				throw new InvalidKeyException(paramEx.getMessage());
			}catch (InvalidKeyException e) {
	 			log.error(e.getMessage(), e.getCause());
	 			return false;
	 		}
		}catch (IOException e) {
  			log.error(e.getMessage(), e.getCause());
  			return false;
 		}catch (NoSuchAlgorithmException e) {
 			log.error(e.getMessage(), e.getCause());
 			return false;
 		}catch (BadPaddingException e) {
 			log.error(e.getMessage(), e.getCause());
 			return false;
 		}
	}
	
}
