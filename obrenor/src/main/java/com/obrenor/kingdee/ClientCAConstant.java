package com.obrenor.kingdee;

import com.obrenor.pki.rsa.obreNorUsbKey;

/**
 * 客户端配置
 */
public interface ClientCAConstant {
	static final String LINE_SPARATOR = System.getProperty("line.separator");
	static final String FILE_SPARATOR = System.getProperty("file.separator");
	/**
	 * system32 folder inside the Windows folder named by SystemRoot; null where SystemRoot is unset.
	 */
	static final String WINDOWS_SYSTEM32 = System.getenv("SystemRoot") == null ? null
			: System.getenv("SystemRoot").concat(FILE_SPARATOR).concat("system32");
	/**
	 * Built when this interface is first initialized. The clientConfigPath value at that moment is
	 * kept for good.
	 */
	static final String CLIENT_CFG = obreNorUsbKey.clientConfigPath.concat(FILE_SPARATOR).concat("itrusca.xml");
}
