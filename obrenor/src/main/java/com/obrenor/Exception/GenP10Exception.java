/*
 * Checked exception that GenUtil.GenP10 throws for an empty or duplicate user id and for key,
 * algorithm or encoding failures, with the usual message and cause constructors.
 */
package com.obrenor.Exception;

public class GenP10Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public GenP10Exception(){
        super();
    }

    public GenP10Exception(String message){
        super(message);
    }

    public GenP10Exception(String message,Throwable cause){
        super(message, cause);
    }

    public GenP10Exception(Throwable cause){
        super(cause);
    }
}
