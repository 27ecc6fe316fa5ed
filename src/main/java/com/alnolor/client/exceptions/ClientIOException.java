package com.alnolor.client.exceptions;

public class ClientIOException extends RuntimeException {
    public ClientIOException(Throwable cause) {
        super(cause);
    }
}
