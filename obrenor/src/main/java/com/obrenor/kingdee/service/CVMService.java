/*
 * Server-side certificate check that reloads the CVM configuration from its fixed path before
 * every verification, so config edits apply on the next call.
 */
package com.obrenor.kingdee.service;

import com.obrenor.cvm.CVM;
import com.obrenor.kingdee.ServerCAConstant;

import java.security.cert.X509Certificate;

/**
 * 服务器端证书验证，按 itrusservercfg/cvm.xml 配置
 */
public class CVMService {

	/**
	 * @return CVM验证结果，0为通过
	 */
	public static int doCVMforUAP(X509Certificate cert) {
		CVM.config(ServerCAConstant.CVM_CFG);
		return CVM.verifyCertificate(cert);
	}
}
