/*
 * Keeps a list of link listeners and passes each connect or disconnect call to every one of them,
 * in the order they were added.
 */
package com.alnolor.protocol.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link state of one client, handed on to its listeners.
 */
public class Online {
    /**
     * A copy-on-write list lets listeners be added while a notification loop is running, without a
     * ConcurrentModificationException.
     */
    private final List<IOTOnlineListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(IOTOnlineListener listener) {
        listeners.add(listener);
    }

    public void onIOTConnect() {
        for (IOTOnlineListener listener : listeners) {
            listener.onIOTConnect();
        }
    }

    public void onIOTDisConnect() {
        for (IOTOnlineListener listener : listeners) {
            listener.onIOTDisConnect();
        }
    }

    public interface IOTOnlineListener {
        void onIOTConnect();

        void onIOTDisConnect();
    }
}
