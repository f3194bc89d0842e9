/*
 * Wraps the JDK Base64 codec so that a null input gives a null output.
 */
package com.obrenor.util;

/**
 * Base64编码，null输入返回null
 */
public class Base64 {

    public static String encode(byte[] data){
        if (data == null){
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data){
        if (data == null){
            return null;
        }
        // The MIME decoder skips line breaks and any other characters outside the alphabet, so
        // wrapped Base64 text still decodes.
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
