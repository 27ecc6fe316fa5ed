package com.alnolor.client.remote.api;

import com.alnolor.protocol.status.Online;

/**
 * What the client reports to the app: the link going up or down goes to the Online set here.
 */
public class AlnolorRemoteApi {
    public Online online;

    public void setOnline(Online online) {
        this.online = online;
    }
}
