/*
 * Produces Base64-encoded PKCS#7/CMS signatures over a text message, using a PKCS#12 key store
 * supplied as a string. SignMessage decodes the store (through EncryUtil or plain Base64) and
 * loads it with the PIN. It takes a private key and certificate from the store and hands them to
 * one of two private helpers: an attached CMS signature built with BouncyCastle, or a detached
 * PKCS7SignedData signature whose digest depends on the key algorithm. The static initializer
 * registers the "BC" provider that the attached path names. Failures surface as SignException
 * carrying only a short message.
 */
package com.obrenor.sign;

import com.obrenor.security.x509.AlgorithmId;

import com.obrenor.Exception.SignException;
import com.obrenor.Password.EncryUtil;
import com.obrenor.cms.jcajce.RsaSignerInfoGenerator;
import com.obrenor.security.pkcs.PKCS7SignedData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;

public class SignUtil {

	// 注册BouncyCastle提供者
	static {
		// Registering only when absent avoids adding a second BouncyCastleProvider if one is
		// already installed; the attached path asks for "BC" by name and would get
		// NoSuchProviderException without it.
		if (Security.getProvider("BC") == null) {
			// 判断,如果没有安装BouncyCastle提供者,就安装它
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * 
	 * @param pfx
	 *            : 证书
	 * @param pwd
	 *            : 证书pin
	 * @param en
	 *            : 是否使用加密机加密过
	 * @param Message
	 *            ：原始数据
	 * @param attched
	 *            : true-Attached : false-Detached
	 * @return
	 * @throws SignException
	 */
	public static byte[] SignMessage(String pfx, String pwd, boolean en, String Message, boolean attched)
			throws SignException {

		// 1. 得到证书数据的字节数组
		byte[] bytesPfx = null;
		// en selects how the pfx string is unpacked: true routes it through EncryUtil.DecodePfx
		// and turns any failure into one SignException, false treats it as plain Base64 of the
		// PKCS#12 bytes.
		if (en) {
			try {
				bytesPfx = EncryUtil.DecodePfx(pfx);
			} catch (Exception e) {
				throw new SignException("加密机解密异常");
			}
		} else {
			bytesPfx = Base64.decode(pfx);
		}
		// 2. 装载证书并获得证书和密钥
		ByteArrayInputStream bis = new ByteArrayInputStream(bytesPfx);
		// 1.密钥库(里面保存着证书和密钥)
		PrivateKey privatekey = null;
		X509Certificate x509cert = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// The same pwd serves as the store password here and as the key password below; a
			// wrong value surfaces as IOException or UnrecoverableKeyException and becomes a
			// SignException.
			ks.load(bis, pwd.toCharArray());// pin用来保护证书读取
			String keyAlias = null;
			Enumeration enums = ks.aliases();
			// Every alias is visited and each key entry overwrites the previous one, so with
			// several key entries the last one enumerated wins; with none, both privatekey and
			// x509cert stay null and the signing helpers reject them.
			while (enums.hasMoreElements()) {
				keyAlias = (String) enums.nextElement();
				if (ks.isKeyEntry(keyAlias)) {
					// 获得证书和密钥
					// pin:用来保护密钥读取
					privatekey = (PrivateKey) ks.getKey(keyAlias, pwd.toCharArray());
					x509cert = (X509Certificate) ks.getCertificate(keyAlias);
				}
			}
		} catch (KeyStoreException e) {
			// Each catch keeps only the exception type name as the message; the original exception
			// is not attached as a cause.
			throw new SignException("KeyStoreException");
		} catch (NoSuchAlgorithmException e) {
			throw new SignException("NoSuchAlgorithmException");
		} catch (CertificateException e) {
			throw new SignException("CertificateException");
		} catch (IOException e) {
			throw new SignException("IOException");
		} catch (UnrecoverableKeyException e) {
			throw new SignException("UnrecoverableKeyException");
		}

		// Message.getBytes() uses the platform default charset, so VerifyUtil's oriData.getBytes()
		// must run under the same charset for the detached check to see identical bytes.
		byte[] sigmessage = null;
		// 3.签名开始
		if (attched) {
			// Attached
			sigmessage = SignMessageAttached(privatekey, x509cert, Message.getBytes());
		} else {
			// Detached
			sigmessage = SignMessagedetached(privatekey, x509cert, Message.getBytes());
		}

		// 4. BASE64编码
		return Base64.encode(sigmessage);
	}

	/**
	 * Detached方式
	 * 
	 * @param privatekey：私钥
	 * @param x509cert：certificate
	 * @param originalMessage：原始数据
	 * @return
	 * @throws SignException
	 */
	private static byte[] SignMessagedetached(PrivateKey privatekey, X509Certificate x509cert, byte[] originalMessage)
			throws SignException {

		// SHA256withRSA is the default; an SM2 key, recognized by its algorithm name or by the SM2
		// OID string, switches it to SM3withSM2.
		String signAlgorithm = "SHA256withRSA";

		if (privatekey == null || x509cert == null) {
			throw new SignException("私钥或者证书不能为null");
		}
		// 设置签名摘要算法
		if (privatekey.getAlgorithm().equalsIgnoreCase("SM2")
				|| privatekey.getAlgorithm().equals(AlgorithmId.SM2_oid.toString())) {
			signAlgorithm = "SM3withSM2";
		}

		X509Certificate[] chain = new X509Certificate[1];
		chain[0] = x509cert;
		// 获得签名的对象
		PKCS7SignedData p7Object = null;
		try {
			// Only the digest name before "with" is passed: "SHA256withRSA" gives "SHA256",
			// "SM3withSM2" gives "SM3"; the chain holds just the signer certificate.
			p7Object = new PKCS7SignedData(privatekey, chain, signAlgorithm.substring(0, signAlgorithm.indexOf("with")));
			// The whole message is fed in one update call, and getEncoded then returns the
			// resulting structure.
			p7Object.update(originalMessage, 0, originalMessage.length);
		} catch (InvalidKeyException e) {
			throw new SignException("InvalidKeyException");
		} catch (SecurityException e) {
			throw new SignException("SecurityException");
		} catch (NoSuchProviderException e) {
			throw new SignException("NoSuchProviderException");
		} catch (NoSuchAlgorithmException e) {
			throw new SignException("NoSuchAlgorithmException");
		} catch (SignatureException e) {
			throw new SignException("产生签名值错误");
		}
		return p7Object.getEncoded();
	}

	/**
	 * Attach方式
	 * 
	 * @param privatekey：私钥
	 * @param x509cert：certificate
	 * @param originalMessage：原始数据
	 * @return
	 * @throws SignException
	 */
	private static byte[] SignMessageAttached(PrivateKey privatekey, X509Certificate x509cert, byte[] originalMessage)
			throws SignException {
		byte[] p7signature = null;

		CMSSignedData csd = null;

		// Unlike the detached path, no algorithm is chosen here; the signer info comes from
		// RsaSignerInfoGenerator built on the key and certificate.
		if (privatekey == null || x509cert == null) {
			throw new SignException("私钥或者证书不能为null");
		}
		// 设置证书链
		List certList = new ArrayList();
		CertStore certs = null;
		certList.add(x509cert);
		try {
			// A Collection CertStore from the "BC" provider wraps the single signer certificate so
			// it is embedded in the output; this depends on the provider registered in the static
			// block.
			certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
			// 产生签名
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new RsaSignerInfoGenerator(privatekey, x509cert));
			// 把证书链放入到签名数据中
			gen.addCertificatesAndCRLs(certs);
			// The true flag encapsulates the message bytes inside the SignedData, which is what
			// makes this the attached form.
			csd = gen.generate(new CMSProcessableByteArray(originalMessage), true, "BC");
		} catch (InvalidAlgorithmParameterException e) {
			throw new SignException("InvalidAlgorithmParameterException");
		} catch (NoSuchAlgorithmException e) {
			throw new SignException("NoSuchAlgorithmException");
		} catch (NoSuchProviderException e) {
			throw new SignException("NoSuchProviderException");
		} catch (CertStoreException e) {
			throw new SignException("CertStoreException");
		} catch (CMSException e) {
			throw new SignException("CMSException");
		} catch (OperatorCreationException e) {
			throw new SignException("OperatorCreationException");
		}
		try {
			// Encoding sits in its own try because it is the step that throws IOException.
			p7signature = csd.getEncoded();
		} catch (IOException e) {
			throw new SignException("产生签名值错误");
		}
		return p7signature;
	}
}
