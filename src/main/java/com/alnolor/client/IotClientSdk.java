/*
 * Concrete IotSdk built on IotClientBase. The public constructor, used by IotClientFactory, passes
 * true as the base's third argument and ignores its byte parameter, while the private one passes
 * false. Checked exceptions from the base constructor propagate to the caller.
 */
package com.alnolor.client;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class IotClientSdk extends IotClientBase implements
        IotSdk {

    private IotClientSdk(IotClientBackend backend,
                         ALNOLORClientStateListener statusListener)
            throws GeneralSecurityException, IOException {
        super(backend, statusListener, false);
    }

    public IotClientSdk(IotClientBackend backend,
                        ALNOLORClientStateListener stateListener,
                        byte SDK_FLAG)
            throws GeneralSecurityException, IOException {
        super(backend, stateListener, true);
    }
}
