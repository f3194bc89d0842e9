/*
 * Reads itrusca.xml from the fixed client path on every call to getCAConfigration and returns its
 * provider list and default PIN. Errors are logged, never thrown.
 */
package com.obrenor.kingdee;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 解析客户端配置文件 itrusca.xml
 */
public class CAConfParser {
	private static final Logger log = Logger.getLogger(CAConfParser.class);

	private static final CAConfParser instance = new CAConfParser();

	public static CAConfParser getInstance() {
		return instance;
	}

	public CAConfigration getCAConfigration() {
		Map<String, String> providers = null;
		String defaultKeyPin = null;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(ClientCAConstant.CLIENT_CFG));
			NodeList nodes = doc.getElementsByTagName("provider");
			// LinkedHashMap keeps document order. A repeated provider name keeps its first
			// position but takes the later library.
			providers = new LinkedHashMap<String, String>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element provider = (Element) nodes.item(i);
				providers.put(provider.getAttribute("name"), provider.getAttribute("library"));
			}
			NodeList pins = doc.getElementsByTagName("defaultKeyPin");
			if (pins.getLength() > 0) {
				// Only the first defaultKeyPin element counts, with surrounding whitespace
				// trimmed.
				defaultKeyPin = pins.item(0).getTextContent().trim();
			}
		} catch (Exception e) {
			log.error("读取客户端配置文件失败：" + ClientCAConstant.CLIENT_CFG, e);
		}
		// If parsing failed, providers is null or only partly filled, and defaultKeyPin may be
		// null.
		return new CAConfigration(providers, defaultKeyPin);
	}
}
