package com.alnolor.client.core;

import com.alnolor.client.connection.ZYConnection;
import com.alnolor.client.event.IotStatus;
import com.alnolor.client.store.ClientStore;
import com.alnolor.zy.event.ZYEventFamily;

public class AlnolorStatus implements IotStatus {
    public ZYEventFamily eventFamily;
    public ZYConnection connection;
    public ClientStore sdk;
    public int maxDataLength;
}
