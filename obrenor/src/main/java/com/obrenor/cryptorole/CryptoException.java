/*
 * Checked exception that SVM throws when a PKCS#7 message or its signer certificate cannot be
 * parsed.
 */
package com.obrenor.cryptorole;

public class CryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptoException(String message){
        super(message);
    }

    public CryptoException(String message,Throwable cause){
        super(message, cause);
    }
}
