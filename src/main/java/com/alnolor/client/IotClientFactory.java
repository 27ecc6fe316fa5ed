/*
 * Builds clients through a single static method, and the private constructor prevents instances.
 * Checked security and I/O failures from construction are logged, then rethrown as client-specific
 * unchecked exceptions.
 */
package com.alnolor.client;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates new client instances.
 */
@SuppressWarnings("WeakerAccess")
public class IotClientFactory {
    private static final Logger LOG =
            LoggerFactory.getLogger(IotClientFactory.class);

    private IotClientFactory() {
    }

    public static IotSdk createClient(IotClientBackend backend,
                                      ALNOLORClientStateListener listener) {
        try {
            // The byte only selects IotClientSdk's public constructor, which passes true to
            // IotClientBase; its value is never read.
            return new IotClientSdk(backend, listener, (byte) 0);
        } catch (GeneralSecurityException e) {
            LOG.error("Failed to create Acme client", e);
            throw new com.alnolor.client.exceptions.ClientSecurityException(e);
        } catch (IOException e) {
            LOG.error("Failed to create Acme client", e);
            throw new com.alnolor.client.exceptions.ClientIOException(e);
        }
    }

}
