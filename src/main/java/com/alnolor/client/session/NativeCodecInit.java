package com.alnolor.client.session;

/**
 * Holds the client's Base64 codec. Android's Base64 needs no set-up, so zhuyunit() has nothing to load.
 */
public final class NativeCodecInit {
    private static final IotSession SESSION = new IotSession();

    private NativeCodecInit() {
    }

    public static void zhuyunit() {
    }

    public static IotSession getSession() {
        return SESSION;
    }
}
