/*
 * Verifies Base64-encoded PKCS#7 signatures with SVM, checks the signer certificate with CVM and
 * reports everything as one comma-separated text. Both VerifyMessage overloads follow the same
 * path: decode, verify and parse, rebuild the signer certificate, and run checkCVM. They then
 * append the embedded original text, the certificate number and the CN to the flag/Reason string.
 */
package com.obrenor.verify;

import com.obrenor.cert.X509Certificate;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.cvm.CVM;
import com.obrenor.svm.SVM;
import com.obrenor.svm.SignerAndEncryptedDigest;

import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.util.encoders.Base64;

public class VerifyUtil {

	/**
	 * The original text is turned into bytes with the platform default charset and passed to SVM
	 * with the signature; these must be the same bytes SignMessage signed.
	 */
	public static String VerifyMessage(String oriData, byte[] pkcs7)
			throws SignatureVerifyException, CryptoException, CertificateEncodingException, CertificateException {

		byte[] signature = Base64.decode(pkcs7);// Base64解码
		SignerAndEncryptedDigest saed = SVM.verifyAndParsePkcs7(oriData.getBytes(), signature);// 验证签名

		X509Certificate cert = X509Certificate.getInstance(saed.getSigner());// 得到证书

		// CVM校验证书
		String result = checkCVM(cert);
		// The result reads like flag:true,Reason:…,Original:text,CertNumber:number,CN：name, and
		// the Original part comes from the parsed signature, not from oriData.
		StringBuffer sb = new StringBuffer();
		sb.append(result);
		sb.append(",Original:").append(new String(saed.getOriData()));// 原始文本
		sb.append(",CertNumber:").append(cert.getICASerialNumber());// 证书号
		sb.append(",CN：").append(cert.getSubjectNames().getItem("CN"));// 普通名字
		return sb.toString();
	}

	/**
	 * Passes null as original data, so the text after Original: is whatever SVM extracts from the
	 * signature itself.
	 */
	public static String VerifyMessage(byte[] pkcs7)
			throws SignatureVerifyException, CryptoException, CertificateEncodingException, CertificateException {

		byte[] signature = Base64.decode(pkcs7);// Base64解码
		SignerAndEncryptedDigest saed = SVM.verifyAndParsePkcs7(null, signature);// 验证签名

		X509Certificate cert = X509Certificate.getInstance(saed.getSigner());// 得到证书

		// CVM校验证书
		String result = checkCVM(cert);
		StringBuffer sb = new StringBuffer();
		sb.append(result);
		sb.append(",Original:").append(new String(saed.getOriData()));// 原始文本
		sb.append(",CertNumber:").append(cert.getICASerialNumber());// 证书号
		sb.append(",CN：").append(cert.getSubjectNames().getItem("CN"));// 普通名字
		return sb.toString();
	}

	/**
	 * CVM is reconfigured from cvm.xml on every call; if the file is not on the class path,
	 * getResource returns null and toString throws NullPointerException.
	 */
	private static String checkCVM(X509Certificate cert) {
		// 类路径目录中的空格、中文等在URL中为转义形式，取其解码后的路径
		String path = URI.create(VerifyUtil.class.getClassLoader().getResource("cvm.xml").toString()).getPath();
		CVM.config(path);
		String result = "flag:true,Reason:验证通过。";
		// CVM校验证书
		int ret = CVM.verifyCertificate(cert);
		// Zero keeps the passing result; each listed code gets its own reason, and any other
		// value, including 7, falls to the unknown-error text.
		if (ret != 0) {
			switch (ret) {
			case -1:
				result = "flag:false,Reason:CVM初始化错误，请检查配置文件或给CVM增加支持的CA。";
				break;
			case 1:
				result = "flag:false,Reason:证书已过期。";
				break;
			case 2:
				result = "flag:false,Reason:证书已吊销。";
				break;
			case 3:
				result = "flag:false,Reason:不支持的颁发者。";
				break;
			case 4:
				result = "flag:false,Reason:非法颁发者。";
				break;
			case 5:
				result = "flag:false,Reason:CRL不可用，未知状态。";
				break;
			case 6:
				result = "flag:false,Reason:证书被吊销且已过期。";
				break;
			case 8:
				result = "flag:false,Reason:RA账户不匹配。";
				break;
			default:
				result = "flag:false,Reason:未知错误。";
				break;
			}
		}
		return result;
	}
}
