/*
 * Supplies a client with its platform services (session, file access, store, request builder, SDK
 * handle), a factory for channels built from an id, a local key pair and a remote public key, and
 * a secure flag.
 */
package com.alnolor.client;

import com.alnolor.client.channel.IotChannel;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface IotClientBackend {
    com.alnolor.client.session.IotSession getSession();

    com.alnolor.client.storage.FileAccess getTransport();

    com.alnolor.client.store.IotStore getStore();

    IotChannel createChannel(String id,
                             PrivateKey privateKey,
                             PublicKey publicKey,
                             PublicKey remoteKey);

    boolean isSecure();

    com.alnolor.client.core.request.RequestBuilder getRequestBuilder();

    SdkHandle getSdk();

}
