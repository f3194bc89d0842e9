/*
 * Turns a password into a hex string and encrypts or decrypts PKCS#12 bytes with 3DES in ECB mode
 * with PKCS5 padding through a named JCE provider. EncryPfx returns Base64 text and DecodePfx
 * takes that text back to bytes. Each call builds its own key from the provider's key generator,
 * using the same init value.
 */
package com.obrenor.Password;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.bouncycastle.util.encoders.Base64;

public class EncryUtil {

    /**
     * 口令转换为十六进制字符串
     */
    public static String EncryPassword(String source){
        return toHexString(source);
    }

    //逐字符转为十六进制字符串
    private static  String toHexString(String s) {
        // Each char's code is written in lowercase hex with no padding, so 'A' (65) gives 41 and a
        // newline (10) gives just a; an empty string gives an empty result.
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            String s4 = Integer.toHexString(ch);
            str = str + s4 ;
        }
        return str;
    }

    /**
     * 加密pfx
     */
    @SuppressWarnings("Duplicates")
    public static String EncryPfx(byte[] pfx) throws Exception{

        String alg = "3DES";

        KeyGenerator kg = KeyGenerator.getInstance(alg, "SwxaJCE");
        Key key = null;
        // keylength << 4 << 12 evaluates to 1 << 16, so init receives 65536.
        int keylength = 1;
        // SwxaJCE 密钥生成器初始化参数
        kg.init(keylength << 4 << 12);
        key = kg.generateKey();

        Cipher cipher = Cipher.getInstance(alg + "/ECB/PKCS5PADDING", "SwxaJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] tTemp = cipher.doFinal(pfx);

        return new String(Base64.encode(tTemp));
    }


    /**
     * 解密pfx
     */
    @SuppressWarnings("Duplicates")
    public static byte[] DecodePfx(String pass) throws Exception{
        String alg = "3DES";

        KeyGenerator kg = KeyGenerator.getInstance(alg, "SwxaJCE");

        // The text is Base64-decoded first; the resulting bytes are what the cipher decrypts.
        byte[] plain = Base64.decode(pass);

        Key key = null;
        int keylength = 1;
        // SwxaJCE 密钥生成器初始化参数
        kg.init(keylength << 4 << 12);
        key = kg.generateKey();

        Cipher cipher = Cipher.getInstance(alg + "/ECB/PKCS5PADDING", "SwxaJCE");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] tTemp = cipher.doFinal(plain);
        return tTemp;
    }
}
