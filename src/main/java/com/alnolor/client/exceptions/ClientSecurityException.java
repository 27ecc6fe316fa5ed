package com.alnolor.client.exceptions;

public class ClientSecurityException extends RuntimeException {
    public ClientSecurityException(Throwable cause) {
        super(cause);
    }
}
