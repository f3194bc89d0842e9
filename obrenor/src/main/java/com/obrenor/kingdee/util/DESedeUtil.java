/*
 * Encrypts and decrypts bytes and Base64 strings with DESede, using a key regenerated on every
 * call from a SHA1PRNG seeded with a fixed value. The encryption and decryption paths build the
 * key in the same way. Decryption therefore recovers encrypted data only when the seeded generator
 * yields the same key in both calls. Failures print a stack trace and return null.
 */
package com.obrenor.kingdee.util;

import com.obrenor.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class DESedeUtil {
	
	/**
	 * Shared by both methods; changing it leaves values encrypted earlier undecryptable.
	 */
	private static final String SEED = "CHANGE_ME_SEED";
	private static final String ENCRYALGORITHM = "DESede";
	
	/**
	 * 加密
	 * @param message
	 * @return
	 */
	public static byte[] encry(byte[] message){
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYALGORITHM);
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(SEED.getBytes());
			// A 112-bit size gives a two-key triple-DES key.
			keyGenerator.init(112,random);
			SecretKey key = keyGenerator.generateKey();
			// The bare "DESede" name uses the provider's default mode and padding; the SunJCE
			// default is ECB with PKCS5 padding, so output is a multiple of 8 bytes.
			Cipher c = Cipher.getInstance(ENCRYALGORITHM);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] encry = c.doFinal(message);
			return encry;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 解密
	 * @param message
	 * @return
	 */
	public static byte[] decry(byte[] message){
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYALGORITHM);
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(SEED.getBytes());
			keyGenerator.init(112,random);
			SecretKey key = keyGenerator.generateKey();
			// The key and transformation must match encry exactly, or doFinal fails on padding.
			Cipher c = Cipher.getInstance(ENCRYALGORITHM);
			c.init(Cipher.DECRYPT_MODE, key);
			byte[] decry = c.doFinal(message);
			return decry;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 加密
	 * @param message
	 * @return
	 */
	public static String encrymessage(String message){
		// Example: "nc50" is 4 bytes, padded to one 8-byte block, and Base64 turns that into 12
		// characters. Both conversions use the platform default charset.
		byte[] msg = message.getBytes();
		String encryMessage = new String(Base64.encode(encry(msg)));
		return encryMessage;
	}
	
	/**
	 * 解密
	 */
	public static String decrymessage(String message){
		// Expects Base64 of encry output, as produced by encrymessage.
		byte[] msg = Base64.decode(message);
		String decryMessage = new String(decry(msg));
		return decryMessage;
	}
	
	/**
	 * 测试
	 * @param args
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static void main(String[] args) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		// Round-trips a sample string and prints both forms.
		String encrymessage = encrymessage("nc50");
		System.out.println("密文:" + encrymessage);
		String decrymessage = decrymessage(encrymessage);
		System.out.println("原文=" + decrymessage);
	}
}
