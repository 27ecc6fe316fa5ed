/*
 * Contract of an IoT client: connection control through connect, disconnect, pause and resume,
 * read access to its keys, configuration, status, device id and listener, and hooks for a change
 * callback, a state listener and subscriptions of one listener to named variables.
 */
package com.alnolor.client;

import com.alnolor.client.core.IotConfig;
import com.alnolor.client.core.listener.ClientListener;
import com.alnolor.client.core.listener.state.StateListener;
import com.alnolor.client.event.IotListener;
import com.alnolor.client.event.IotStatus;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

@SuppressWarnings("unused")
public interface IotClientApi {
    void connect();

    void disconnect();

    int getRetryCount();

    /**
     * @return {@link java.security.PrivateKey}.
     */
    PrivateKey getPrivateKey();

    /**
     * @return {@link java.security.PublicKey}.
     */
    PublicKey getPublicKey();

    IotConfig getConfig();

    IotStatus getStatus();

    String getDeviceId();

    ClientListener getListener();

    void setRetryCount(int retryCount);

    /**
     * A ConnectOnChange passed here reconnects the client on each change notice.
     */
    void setCallback(IotCallback callback);

    void setStateListener(StateListener stateListener);

    void subscribe(List<String> variables, IotListener listener);

    void pause();

    void resume();
}
