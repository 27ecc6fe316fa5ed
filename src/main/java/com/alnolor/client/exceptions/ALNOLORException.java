package com.alnolor.client.exceptions;

public class ALNOLORException extends Exception {
    public ALNOLORException(Throwable cause) {
        super(cause);
    }
}
