package com.alnolor.client.channel;

import java.security.PrivateKey;
import java.security.PublicKey;

public class IotChannelImpl implements IotChannel {
    private final String id;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    private final PublicKey remoteKey;

    public IotChannelImpl(String id, PrivateKey privateKey, PublicKey publicKey, PublicKey remoteKey) {
        this.id = id;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.remoteKey = remoteKey;
    }
}
