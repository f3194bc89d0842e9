/*
 * Checked exception with the four usual constructors, so a message and cause pass straight through
 * to Exception.
 */
package com.obrenor.Exception;

public class SignException extends Exception {
    private static final long serialVersionUID = 1L;

    public SignException(){
        super();
    }

    public SignException(String message){
        super(message);
    }

    public SignException(String message,Throwable cause){
        super(message, cause);
    }

    public SignException(Throwable cause){
        super(cause);
    }
}
