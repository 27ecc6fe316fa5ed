package com.alnolor.client;

/**
 * Callback that can be set on a client through
 * {@link IotClientApi#setCallback(IotCallback)}.
 */
public interface IotCallback {
    /**
     * The implementation in ConnectOnChange reacts to this by calling connect on its client.
     */
    void notifyChanged();
}
