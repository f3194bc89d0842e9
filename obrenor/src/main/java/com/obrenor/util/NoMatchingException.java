/*
 * A checked exception that carries only a message.
 */
package com.obrenor.util;

/**
 * 证书主题中找不到匹配项
 */
public class NoMatchingException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoMatchingException(String message){
        super(message);
    }
}
