/*
 * Turns a byte array into upper-case hex, two digits for each byte.
 */
package com.obrenor.util;

public class DataUtil {

    /**
     * 字节数组转为十六进制字符串
     */
    public static String transformByteArrayToHexString(byte[] data){
        if (data == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data){
            // The mask with 0xFF stops negative bytes from sign-extending, so (byte) -1 prints as
            // FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
