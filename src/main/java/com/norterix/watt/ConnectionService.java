package com.norterix.watt;

/**
 * The telecom ConnectionService of conference calls. Calls are only handed to it when
 * AudioModeModule.useConnectionService() says so, which it does not, so it holds none to abort.
 */
public class ConnectionService extends android.telecom.ConnectionService {

    public static void abortConnections() {
    }
}
