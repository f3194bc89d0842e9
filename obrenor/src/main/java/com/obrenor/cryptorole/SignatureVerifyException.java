/*
 * Checked exception that SVM throws when a parsed signature fails verification or its verifier
 * cannot be built.
 */
package com.obrenor.cryptorole;

public class SignatureVerifyException extends Exception {
    private static final long serialVersionUID = 1L;

    public SignatureVerifyException(String message){
        super(message);
    }

    public SignatureVerifyException(String message,Throwable cause){
        super(message, cause);
    }
}
