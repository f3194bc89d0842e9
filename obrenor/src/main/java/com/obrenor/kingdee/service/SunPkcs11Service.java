/*
 * Loads a PKCS#11 native library named in the CA configuration and picks the first slot that has a
 * token. It then either reads every certificate through the low-level PKCS#11 wrapper, or builds a
 * SunPKCS11 KeyStore from a generated provider config. All state is static and shared: getPKCS11
 * fills p11, slot and p11cfg. getCertificate needs p11 and slot, and getKeystore needs p11cfg, so
 * getPKCS11 must have returned non-null before either is called. Sessions are opened and closed
 * around each certificate read, using one shared session handle.
 */
package com.obrenor.kingdee.service;

import com.obrenor.kingdee.CAConfParser;
import com.obrenor.kingdee.CAConfigration;
import com.obrenor.kingdee.ClientCAConstant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * 封装了Sun Pkcs11Provider服务。<br>
 * 
 */
public class SunPkcs11Service {
	private static final Logger log = Logger.getLogger(SunPkcs11Service.class);
	/**
	 * Marks "no open session".
	 */
	private static final long NULLSESSION = -1L;
	/**
	 * Only one C_FindObjects call is made, so at most the first 100 certificate handles are read.
	 */
	private static final long FINDOBJECTS_MAX = 100L;//FINDOBJECTS返回结果的最大个数
	/**
	 * Search template that matches objects of class certificate; it is reused by every
	 * getCertificate call.
	 */
	private static final CK_ATTRIBUTE ATTR_CLASS_CERT = new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS , 
			PKCS11Constants.CKO_CERTIFICATE);
	
	/**
	 * Read once at class load from the CAConfParser singleton; later config changes are not seen.
	 */
	private static CAConfigration config = CAConfParser.getInstance().getCAConfigration();
	/**
	 * Stays -1 until getPKCS11 finds a slot with a token.
	 */
	private static long slot = -1L; 

	private static PKCS11 p11 = null ;
	private static long session = NULLSESSION;
	/**
	 * Provider config text built by getPKCS11 and consumed by getKeystore.
	 */
	private static String p11cfg = null ;
	
	
	/**
	 * 获取P11实例
	 * @return
	 */
	public static  PKCS11 getPKCS11() {
		PKCS11 pkcs11 = null;
		long[] keyslots = null ;
		// Providers map a provider name to a library file name that is resolved under the Windows
		// System32 directory.
		Map<String , String> providers= config.getProviders();
		if(providers != null){
		     //根据itrusca.xml provider 配置遍历寻找可用的provider, 实例化pkcs11 对象
			Iterator<String> it = providers.keySet().iterator();
			while(it.hasNext()){
				String name= it.next();
				String library = providers.get(name);
				// This RuntimeException is not caught here, so a missing System32 directory aborts
				// the whole search rather than skipping one provider.
				if(ClientCAConstant.WINDOWS_SYSTEM32 == null){
					log.error("未找到SYSTEM32目录");
					throw new RuntimeException("WINDOWS_SYSTEM32 dir is null");
				}
				// For example, library "x.dll" becomes System32 path + file separator + "x.dll".
				String providerLibPath = ClientCAConstant.WINDOWS_SYSTEM32.concat(ClientCAConstant.FILE_SPARATOR).concat(library);
				log.debug("providerLibPath:" + providerLibPath);
				
				// 先尝试带函数列表名参数的getInstance
				try {
					// Reflection lets this call the wrapper's getInstance with either parameter
					// list, trying the one that takes a function-list name first.
					Method method = PKCS11.class.getMethod("getInstance",
							new Class[]{String.class, String.class, CK_C_INITIALIZE_ARGS.class, 
							boolean.class});
					// Static method, so the target is null; no initialize args and false are
					// passed.
					pkcs11 = (PKCS11)method.invoke(null, 
							new Object[]{providerLibPath, 
							"C_GetFunctionList", null, false});
				} catch (Exception e) {
				    //失败后,尝试不带函数列表名参数的getInstance
					Method method = null;
					try {
						method = PKCS11.class.getMethod("getInstance",
								new Class[]{String.class, CK_C_INITIALIZE_ARGS.class, 
								boolean.class});
						pkcs11 = (PKCS11)method.invoke(null, 
								new Object[]{providerLibPath, null, false});
					} catch (Exception e1) {
						log.error("加载PKCS11库失败:" + providerLibPath, e1);
						// Resetting to null makes the check below skip this provider.
						pkcs11 = null;
					}
				}
				
				
				if( pkcs11 != null ){
					log.debug("获的PKCS11实例");
					try {
						// Passing true returns only slots that have a token present.
						keyslots = pkcs11.C_GetSlotList(true);
						// A provider with no token slot is skipped and the next one is tried.
						if( keyslots == null || keyslots.length <= 0){
							continue;
						}else{
							log.debug( "pkcs11实例初始化成功,slot=" + keyslots[0] );
							p11 = pkcs11 ;
							slot = keyslots[0];
							// The text looks like "name=A", a line separator, "library=<path>",
							// "\n", then "slot =0" when slot is 0.
							StringBuffer sb = new StringBuffer();
							sb.append("name=").append(name).append(ClientCAConstant.LINE_SPARATOR);
							sb.append("library=").append(providerLibPath);
							sb.append("\n");
							sb.append("slot =" + slot);
							p11cfg = sb.toString();
							log.debug("p11cfg=" + p11cfg );
							// The first usable provider wins; later entries are never loaded.
							return pkcs11;
						}
					} catch (PKCS11Exception e) {
						log.error(e.getMessage(),e);
						continue;
					}
				}
			}
			//遍历结束未找到可用的provider 
			log.error("未找到可用的provider,实例化PKCS11失败");
		}
		// Reached whenever nothing was returned: either providers is null or no provider yielded a
		// token slot.
		log.error("providers is null 请检查itrusca.xml");
		return null;
	}
	/**
	 * 获取P11容器中的所有证书。
	 * 
	 * @return
	 * @throws PKCS11Exception
	 *             存取P11出现错误。
	 * @throws CertificateException
	 *             证书转换出错。
	 */
	public static List<Certificate> getCertificate() throws PKCS11Exception,
			CertificateException {
		// Stays null when no handles are found, so callers get null rather than an empty list.
		List<Certificate> certList = null ;
		
		// openSession first closes any session left open, so only one is in use.
		openSession();
		
		// 第一步：得到所有证书句柄
		try {
			CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[1];
			attrs[0] = ATTR_CLASS_CERT;
			// Init, Find and Final must run in this order on the same session; Final ends the
			// search before attributes are read.
			p11.C_FindObjectsInit(session, attrs);
			long[] certHandles = p11.C_FindObjects(session, FINDOBJECTS_MAX);
			p11.C_FindObjectsFinal(session);
			

			int certCount = certHandles.length;
			log.debug("Find Certificate Handles:" + certCount);
			if (certCount > 0) {
				certList = new ArrayList<Certificate>(certCount);
			}

			//第二步：根据句柄获取证书属性，及证书数据
			for (long handle : certHandles) {
				// A fresh template per handle receives CKA_ID and the encoded certificate in
				// CKA_VALUE.
				attrs = new CK_ATTRIBUTE[2];
				attrs[0] =  new CK_ATTRIBUTE(PKCS11Constants.CKA_ID);
				attrs[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE); 
				p11.C_GetAttributeValue(session, handle, attrs);
				log.debug("C_GetAttributeValue with Certificate handle:"+ handle);
				
				// Certificates without a CKA_ID are skipped and not added to the list.
				if (attrs[0].pValue != null) {
					BigInteger cka_id = attrs[0].getBigInteger();
					log.debug("CKA_ID:" + cka_id.toString(16).toUpperCase());
					byte[] bytes = attrs[1].getByteArray();
					if (bytes == null) {
						// The session is closed before throwing, so no handle is left open.
						closeSession();
						throw new CertificateException("unexpectedly retrieved null byte array");
					}
					//bytes 转化为证书
					CertificateFactory cf = CertificateFactory
							.getInstance("X.509");
					Certificate cert = cf
							.generateCertificate(new ByteArrayInputStream(bytes));
					log.debug("Conert Certificate:\n" +cert.toString());
					certList.add(cert);
				}
			}
		} catch (PKCS11Exception e) {
			closeSession();
			throw e;
		} catch (CertificateException e) {
			closeSession();
			throw e;
		}
		
		closeSession();

		return certList;
	}
	/**
	 * 包装了对keystore的读取操作。
	 * 
	 * @return
	 */
	public static KeyStore getKeystore() {
		try {
			KeyStore keystore = null;
			// 初始化Provider
			InputStream in = new ByteArrayInputStream(p11cfg.getBytes());
			// A configure string starting with "--" is read as inline config text rather than as a
			// file name, so p11cfg must be set first.
			Provider provider = Security.getProvider("SunPKCS11").configure("--" + p11cfg);
			in.close();
			//根据provider name 删除已经存在的同名provider
			Security.removeProvider(provider.getName());
			System.out.println("Provider Info : " + provider.getInfo());
			// 增加Provider
			Security.addProvider(provider);
			// The KeyStore is returned unloaded; callers must call load before reading entries.
			keystore = KeyStore.getInstance("PKCS11", provider);
			return keystore;
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		} catch (KeyStoreException e) {
			log.error(e.getMessage(),e);
		} 
		// Reached after either caught exception; the caller gets null.
		log.error("KeyStore初始化失败");
		return null;
	}
	
	/**
	 * 开始session 
	 * @throws PKCS11Exception
	 */
	private static void openSession() throws PKCS11Exception{
		if( session != NULLSESSION ){
			closeSession();
		}
		log.debug("Session opening...");
		open(slot);
		log.debug("Use slot:"+slot);
		log.debug("Open session:"+session);
	}
	
	/**
	 * 在指定slot上打开session
	 * @param openslot
	 */
	private static void open(long openslot) throws PKCS11Exception {
		try {
			// A failed open leaves session at -1 and is thrown on to the caller.
			session = p11.C_OpenSession(openslot,
					PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
		} catch (PKCS11Exception pe) {
			resetSession();
			throw pe;
		}
	}
	/**
	 * close session 
	 * @throws PKCS11Exception
	 */
	private static void closeSession() throws PKCS11Exception{
		// Nothing to close when the session is already closed.
		if (session == NULLSESSION) {
			return;
		}
		p11.C_CloseSession(session);
		resetSession();
	}
	
	/**
	 * 重置session
	 */
	private static void resetSession() {
		// NULLSESSION tells closeSession and openSession that no handle is open.
		session = NULLSESSION;
	}
	
}
