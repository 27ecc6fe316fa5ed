package com.alnolor.client;

import com.alnolor.client.store.ClientStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK side of one client: the executor its event family hands listener callbacks to.
 */
public class SdkHandle implements ClientStore {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "iot-callbacks");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
