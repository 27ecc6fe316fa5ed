/*
 * Android implementation of the backend: keeps a Context, an SDK handle and a store for its
 * lifetime, and builds the file access and request builder anew from the Context on each call.
 */
package com.alnolor.client;

import android.content.Context;

import com.alnolor.client.channel.IotChannel;
import com.alnolor.client.channel.IotChannelImpl;

import java.security.PrivateKey;
import java.security.PublicKey;

public final class IotClientImpl implements IotClientBackend {
    private final Context context;
    private final com.alnolor.client.store.IotStore store;
    private final SdkHandle sdk;

    private IotClientImpl(Context context) {
        // Chains with a null SDK handle, so getSdk returns null for an instance made this way.
        this(context, null);
    }

    public IotClientImpl(Context context, SdkHandle sdk) {
        // Each instance made through here gets its own new IotStoreImpl.
        this(context, sdk, new com.alnolor.client.store.IotStoreImpl());
    }

    private IotClientImpl(Context context,
                          SdkHandle sdk,
                          com.alnolor.client.store.IotStore store) {
        this.context = context;
        this.sdk = sdk;
        this.store = store;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public com.alnolor.client.session.IotSession getSession() {
        // Not per-instance: the session comes from a static accessor on every call.
        return com.alnolor.client.session.NativeCodecInit.getSession();
    }

    @Override
    public com.alnolor.client.store.IotStore getStore() {
        return store;
    }

    @Override
    public com.alnolor.client.storage.FileAccess getTransport() {
        return new com.alnolor.client.storage.ContextFileAccess(this.context);
    }

    @Override
    public IotChannel createChannel(String channel,
                                    PrivateKey privateKey,
                                    PublicKey tpm,
                                    PublicKey publicKey) {
        // Arguments pass through in the interface's order: id, private key, local public key,
        // remote key.
        return new IotChannelImpl(channel, privateKey, tpm, publicKey);
    }

    @Override
    public com.alnolor.client.core.request.RequestBuilder getRequestBuilder() {
        return new com.alnolor.client.ota.ContextRequestBuilder(context);
    }

    @Override
    public SdkHandle getSdk() {
        return sdk;
    }
}
