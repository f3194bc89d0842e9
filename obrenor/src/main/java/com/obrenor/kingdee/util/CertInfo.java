package com.obrenor.kingdee.util;

/**
 * One row of OBRENOR_CERTINFO: user id, serial number, and CERT_SIGN_BUF kept as text.
 */
public class CertInfo {
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	//	用户id
	private String userId;
	
//	序列号
	private String certSerialnumber;
	
//	公钥
	private String certSignBuf;
	
	
	public String getCertSerialnumber() {
		return certSerialnumber;
	}
	public void setCertSerialnumber(String certSerialnumber) {
		this.certSerialnumber = certSerialnumber;
	}
	public String getCertSignBuf() {
		return certSignBuf;
	}
	public void setCertSignBuf(String certSignBuf) {
		this.certSignBuf = certSignBuf;
	}
	
}
