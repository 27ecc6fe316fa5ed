/*
 * Callbacks that send a command: one targets a device with parameters, the other sends a byte
 * payload.
 */
package com.norterix.watt.ipcdev.dao;

public interface RunnableToSendCMDControl {
    String callbackToSendCMDControlDev(int cmd, String srcDevId, int devId, String param, String attr, int type, int qosLevel);

    String callbackSendTransmitDataUseNormal(int cmd, byte[] param, String attr, boolean p, boolean iszero, boolean qos, int i);
}
