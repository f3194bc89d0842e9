/*
 * Builds the absolute paths of the server-side config files and names the signature and cipher
 * algorithms. Every path is resolved once, when the interface is first used, from a config
 * directory supplied by obreNorRSAAPI.
 */
package com.obrenor.kingdee;

import com.obrenor.pki.rsa.obreNorRSAAPI;

/**
 * 服务器端配置
 */
public interface ServerCAConstant {
	/**
	 * Interface fields are implicitly public, static and final, so these separators are read from
	 * system properties only once.
	 */
	static final String LINE_SPARATOR = System.getProperty("line.separator");
	static final String FILE_SPARATOR = System.getProperty("file.separator");
	/**
	 * Every config path below is built from this directory: the obreNorRSAAPI server config path,
	 * the platform separator, then "itrusservercfg".
	 */
	static final String SERVERCONFIGPATH =  obreNorRSAAPI.serverConfigPath.concat(FILE_SPARATOR).concat("itrusservercfg");
	/**
	 * Log4j settings, CVM XML, server JKS keystore and datasource properties all sit directly
	 * inside SERVERCONFIGPATH.
	 */
	static final String Server_LOG4J_CFG = SERVERCONFIGPATH.concat(FILE_SPARATOR).concat("serverlog4j.properties");
	static final String CVM_CFG = SERVERCONFIGPATH.concat(FILE_SPARATOR).concat("cvm.xml");
	static final String SERVER_JKS = SERVERCONFIGPATH.concat(FILE_SPARATOR).concat("server.jks");
	static final String DBCONFIG = SERVERCONFIGPATH.concat(FILE_SPARATOR).concat("datasource.properties");
	static final String CONFIGNODE_TAGNAME= "ITRUSAPI";
	/**
	 * Names as accepted by the JCA Signature and Cipher getInstance calls.
	 */
	static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";
	static final String ENCRYPTION_ALGORITHM = "RSA/ECB/PKCS1Padding";
}
