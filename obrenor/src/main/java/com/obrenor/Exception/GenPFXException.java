/*
 * Checked exception that GenUtil's PFX methods throw for an unknown user id and for key store,
 * certificate, I/O and encryption failures, with message and cause constructors.
 */
package com.obrenor.Exception;

public class GenPFXException extends Exception {
    private static final long serialVersionUID = 1L;

    public GenPFXException(){
        super();
    }

    public GenPFXException(String message,Throwable cause){
        super(message, cause);
    }

    public GenPFXException(String message) {
        super(message);
    }

    public GenPFXException(Throwable cause){
        super(cause);
    }
}
