/*
 * Holder built only within this package by CAConfParser. Either field may be null when reading
 * failed, and the map is returned as is.
 */
package com.obrenor.kingdee;

import java.util.Map;

/**
 * itrusca.xml 中的客户端配置
 */
public class CAConfigration {

	/**
	 * provider名称 -> PKCS#11库文件名，按配置文件中的顺序
	 */
	private final Map<String, String> providers;

	/**
	 * KEY发放时的初始PIN码
	 */
	private final String defaultKeyPin;

	CAConfigration(Map<String, String> providers, String defaultKeyPin) {
		this.providers = providers;
		this.defaultKeyPin = defaultKeyPin;
	}

	public Map<String, String> getProviders() {
		return providers;
	}

	public String getDefaultKeyPin() {
		return defaultKeyPin;
	}
}
